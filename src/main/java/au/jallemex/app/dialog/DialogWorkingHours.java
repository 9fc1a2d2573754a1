/*
 * Shows a dialog for adding a new day's working periods or editing an existing day's, then sends
 * all of that day's periods to the server in one request. newInstance hands in the existing
 * results, and onCreate switches to edit mode when a single result to edit is given.
 * onCreateDialog builds the day spinner from the days that are still free, fills the period list
 * and wires the buttons. On save, addWorkingHour posts the data on a background thread. On success
 * the result goes to the target fragment (ProfileActivity) or to the OnChangeWorkingHours callback
 * (SetupProfileActivity), and the dialog is dismissed whether or not the call succeeded.
 */
package au.jallemex.app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.SetupProfileActivity;
import au.jallemex.app.activity.profile.ProfileActivity;
import au.jallemex.app.adapter.WorkingHourAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddWorkingHourResponse;
import au.jallemex.app.api.respone.WorkingHoursResult;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.interfaces.OnChangeWorkingHours;
import au.jallemex.app.models.WorkingHour;
import au.jallemex.app.singleton.ProfileSignelton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static au.jallemex.app.app.MainApplication.getLoginUser;
import static au.jallemex.app.app.MainApplication.isConnected;
import static au.jallemex.app.app.MainApplication.sLastActivity;

public class DialogWorkingHours extends DialogFragment {

    private Spinner sprWeekDays;
    private TextView tvSave, tvDeleteOrCancel, dayFound, tvDayEmpty;
    private WorkingHourAdapter workingHourAdapter;
    private ProfileResponse profileResponse;
    private WorkingHoursResult workingHoursResult;
    private ProgressBar pb_loading;


    /**
     * Set when the chosen day already appears in whr. It is reset only when a spinner item is
     * selected, so pressing save twice on the same day keeps the earlier result.
     */
    public boolean isFound = false;
    /**
     * Index into weekDay after already-used days have been removed, so it is a position in the
     * shortened list, not a fixed weekday number.
     */
    private int selectedDayIndex;
    private int count = 0;
    /**
     * Day name of the result being edited. It is kept in the spinner even though it already has
     * hours.
     */
    private String comingDay = "";
    private boolean isUpdate = false;

    public DialogWorkingHours() {
    }

    /**
     * Seven day names from resources followed by the "select day" hint, which must stay the last
     * entry because the adapter and save check both rely on that.
     */
    private ArrayList<String> weekDay = new ArrayList<>();
    /**
     * Mixed list from the caller; only its WorkingHoursResult entries are read, to find days
     * already in use.
     */
    private List<Serializable> myDataSet = new ArrayList<>();
    /**
     * Existing results checked on save to reject a second entry for the same day.
     */
    private List<WorkingHoursResult> whr;
    /**
     * Periods shown by WorkingHourAdapter and sent to the server; in create mode it starts with
     * one default period.
     */
    private ArrayList<WorkingHour> WorkingHourList = new ArrayList<>();
    private OnChangeWorkingHours onChangeWorkingHours;

