package au.jallemex.app.fragment.profilefragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.profile.ProfileActivity;
import au.jallemex.app.adapter.profileAdapters.ServicesTabRecyclerViewAdapter;
import au.jallemex.app.api.respone.WorkingHoursResult;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.db.table.ServiceAvailabilityItem;
import au.jallemex.app.singleton.ProfileSignelton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The profile's working hours and services: a list of the week days with working hours (a tap
 * edits one, the header adds one), the operational area entry and the services the contractor can
 * turn on or off. The rows are built here; ServicesTabRecyclerViewAdapter shows them.
 */
public class WorkingHourContractorServicesFragment extends Fragment {

    private static final int TOP = 0, WORKING_HOUR = 1, SERVICES = 2, PLACEHOLDER = 3, FOOTER = 4, OPERATIONAL_AREA = 5;
    private final List<Serializable> profileDataItems = new ArrayList<>();
    private final List<Integer> types = new ArrayList<>();
    private final ArrayList<Serializable> sortedServicesList = new ArrayList<>();
    private ArrayList<WorkingHoursResult> sortedWorkingHoursList = new ArrayList<>();
    private ServicesTabRecyclerViewAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_working_hour_contractor_services, container, false);
        ProfileResponse profile = ProfileSignelton.INSTANCE.getProfileResponse();
        // The profile's own list is used, so added and edited days stay in the cached profile.
        if (profile != null && profile.getWorking_hours() != null) {
            sortedWorkingHoursList = profile.getWorking_hours();
        }
        sortWorkingHours();
        addAllItemsToList(sortedServicesList);
        RecyclerView recyclerView = view.findViewById(R.id.fragment_working_hour_contractor_services_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ServicesTabRecyclerViewAdapter(profileDataItems, types, sortedWorkingHoursList, sortedServicesList, this);
        recyclerView.setAdapter(adapter);
        loadServices();
        return view;
    }

    /**
     * Reads the services from the database (downloading them first when none are stored) and
     * shows them: all of them, active first, when the contractor may edit services, otherwise only
     * the active ones.
     */
    private void loadServices() {
        new Thread(() -> {
            List<ServiceAvailabilityItem> services = storedServices();
            if (services == null || services.isEmpty()) {
                HelloActivity.saveServiceAvailabilityData();
                services = storedServices();
            }
            final List<ServiceAvailabilityItem> loaded = services;
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    sortedServicesList.clear();
                    if (loaded != null) {
                        sortedServicesList.addAll(loaded);
                    }
                    addAllItemsToList(sortedServicesList);
                    adapter.notifyDataSetChanged();
                });
            }
        }).start();
    }

    private static List<ServiceAvailabilityItem> storedServices() {
        ProfileResponse profile = ProfileSignelton.INSTANCE.getProfileResponse();
        return profile != null && profile.getAllow_fieldworker_edit_services()
                ? ServiceAvailabilityItem.getAllServicesSortedByActive() : ServiceAvailabilityItem.getActiveServices();
    }

    /**
     * Rebuilds the rows from the working hours and the given services (kept as this fragment's
     * service list). The caller refreshes the adapter.
     */
    public void addAllItemsToList(ArrayList<Serializable> services) {
        if (services != sortedServicesList) {
            sortedServicesList.clear();
            sortedServicesList.addAll(services);
        }
        profileDataItems.clear();
        types.clear();
        add(getString(R.string.working_hours), TOP);
        for (WorkingHoursResult day : sortedWorkingHoursList) {
            add(day, WORKING_HOUR);
        }
        if (sortedWorkingHoursList.isEmpty()) {
            add(getString(R.string.no_working_hours), PLACEHOLDER);
        }
        add(getString(R.string.operational_area), TOP);
        add(getString(R.string.select_operational_area), OPERATIONAL_AREA);
        add("", FOOTER);
        // The services come last: the adapter moves a service it turns off to the end of the rows.
        add(getString(R.string.services), TOP);
        for (Serializable service : sortedServicesList) {
            add(service, SERVICES);
        }
        if (sortedServicesList.isEmpty()) {
            add(getString(R.string.no_services), PLACEHOLDER);
        }
    }

    private void add(Serializable item, int type) {
        profileDataItems.add(item);
        types.add(type);
    }

    /**
     * DialogWorkingHours answers request 123 with result 1 (a day added) or 2 (a day edited) and
     * the server's days in "workingHours": each replaces the stored day of the same name or is
     * added.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 123 || (resultCode != 1 && resultCode != 2) || data == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        ArrayList<WorkingHoursResult> result = (ArrayList<WorkingHoursResult>) data.getSerializableExtra("workingHours");
        if (result != null) {
            for (WorkingHoursResult day : result) {
                for (int i = 0; i < sortedWorkingHoursList.size(); i++) {
                    if (sortedWorkingHoursList.get(i).getDay().equalsIgnoreCase(day.getDay())) {
                        sortedWorkingHoursList.remove(i);
                        break;
                    }
                }
                sortedWorkingHoursList.add(day);
            }
        }
        sortWorkingHours();
        addAllItemsToList(sortedServicesList);
        adapter.notifyDataSetChanged();
        if (getActivity() instanceof ProfileActivity) {
            ((ProfileActivity) getActivity()).setCompleteness();
        }
    }

    /**
     * Orders the days Sunday to Saturday, by the week day names the working hours dialog sends.
     */
    private void sortWorkingHours() {
        List<String> week = Arrays.asList(getString(R.string.sunday), getString(R.string.monday), getString(R.string.tuesday),
                getString(R.string.wednesday), getString(R.string.thursday), getString(R.string.friday), getString(R.string.saturday));
        sortedWorkingHoursList.sort((a, b) -> Integer.compare(week.indexOf(a.getDay()), week.indexOf(b.getDay())));
    }
}