    /**
     * Passes state straight into fields rather than through an arguments bundle. A null
     * workingHoursResult means create mode, and a non-null one means edit mode.
     */
    public static DialogWorkingHours newInstance(List<WorkingHoursResult> whr, List<Serializable> workingHours, WorkingHoursResult workingHoursResult, OnChangeWorkingHours onChangeWorkingHours) {
        DialogWorkingHours dialogWorkingHours = new DialogWorkingHours();
        dialogWorkingHours.myDataSet = workingHours;
        dialogWorkingHours.workingHoursResult = workingHoursResult;
        dialogWorkingHours.whr = whr;
        dialogWorkingHours.onChangeWorkingHours = onChangeWorkingHours;
        return dialogWorkingHours;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();

        // Edit mode: the day is locked and its periods are loaded. addAll puts the same period
        // objects into a new list, so adding periods here does not change the result's own list.
        if (workingHoursResult != null) {
            isUpdate = true;
            comingDay = workingHoursResult.getDay();
            WorkingHourList.addAll(workingHoursResult.getWorkingHourList());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Hides the keyboard on open and makes the window background transparent so only the
        // inflated layout's own shape shows.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Builds a plain Dialog on the last known activity and sets the inflated layout as its
        // content directly, instead of returning it from onCreateView.
        Dialog dialog = new Dialog(sLastActivity);
        @SuppressLint("InflateParams") View view = View.inflate(getActivity(), R.layout.dialog_working_hours, null);
        RecyclerView recyclerView;
        LinearLayout llErrorDialog, llWorkingHoursDialog;
        NestedScrollView nestedScrollView;
        TextView btnAddWorkingHours, btnOk;
        Calendar startTime, endTime;

        weekDay.add(sLastActivity.getString(R.string.sunday));
        weekDay.add(sLastActivity.getString(R.string.monday));
        weekDay.add(sLastActivity.getString(R.string.tuesday));
        weekDay.add(sLastActivity.getString(R.string.wednesday));
        weekDay.add(sLastActivity.getString(R.string.thursday));
        weekDay.add(sLastActivity.getString(R.string.friday));
        weekDay.add(sLastActivity.getString(R.string.saturday));
        weekDay.add(sLastActivity.getString(R.string.select_day));

        // Defaults for every new period are 07:00 and 19:00 today; the same Calendar objects are
        // reused by the add button.
        startTime = Calendar.getInstance();
        startTime.setTime(new Date());
        startTime.set(Calendar.HOUR_OF_DAY, 7);
        startTime.set(Calendar.MINUTE, 0);

        endTime = Calendar.getInstance();
        endTime.setTime(new Date());
        endTime.set(Calendar.HOUR_OF_DAY, 19);
        endTime.set(Calendar.MINUTE, 0);

        sprWeekDays = view.findViewById(R.id.sprWeekDays);

        dayFound = view.findViewById(R.id.dayFound);

        btnAddWorkingHours = view.findViewById(R.id.tv_add_working_hours);
        tvDayEmpty = view.findViewById(R.id.dayEmpty);
        tvSave = view.findViewById(R.id.tv_save);
        nestedScrollView = view.findViewById(R.id.nestedScrollView);
        nestedScrollView.setNestedScrollingEnabled(false);
        tvDeleteOrCancel = view.findViewById(R.id.tv_delete);
        recyclerView = view.findViewById(R.id.recyclerViewWorkingHour);
        llErrorDialog = view.findViewById(R.id.ll_error_dialog);
        llWorkingHoursDialog = view.findViewById(R.id.ll_working_hours_dialog);
        btnOk = view.findViewById(R.id.ok);
        pb_loading = view.findViewById(R.id.pb_loading);

        // Ends up as the myDataSet index of the last WorkingHoursResult, not as a count of them.
        int foundWeakDay = 0;
        /* Remove days that already have working hours, except the day being edited */
        for (int i = 0; i < myDataSet.size(); i++) {
            if (myDataSet.get(i) instanceof WorkingHoursResult) {
                foundWeakDay = i;
            }
            // Removes at most one matching day name per result, then breaks so the shifted list is
            // not read with a stale index. Matching ignores case, and the hint entry is never a
            // day, so it stays last.
            for (int j = 0; j < weekDay.size(); j++) {
                if (myDataSet.get(i) instanceof WorkingHoursResult) {
                    if (weekDay.get(j).equalsIgnoreCase(((WorkingHoursResult) myDataSet.get(i)).getDay())) {
                        if (!weekDay.get(j).equalsIgnoreCase(comingDay)) {
                            weekDay.remove(j);
                            break;
                        }
                    }
                }
            }
        }
        // When the last result sits at index 7 or higher, create mode shows the error panel
        // instead of the form, while edit mode always shows the form. For example, a last result
        // at index 3 shows the form.
        if (foundWeakDay < 7) {
            llErrorDialog.setVisibility(View.GONE);
            llWorkingHoursDialog.setVisibility(View.VISIBLE);
        } else if (!isUpdate) {
            llErrorDialog.setVisibility(View.VISIBLE);
            llWorkingHoursDialog.setVisibility(View.GONE);
        } else {
            llErrorDialog.setVisibility(View.GONE);
            llWorkingHoursDialog.setVisibility(View.VISIBLE);
        }

        btnOk.setOnClickListener(v -> dismiss());

        // The day cannot be changed while editing; only its periods can.
        if (isUpdate) {
            sprWeekDays.setEnabled(false);
            tvSave.setText(getString(R.string.save));

        }
        // The last item ("select day") is hidden from the list and shown as a hint
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(sLastActivity, R.layout.spinner_item_week_days, R.id.tv_week_day, weekDay) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (position == getCount()) {
                    ((TextView) view.findViewById(R.id.tv_week_day)).setText("");
                    ((TextView) view.findViewById(R.id.tv_week_day)).setHint(getItem(getCount()));
                }
                return view;
            }

            @Override
            public int getCount() {
                return super.getCount() - 1;
            }
        };

        sprWeekDays.setAdapter(adapter);

        // Looks up the edited day's new index after removals. If it is not found, selectedDayIndex
        // stays 0.
        if (isUpdate) {
            for (int i = 0; i < weekDay.size(); i++) {
                if (weekDay.get(i).equalsIgnoreCase(comingDay)) {
                    selectedDayIndex = i;
                    break;
                }
            }
            sprWeekDays.setSelection(selectedDayIndex);
        } else {
            // Create mode starts with one 07:00–19:00 period and selects the hint position, so the
            // user must pick a day before saving.
            WorkingHour workingHour = new WorkingHour();
            workingHour.setEnd_time(endTime.getTime());
            workingHour.setStart_time(startTime.getTime());
            WorkingHourList.add(workingHour);
            sprWeekDays.setSelection(weekDay.size() - 1);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(sLastActivity));
        workingHourAdapter = new WorkingHourAdapter(isUpdate, WorkingHourList);
        recyclerView.setAdapter(workingHourAdapter);

        /* Add a default 07:00-19:00 period */
        btnAddWorkingHours.setOnClickListener(v -> {
            WorkingHour workingHour = new WorkingHour();
            workingHour.setEnd_time(endTime.getTime());
            workingHour.setStart_time(startTime.getTime());
            WorkingHourList.add(workingHour);
            // Only the new row is announced to the adapter, which shares this list.
            workingHourAdapter.notifyItemInserted(WorkingHourList.size() - 1);
        });

        sprWeekDays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing a day clears both warnings and resets the duplicate check, so the next
                // save tests the new day.
                if (tvDayEmpty.getVisibility() == View.VISIBLE) {
                    tvDayEmpty.setVisibility(View.GONE);
                }
                if (dayFound.getVisibility() == View.VISIBLE) {
                    dayFound.setVisibility(View.GONE);
                }
                selectedDayIndex = i;
                count = 0;
                isFound = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        /* Save Working Hour From Dialog*/
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isConnected) {
                    // The hint position means no day was chosen; nothing is sent.
                    if (sprWeekDays.getSelectedItemPosition() == weekDay.size() - 1) {
                        tvDayEmpty.setVisibility(View.VISIBLE);
                    } else {
                        if (whr != null && whr.size() > 0) {
                            for (WorkingHoursResult workingHoursResult : whr) {
                                // Compares by displayed day name, ignoring case, against each
                                // existing result.
                                if (workingHoursResult.getDay().equalsIgnoreCase(weekDay.get(selectedDayIndex))) {
                                    isFound = true;
                                }
                            }
                            // Create mode always blocks a duplicate day. Edit mode blocks it only
                            // when count is above zero; count is reset to 0 on every selection.
                            if (isUpdate && isFound && count > 0) {
                                dayFound.setVisibility(View.VISIBLE);
                                return;
                            } else if (!isUpdate && isFound) {
                                dayFound.setVisibility(View.VISIBLE);
                                return;
                            }
                        }
                        // The cancel button is disabled while the request runs and re-enabled
                        // after the request finishes.
                        if (!isFound || isUpdate) {
                            tvDeleteOrCancel.setEnabled(false);
                            addWorkingHour();
                        }
                    }
                } else MsgWrapper.MsgNoInternetConnection();
            }
        });

        tvDeleteOrCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        // FEATURE_NO_TITLE must be requested before setContentView, which is why it comes first
        // here.
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);  /*Position of dialog*/
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    private void addWorkingHour() {
        // Copies the list before the thread starts, so periods added while the request runs are
        // not sent. The copy holds the same period objects, so edits made to those objects can
        // still be included.
        final ArrayList<WorkingHour> periodsToSend = new ArrayList<>(WorkingHourList);
        new Thread(new Runnable() {
            @Override
            public void run() {
                MsgWrapper.showRingProgress(pb_loading, tvSave);
                FormBody.Builder formBody = new FormBody.Builder();
                JSONObject ja = null;
                try {
                    ja = new JSONObject();
                    // Sends the localized day name from resources, exactly as shown in the
                    // spinner.
                    ja.put("day", weekDay.get(selectedDayIndex));
                    JSONArray period = new JSONArray();
                    for (WorkingHour workingHour : periodsToSend) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("start_time", Utils.sdfTimeToSend.format(workingHour.getStart_time()));
                        jsonObject.put("end_time", Utils.sdfTimeToSend.format(workingHour.getEnd_time()));
                        // working_hours_id lets the server tell existing periods from new ones in
                        // the same request.
                        jsonObject.put("working_hours_id", workingHour.getWorking_hours_id());
                        JSONArray ids = new JSONArray();
                        if (workingHour.getBusiness_address_ids() != null && !workingHour.getBusiness_address_ids().isEmpty()) {
                            for (String id : workingHour.getBusiness_address_ids()) {
                                ids.put(id);
                            }
                        }
                        // business_address_ids is stored as the text of a JSON array, not as a
                        // nested array. For example, ids 3 and 5 become the string ["3","5"], and
                        // no ids become "[]".
                        jsonObject.put("business_address_ids", ids.toString());
                        period.put(jsonObject);
                    }
                    ja.put("period", period);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The whole day goes in one field, with is_multi set to 1, plus the login user's
                // access token and the platform name.
                formBody.add("working_hours_multi", ja.toString());
                formBody.add("is_multi", "1");
                formBody.add("access_token", getLoginUser().getAccess_token());
                formBody.add("os", "android");
                // Called on this background thread, so the request blocks only this thread.
                final AddWorkingHourResponse addWorkingHourResponse = RequestWrapper.addWorkingHours(formBody.build());
                if (addWorkingHourResponse != null) {
                    // A null or unauthorized response sends nothing back and falls through to
                    // dismissal.
                    if (addWorkingHourResponse.getAuthrezed()) {
                        switch (addWorkingHourResponse.getType()) {
                            case success:
                                if (sLastActivity != null) {
                                    sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The result is delivered according to the current
                                            // activity: ProfileActivity gets it through the target
                                            // fragment, and SetupProfileActivity gets it through
                                            // the callback given to newInstance.
                                            if (sLastActivity instanceof ProfileActivity) {
                                                if (isUpdate)
                                                    editWorkingHoursList(addWorkingHourResponse.getWorkingHoureResult());
                                                else
                                                    addWorkingHoursList(addWorkingHourResponse);
                                            } else if (sLastActivity instanceof SetupProfileActivity && onChangeWorkingHours != null) {
                                                onChangeWorkingHours.onSuccess(addWorkingHourResponse);
                                            }
                                        }
                                    });
                                }
                                break;
                            case error:
                                MsgWrapper.MsgshowErrorDialog(addWorkingHourResponse.getType().toString(), addWorkingHourResponse.getMessage());
                                break;
                        }
                    }
                }

                // Runs after every outcome, including errors, so the dialog closes once the
                // request finishes.
                dismiss();
                if (sLastActivity != null) {
                    sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvDeleteOrCancel.setEnabled(true);
                        }
                    });
                }
                MsgWrapper.dismissRingProgress(pb_loading, tvSave);
            }
        }).start();

    }


    /**
     * Updates the shared profile's completeness value from the response, then passes the new
     * result to the target fragment with result code 1, meaning a day was added.
     */
    private void addWorkingHoursList(AddWorkingHourResponse addWorkingHourResponse) {
        if (profileResponse.getUserProfileObject() != null) {
            profileResponse.getUserProfileObject().setProfileCompleteness(addWorkingHourResponse.getProfile_completeness());
        }
        Intent data = new Intent();
        data.putExtra("workingHours", addWorkingHourResponse.getWorkingHoureResult());
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), 1, data);
        }
    }

    /**
     * Passes the updated results to the target fragment with result code 2, meaning an existing
     * day was edited; both methods use the "workingHours" extra key.
     */
    private void editWorkingHoursList(ArrayList<WorkingHoursResult> result) {
        Intent data = new Intent();
        data.putExtra("workingHours", result);
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), 2, data);
        }
    }

}
