/*
 * Renders the rows of a profile services tab: section headers, one row per working day, grey
 * placeholder rows, an operational-area link, one row per service with an availability switch, and
 * a footer. Each row's kind comes from the parallel types list, and mDataset holds that row's data
 * at the same position. Header and day rows open a DialogWorkingHours that targets the fragment
 * with request code 123. Flipping a service switch starts a worker thread that sends the request,
 * marks the row busy in sparseEnableDisableArray, and then, on the UI thread, either refreshes the
 * rows or puts the switch back with its listener detached. Whether a switch is shown and enabled
 * depends on the profile held by ProfileSignelton.
 */
package au.jallemex.app.adapter.profileAdapters;

import android.content.Intent;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.profile.OperationalAreaActivity;
import au.jallemex.app.activity.profile.ProfileActivity;
import au.jallemex.app.activity.profile.ServiceAreaActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.ServicesAvailabilityAddDeleteResponse;
import au.jallemex.app.api.respone.WorkingHoursResult;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ServiceAvailabilityItem;
import au.jallemex.app.dialog.DialogWorkingHours;
import au.jallemex.app.fragment.profilefragments.WorkingHourContractorServicesFragment;
import au.jallemex.app.models.WorkingHour;
import au.jallemex.app.singleton.ProfileSignelton;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServicesTabRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row kind codes stored in types. No code is 3. Any code other than these five, such as 3, is
     * inflated as a working-hour row and bound as a grey placeholder whose mDataset entry is a
     * String.
     */
    private final int VIEW_TOP = 0, VIEW_WORKING_HOUR = 1, VIEW_SERVICES = 2, VIEW_FOOTER = 4, VIEW_OPERATIONAL_AREA = 5;
    /**
     * Used to resolve strings, as the target of each DialogWorkingHours, and to receive the
     * rebuilt services list after a successful enable.
     */
    private WorkingHourContractorServicesFragment fragment;
    /**
     * The casts in onBindViewHolder depend on the element type at each position. Header,
     * operational-area and placeholder rows hold a String. Day rows hold a WorkingHoursResult.
     * Service rows hold a ServiceAvailabilityItem. The same list reference is passed to every
     * DialogWorkingHours.
     */
    private List<Serializable> mDataset;
    /**
     * Passed unchanged to each DialogWorkingHours this adapter opens.
     */
    private ArrayList<WorkingHoursResult> sortedWorkingHoursList;
    /**
     * Cleared and refilled in place after a successful enable. Because only the reference is
     * stored, the list object given to the constructor sees the new contents.
     */
    private ArrayList<Serializable> sortedServicesList;
    /**
     * Busy flags keyed by adapter position. True means a request for that row's switch is running.
     * get returns false for a position that was never put, so a new row starts out idle.
     */
    private SparseBooleanArray sparseEnableDisableArray = new SparseBooleanArray();
    /**
     * Holds only the listener from the most recent bind of a services row. The result handlers
     * reattach the listener kept on each holder instead.
     */
    private CompoundButton.OnCheckedChangeListener checkServiceListener;
    /**
     * One code per row. getItemCount returns its size, so mDataset must have at least as many
     * entries for every bound position to cast.
     */
    private List<Integer> types;
    /**
     * Written only in the success branches, from ProfileSignelton, just before the profile
     * completeness is updated.
     */
    private ProfileResponse profileResponse;


    /**
     * Stores the five references as given. Nothing is copied, so later edits by the caller or by
     * this adapter are shared.
     */
    public ServicesTabRecyclerViewAdapter(List<Serializable> mDataset, List<Integer> types, ArrayList<WorkingHoursResult> sortedWorkingHoursList, ArrayList<Serializable> sortedServicesList, WorkingHourContractorServicesFragment fragment) {
        this.mDataset = mDataset;
        this.fragment = fragment;
        this.types = types;
        this.sortedWorkingHoursList = sortedWorkingHoursList;
        this.sortedServicesList = sortedServicesList;
    }

    /**
     * Returns the stored code unchanged, and onCreateViewHolder picks the layout from it.
     */
    @Override
    public int getItemViewType(int position) {
        return types.get(position);
    }

    /**
     * Inflates with MainApplication.sLastActivity as the inflater context rather than the parent's
     * context, so that activity must be set whenever rows are created.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == VIEW_TOP) {
            View layout_top = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_recyclerview_services_tab_top, parent, false);
            viewHolder = new TopViewHolder(layout_top);
        } else if (viewType == VIEW_WORKING_HOUR) {
            View layout_working_hour = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.list_item_working_hours, parent, false);
            viewHolder = new WorkingHourViewHolder(layout_working_hour);
        } else if (viewType == VIEW_OPERATIONAL_AREA) {
            View layout_select = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.list_item_select_operational_area, parent, false);
            viewHolder = new SelectOperationalAreaViewHolder(layout_select);
        } else if (viewType == VIEW_SERVICES) {
            View layout_services = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.list_item_services_available, parent, false);
            viewHolder = new ServicesViewHolder(layout_services);
        } else if (viewType == VIEW_FOOTER) {
            View layout_footer = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.footer, parent, false);
            viewHolder = new FooterViewHolder(layout_footer);
        } else {
            // Unknown codes reuse the working-hour layout; onBindViewHolder's final branch turns
            // it into a placeholder label.
            View layout_working_hour = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.list_item_working_hours, parent, false);
            viewHolder = new WorkingHourViewHolder(layout_working_hour);
        }
        return viewHolder;
    }

    /**
     * Fills one row according to types at that position. Holders are recycled, so each branch sets
     * visibility and listeners again for the new data instead of relying on the holder's earlier
     * state.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (types.get(position) == VIEW_TOP) {
            // Only a header whose text matches the working_hours string, ignoring case, shows the
            // add button. Every other header hides it, because a recycled holder may still show it
            // from an earlier bind.
            if (((String) mDataset.get(position)).equalsIgnoreCase(fragment.getString(R.string.working_hours))) {
                ((TopViewHolder) holder).llAddWorkingHour.setVisibility(View.VISIBLE);
                ((TopViewHolder) holder).llAddWorkingHour.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            // The third and fourth arguments are null here. The day-row click
                            // passes the tapped WorkingHoursResult as the third argument instead.
                            DialogWorkingHours newFragment = DialogWorkingHours.newInstance(sortedWorkingHoursList, mDataset, null, null);
                            if (MainApplication.sLastActivity != null && !MainApplication.sLastActivity.isFinishing()) {
                                FragmentManager fm = MainApplication.sLastActivity.getSupportFragmentManager();
                                // Looks up any dialog already attached under this tag. If one is
                                // added, the tap returns at once, so quick repeated taps open only
                                // one dialog.
                                Fragment prev = fm.findFragmentByTag("DialogWorkingHours");
                                if (prev != null && prev.isAdded()) {
                                    return;
                                }
                                if (prev == null && !newFragment.isAdded() && !newFragment.isVisible()) {
                                    // Flushes queued fragment transactions before show.
                                    // setTargetFragment links the dialog to the fragment with
                                    // request code 123, which it can use to send its result back.
                                    fm.executePendingTransactions();
                                    newFragment.setTargetFragment(fragment, 123);
                                    newFragment.show(fm, "DialogWorkingHours");
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while building or showing the dialog is printed and
                            // recorded to Crashlytics, and the tap does nothing.
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            } else {
                ((TopViewHolder) holder).llAddWorkingHour.setVisibility(View.GONE);
            }
            ((TopViewHolder) holder).tvTitle.setText((String) mDataset.get(position));
        } else if (types.get(position) == VIEW_WORKING_HOUR) {
            ((WorkingHourViewHolder) holder).v_item_line.setVisibility(View.VISIBLE);
            // Builds one line per WorkingHour slot as start, a dash, then end, each in lower case
            // from Utils.sdfTime12Hours and ending with a newline. For example, two slots give two
            // lines plus a final newline. If formatting throws partway, the lines already built
            // are still shown.
            WorkingHoursResult workingHoursResult = (WorkingHoursResult) mDataset.get(position);
            StringBuilder builder = new StringBuilder();
            try {
                for (WorkingHour hour : workingHoursResult.getWorkingHourList()) {
                    builder.append(Utils.sdfTime12Hours.format(hour.getStart_time()).toLowerCase());
                    builder.append(" - ");
                    builder.append(Utils.sdfTime12Hours.format(hour.getEnd_time()).toLowerCase());
                    builder.append("\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((WorkingHourViewHolder) holder).tvDay.setText(workingHoursResult.getDay());
            ((WorkingHourViewHolder) holder).tvHours.setText(builder);
            // The click reads the position again through getAbsoluteAdapterPosition instead of
            // using the bound position, so it matches the row at tap time. If the holder has no
            // position, the list lookup throws, and the catch records the failure.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int position = holder.getAbsoluteAdapterPosition();
                        WorkingHoursResult workingHoursResult = (WorkingHoursResult) mDataset.get(position);
                        // Unlike the header button, the tapped day's WorkingHoursResult is passed
                        // in the third argument. The duplicate-dialog checks below are the same.
                        DialogWorkingHours newFragment = DialogWorkingHours.newInstance(sortedWorkingHoursList, mDataset, workingHoursResult, null);
                        if (MainApplication.sLastActivity != null && !MainApplication.sLastActivity.isFinishing()) {
                            FragmentManager fm = MainApplication.sLastActivity.getSupportFragmentManager();
                            Fragment prev = fm.findFragmentByTag("DialogWorkingHours");
                            if (prev != null && prev.isAdded()) {
                                return;
                            }
                            if (prev == null && !newFragment.isAdded() && !newFragment.isVisible()) {
                                fm.executePendingTransactions();
                                newFragment.setTargetFragment(fragment, 123);
                                newFragment.show(fm, "DialogWorkingHours");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        } else if (types.get(position) == VIEW_OPERATIONAL_AREA) {
            // The operational-area row shows its String label, and a tap anywhere on the row
            // starts OperationalAreaActivity from that view's context.
            String selectArea = (String) mDataset.get(position);
            ((SelectOperationalAreaViewHolder) holder).tvText.setText(selectArea);
            ((SelectOperationalAreaViewHolder) holder).view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(
                            ((SelectOperationalAreaViewHolder) holder).view.getContext(),
                            OperationalAreaActivity.class);
                    ((SelectOperationalAreaViewHolder) holder).view.getContext().startActivity(intent);
                }
            });
        } else if (types.get(position) == VIEW_SERVICES) {
            // Brings back the busy look when a holder is rebound while its request is still
            // running: spinner shown and switch disabled.
            if (sparseEnableDisableArray.get(position)) {
                ((ServicesViewHolder) holder).ll_select.setVisibility(View.VISIBLE);
                ((ServicesViewHolder) holder).switchAvailability.setEnabled(false);
            } else {
                ((ServicesViewHolder) holder).ll_select.setVisibility(View.GONE);
                ((ServicesViewHolder) holder).switchAvailability.setEnabled(true);
            }
            ((ServicesViewHolder) holder).service.setText(((ServiceAvailabilityItem) mDataset.get(position)).getName());
            ((ServicesViewHolder) holder).switchAvailability.setOnCheckedChangeListener(null);
            ((ServicesViewHolder) holder).switchAvailability.setChecked(((ServiceAvailabilityItem) mDataset.get(position)).is_contractor_service());

            // A general fieldworker never gets a switch or the edit link. Otherwise, when the
            // profile allows fieldworkers to edit services, the switch is shown and enabled unless
            // the row is busy, and the edit link is shown only for a service that is already a
            // contractor service. When editing is not allowed, both are hidden.
            if (!ProfileSignelton.INSTANCE.getProfileResponse().isGeneralFieldworker()) {
                if (ProfileSignelton.INSTANCE.getProfileResponse().getAllow_fieldworker_edit_services()) {
                    ((ServicesViewHolder) holder).switchAvailability.setEnabled(!sparseEnableDisableArray.get(position));
                    ((ServicesViewHolder) holder).switchAvailability.setVisibility(View.VISIBLE);
                    if (((ServiceAvailabilityItem) mDataset.get(position)).is_contractor_service()) {
                        ((ServicesViewHolder) holder).tv_edit_custom_field_values.setVisibility(View.VISIBLE);
                    } else {
                        ((ServicesViewHolder) holder).tv_edit_custom_field_values.setVisibility(View.GONE);
                    }
                } else {
                    ((ServicesViewHolder) holder).switchAvailability.setEnabled(false);
                    ((ServicesViewHolder) holder).switchAvailability.setVisibility(View.GONE);
                    ((ServicesViewHolder) holder).tv_edit_custom_field_values.setVisibility(View.GONE);
                }
            } else {
                ((ServicesViewHolder) holder).switchAvailability.setEnabled(false);
                ((ServicesViewHolder) holder).switchAvailability.setVisibility(View.GONE);
                ((ServicesViewHolder) holder).tv_edit_custom_field_values.setVisibility(View.GONE);
            }

            ((ServicesViewHolder) holder).tv_edit_custom_field_values.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Opens ServiceAreaActivity with the fixed url extra and the service id.
                        // The id is read at the position captured at bind time.
                        Intent intent = new Intent(MainApplication.sLastActivity, ServiceAreaActivity.class);
                        intent.putExtra("url", "contractor-service-field-values");
                        intent.putExtra("service_id", ((ServiceAvailabilityItem) mDataset.get(position)).getId());
                        MainApplication.sLastActivity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

            // Builds a new listener on each bind, closing over this holder and position. When the
            // app is online, checked sends an enable request and unchecked sends a disable
            // request. When offline, it shows a snackbar and sets the switch back to the state it
            // had before the flip.
            checkServiceListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // MainApplication.isConnected is read at flip time. Nothing is sent when it is
                    // false.
                    if (MainApplication.isConnected) {
                        // Pressed or not, isChecked chooses between enable and disable.
                        if (((ServicesViewHolder) holder).switchAvailability.isPressed()) {
                            if (isChecked) {
                                postEnableUnAvailableService((ServiceAvailabilityItem) mDataset.get(position), (ServicesViewHolder) holder, position);
                            } else {
                                postDisableAvailableService((ServiceAvailabilityItem) mDataset.get(position), (ServicesViewHolder) holder, position);
                            }
                        } else if (isChecked) {
                            postEnableUnAvailableService((ServiceAvailabilityItem) mDataset.get(position), (ServicesViewHolder) holder, position);
                        } else {
                            postDisableAvailableService((ServiceAvailabilityItem) mDataset.get(position), (ServicesViewHolder) holder, position);
                        }

                    } else {
                        try {
                            // The snackbar is anchored on the first child of the activity's
                            // content view. If that child is missing, nothing is shown, and any
                            // exception is only printed.
                            ViewGroup rootView = (ViewGroup) ((ViewGroup) MainApplication.sLastActivity.findViewById(android.R.id.content)).getChildAt(0);
                            if (rootView != null) {
                                Snackbar.make(rootView, MainApplication.sLastActivity.getString(R.string.No_Internet_Connection), Snackbar.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Puts back the state the user just left: a switch turned on goes off
                        // again, and one turned off goes on again.
                        if (isChecked) {
                            ((ServicesViewHolder) holder).switchAvailability.setChecked(false);
                        } else {
                            ((ServicesViewHolder) holder).switchAvailability.setChecked(true);
                        }
                    }
                }
            };

            ((ServicesViewHolder) holder).checkedListener = checkServiceListener;
            ((ServicesViewHolder) holder).switchAvailability.setOnCheckedChangeListener(checkServiceListener);
        } else if (types.get(position) == VIEW_FOOTER) {
            ((FooterViewHolder) holder).v_shadow.setVisibility(View.VISIBLE);
        } else {
            ((WorkingHourViewHolder) holder).tvHours.setVisibility(View.GONE);
            ((WorkingHourViewHolder) holder).tvDay.setText((String) mDataset.get(position));
            ((WorkingHourViewHolder) holder).tvDay.setTextColor(Color.parseColor("#cccccc"));
            ((WorkingHourViewHolder) holder).v_item_line.setVisibility(View.GONE);
        }
    }


    /**
     * Sends the disable request on a new worker thread. On success it updates profile
     * completeness, saves a copy of the service marked as not a contractor service, swaps that
     * copy into mDataset and refreshes all rows. On an error reply, a null reply or an exception,
     * it turns the switch back on; the error reply and null reply also show a snackbar.
     */
    private void postDisableAvailableService(final ServiceAvailabilityItem service, final ServicesViewHolder holder, final int position) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The in-flight flag is set at once on this thread; the spinner is posted to
                    // the UI thread.
                    showRingProgress(holder.ll_select, holder.switchAvailability, position);

                    // A blocking call. It runs here on the worker thread, never on the UI thread.
                    final ServicesAvailabilityAddDeleteResponse disablingResponse = RequestWrapper.postContractorServices(service.getId());
                    if (disablingResponse != null) {
                        // Only success and error have branches. Any other type matches no case,
                        // and the row is then only unblocked by the clear after the try.
                        switch (disablingResponse.getType()) {
                            case success: {
                                sparseEnableDisableArray.put(position, false);

                                // The shared profile object receives the completeness from the
                                // reply, if the profile has a user object. ProfileActivity then
                                // reads it in setCompleteness on the UI thread.
                                profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
                                if (profileResponse.getUserProfileObject() != null) {
                                    profileResponse.getUserProfileObject().setProfileCompleteness(disablingResponse.getProfile_completeness());
                                }
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (MainApplication.sLastActivity instanceof ProfileActivity) {
                                                    ((ProfileActivity) MainApplication.sLastActivity).setCompleteness();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }

                                // The replacement copies only id and name and sets
                                // is_contractor_service to false. save() is called on it on this
                                // worker thread, before mDataset is edited.
                                ServiceAvailabilityItem item = new ServiceAvailabilityItem();
                                item.setId(service.getId());
                                item.setName(service.getName());
                                item.setIs_contractor_service(false);
                                item.save();

                                // Removes at most one entry, the first ServiceAvailabilityItem
                                // with the same id, then appends the replacement. When a match is
                                // found, mDataset keeps its size. For example, with the service at
                                // index 3 of ten entries, index 3 is removed and the copy becomes
                                // index 9.
                                for (int i = 0; i < mDataset.size(); i++) {
                                    if (mDataset.get(i) instanceof ServiceAvailabilityItem && ((ServiceAvailabilityItem) mDataset.get(i)).getId() == service.getId()) {
                                        mDataset.remove(i);
                                        break;
                                    }
                                }

                                mDataset.add(item);
                                // The spinner is hidden before the full refresh is posted. Both go
                                // to the UI thread in that order.
                                dismissRingProgress(holder.ll_select, holder.switchAvailability);
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyDataSetChanged();
                                        }
                                    });
                                }

                                break;
                            }
                            // An error reply leaves the service enabled, so the flag is cleared
                            // and the row is rebound to match.
                            case error:
                                sparseEnableDisableArray.put(position, false);
                                dismissRingProgress(holder.ll_select, holder.switchAvailability);
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The item is passed as a payload. Only the
                                                // two-argument onBindViewHolder is overridden here,
                                                // so the row gets a full rebind.
                                                ServiceAvailabilityItem item = (ServiceAvailabilityItem) mDataset.get(position);
                                                notifyItemChanged(position, item);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // The listener is detached while the switch is reset,
                                            // so the reset does not send another request. It then
                                            // gets back the listener from this holder's own bind.
                                            holder.switchAvailability.setOnCheckedChangeListener(null);
                                            // Back to on, because the disable did not take effect.
                                            holder.switchAvailability.setChecked(true);
                                            holder.switchAvailability.setOnCheckedChangeListener(holder.checkedListener);
                                            try {
                                                ViewGroup rootView = (ViewGroup) ((ViewGroup) MainApplication.sLastActivity.findViewById(android.R.id.content)).getChildAt(0);
                                                if (rootView != null) {
                                                    // Shows the message from the server's reply.
                                                    Snackbar.make(rootView, disablingResponse.getMsg(), Snackbar.LENGTH_LONG).show();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                break;
                        }
                    } else {
                        // A null reply is handled like an error, but the snackbar shows a fixed
                        // failure text and a retry action.
                        sparseEnableDisableArray.put(position, false);
                        dismissRingProgress(holder.ll_select, holder.switchAvailability);
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ServiceAvailabilityItem item = (ServiceAvailabilityItem) mDataset.get(position);
                                        notifyItemChanged(position, item);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    holder.switchAvailability.setOnCheckedChangeListener(null);
                                    holder.switchAvailability.setChecked(true);
                                    holder.switchAvailability.setOnCheckedChangeListener(holder.checkedListener);
                                    try {
                                        ViewGroup rootView = (ViewGroup) ((ViewGroup) MainApplication.sLastActivity.findViewById(android.R.id.content)).getChildAt(0);
                                        if (rootView != null) {
                                            Snackbar.make(rootView, MainApplication.sLastActivity.getString(R.string.failed_to_disable_the_service), Snackbar.LENGTH_SHORT).setAction(MainApplication.sLastActivity.getString(R.string.retry), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Retry sends the request again for the same
                                                    // service, holder and position captured by this
                                                    // call.
                                                    postDisableAvailableService(service, holder, position);
                                                }
                                            }).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    // Any failure, such as a null type or a cast error, clears the spinner and
                    // puts the switch back on, as the service is still enabled.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    // Clears the busy flag and spinner for a failure thrown anywhere in the try.
                    sparseEnableDisableArray.put(position, false);
                    dismissRingProgress(holder.ll_select, holder.switchAvailability);
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                holder.switchAvailability.setOnCheckedChangeListener(null);
                                holder.switchAvailability.setChecked(true);
                                holder.switchAvailability.setOnCheckedChangeListener(holder.checkedListener);
                            }
                        });
                    }
                }
                // Runs after every branch, the catch included. The flag and spinner are therefore
                // always cleared on this thread once the request has finished.
                sparseEnableDisableArray.put(position, false);
                dismissRingProgress(holder.ll_select, holder.switchAvailability);
            }
        }).start();
    }


    /**
     * Marks the position busy first, then posts the spinner and disabled switch to the UI thread.
     * If no activity is set, only the flag changes. Views are null-checked because callers pass
     * holder fields straight through.
     */
    private void showRingProgress(final View ll_select, final View vEnable, final int position) {
        // The flag is set on the calling request thread, before the request starts, so the clear
        // that follows on the same thread always comes after it.
        sparseEnableDisableArray.put(position, true);
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_select != null) {
                            ll_select.setVisibility(View.VISIBLE);
                        }
                        if (vEnable != null) {
                            vEnable.setEnabled(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Hides the spinner and re-enables the switch on the UI thread, but never for a general
     * fieldworker. It leaves the busy flag alone, so each caller clears it itself. With no
     * activity set, nothing happens.
     */
    private void dismissRingProgress(final View ll_select, final View vEnable) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_select != null) {
                            ll_select.setVisibility(View.GONE);
                        }
                        if (vEnable != null && !ProfileSignelton.INSTANCE.getProfileResponse().isGeneralFieldworker()) {
                            vEnable.setEnabled(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sends the enable request on a new worker thread. On success it saves the service as a
     * contractor service, reloads the stored contractor services, rebuilds sortedServicesList, and
     * gives it to the fragment before refreshing all rows. On an error reply or a missing reply or
     * type, it puts the switch back off and shows a snackbar.
     */
    private void postEnableUnAvailableService(final ServiceAvailabilityItem service, final ServicesViewHolder holder, final int position) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    showRingProgress(holder.ll_select, holder.switchAvailability, position);

                    // A blocking call on this worker thread. Unlike the disable path, a null type
                    // is checked here and goes to the same branch as a null reply.
                    final ServicesAvailabilityAddDeleteResponse enableResponse = RequestWrapper.sendAvailabilityData(service.getId());
                    if (enableResponse != null && enableResponse.getType() != null) {
                        switch (enableResponse.getType()) {
                            case success: {
                                sparseEnableDisableArray.put(position, false);

                                profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
                                if (profileResponse.getUserProfileObject() != null) {
                                    profileResponse.getUserProfileObject().setProfileCompleteness(enableResponse.getProfile_completeness());
                                }
                                // The copy keeps only id and name and marks the service as a
                                // contractor service, then save() is called on it on this thread.
                                ServiceAvailabilityItem item = new ServiceAvailabilityItem();
                                item.setId(service.getId());
                                item.setName(service.getName());
                                item.setIs_contractor_service(true);
                                item.save();

                                // Runs the contractor-services DAO's delete builder with no
                                // condition set, then calls HelloActivity.saveContractorServices.
                                // The order matters: old rows go first, then the store is filled
                                // again.
                                MainApplication.contractorServicesDao.deleteBuilder().delete();
                                HelloActivity.saveContractorServices();

                                List<ServiceAvailabilityItem> services_sorted;
                                // Fieldworkers who may edit services see every service, sorted by
                                // active. Otherwise only active services are listed. The same rule
                                // is used in onBindViewHolder to decide whether the switch is
                                // shown.
                                if (ProfileSignelton.INSTANCE.getProfileResponse().getAllow_fieldworker_edit_services()) {
                                    services_sorted = ServiceAvailabilityItem.getAllServicesSortedByActive();
                                } else {
                                    services_sorted = ServiceAvailabilityItem.getActiveServices();
                                }

                                // When the first read gives null or an empty list, the
                                // availability data is saved through HelloActivity and read again.
                                // If that second read returns null, addAll throws and the outer
                                // catch handles it.
                                if (services_sorted != null && !services_sorted.isEmpty()) {
                                    sortedServicesList.clear();
                                    sortedServicesList.addAll(services_sorted);
                                } else {
                                    HelloActivity.saveServiceAvailabilityData();
                                    List<ServiceAvailabilityItem> servicesList;
                                    if (ProfileSignelton.INSTANCE.getProfileResponse().getAllow_fieldworker_edit_services()) {
                                        servicesList = ServiceAvailabilityItem.getAllServicesSortedByActive();
                                    } else {
                                        servicesList = ServiceAvailabilityItem.getActiveServices();
                                    }
                                    sortedServicesList.clear();
                                    sortedServicesList.addAll(servicesList);
                                }

                                dismissRingProgress(holder.ll_select, holder.switchAvailability);

                                //update profileDataItems in WorkingHourContractorServicesFragment and refresh
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The fragment rebuilds its rows from the refilled
                                                // list before the adapter refreshes. Both run on the
                                                // UI thread, and ProfileActivity's completeness is
                                                // then redrawn.
                                                fragment.addAllItemsToList(sortedServicesList);
                                                notifyDataSetChanged();

                                                if (MainApplication.sLastActivity instanceof ProfileActivity) {
                                                    ((ProfileActivity) MainApplication.sLastActivity).setCompleteness();
                                                }
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                break;
                            }
                            case error:
                                // An error reply means the service stayed off, so the flag is
                                // cleared and the row is rebound.
                                sparseEnableDisableArray.put(position, false);
                                dismissRingProgress(holder.ll_select, holder.switchAvailability);
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                ServiceAvailabilityItem item = (ServiceAvailabilityItem) mDataset.get(position);
                                                notifyItemChanged(position, item);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            holder.switchAvailability.setOnCheckedChangeListener(null);
                                            // Back to off, with the listener detached during the
                                            // change, so no disable request is sent.
                                            holder.switchAvailability.setChecked(false);
                                            holder.switchAvailability.setOnCheckedChangeListener(holder.checkedListener);
                                            try {
                                                ViewGroup rootView = (ViewGroup) ((ViewGroup) MainApplication.sLastActivity.findViewById(android.R.id.content)).getChildAt(0);
                                                if (rootView != null) {
                                                    // Shows the message from the server's reply.
                                                    Snackbar.make(rootView, enableResponse.getMsg(), Snackbar.LENGTH_SHORT).show();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                break;
                        }
                    } else {
                        // Covers both a null reply and a reply with no type. It adds a retry
                        // action to the snackbar.
                        sparseEnableDisableArray.put(position, false);
                        dismissRingProgress(holder.ll_select, holder.switchAvailability);
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ServiceAvailabilityItem item = (ServiceAvailabilityItem) mDataset.get(position);
                                        notifyItemChanged(position, item);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    holder.switchAvailability.setOnCheckedChangeListener(null);
                                    holder.switchAvailability.setChecked(false);
                                    holder.switchAvailability.setOnCheckedChangeListener(holder.checkedListener);
                                    try {
                                        ViewGroup rootView = (ViewGroup) ((ViewGroup) MainApplication.sLastActivity.findViewById(android.R.id.content)).getChildAt(0);
                                        if (rootView != null) {
                                            Snackbar.make(rootView, R.string.failed_to_disable_the_service, Snackbar.LENGTH_SHORT).setAction(R.string.retry, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Retry sends the same enable request again for the
                                                    // captured service, holder and position.
                                                    postEnableUnAvailableService(service, holder, position);
                                                }
                                            }).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Only the flag and spinner are cleared here. The switch is not put back,
                    // unlike the disable path's catch.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    sparseEnableDisableArray.put(position, false);
                    dismissRingProgress(holder.ll_select, holder.switchAvailability);
                }
                // Repeated after every branch, so the row is always unblocked once this thread
                // ends.
                sparseEnableDisableArray.put(position, false);
                dismissRingProgress(holder.ll_select, holder.switchAvailability);
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        // The row count comes from types, not mDataset.
        return types.size();
    }

    /**
     * Holds a header row: its title and the add-working-hour container, which is shown only under
     * the working-hours header.
     */
    private class TopViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTitle;
        private ViewGroup llAddWorkingHour;

        private TopViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.row_recyclerview_services_tab_top_tvTitle);
            llAddWorkingHour = itemView.findViewById(R.id.row_recyclerview_services_tab_top_llAddWorkingHour);
        }
    }

    /**
     * Shared by day rows and placeholder rows. v_item_line is package-visible, unlike its sibling
     * fields.
     */
    private class WorkingHourViewHolder extends RecyclerView.ViewHolder {

        private TextView tvDay;
        private TextView tvHours;
        View v_item_line;

        private WorkingHourViewHolder(View itemView) {
            super(itemView);
            tvDay = itemView.findViewById(R.id.tv_day);
            tvHours = itemView.findViewById(R.id.tv_hours);
            v_item_line = itemView.findViewById(R.id.v_item_line);
        }
    }

    /**
     * Holds a service row. checkedListener stores the listener from this holder's most recent
     * bind. The result handlers reattach it after setting the switch with the listener detached.
     */
    private class ServicesViewHolder extends RecyclerView.ViewHolder {

        private TextView service;
        private SwitchCompat switchAvailability;
        private TextView tv_edit_custom_field_values;
        private CompoundButton.OnCheckedChangeListener checkedListener;

        private ViewGroup ll_select;

        private ServicesViewHolder(View itemView) {
            super(itemView);
            service = itemView.findViewById(R.id.txtNotificationsSetting);
            switchAvailability = itemView.findViewById(R.id.switch1);
            ll_select = itemView.findViewById(R.id.ll_select);
            tv_edit_custom_field_values = itemView.findViewById(R.id.tv_edit_custom_field_values);

            // Sets the first switch state from the profile. onBindViewHolder sets it again on
            // every bind. If reading the profile throws, for example because there is no profile
            // yet, the layout's default state stays.
            try {
                if (ProfileSignelton.INSTANCE.getProfileResponse().isGeneralFieldworker()) {
                    switchAvailability.setEnabled(false);
                    switchAvailability.setVisibility(View.GONE);
                } else if (!ProfileSignelton.INSTANCE.getProfileResponse().getAllow_fieldworker_edit_services()) {
                    switchAvailability.setVisibility(View.GONE);
                    switchAvailability.setEnabled(false);
                } else {
                    switchAvailability.setVisibility(View.VISIBLE);
                    switchAvailability.setEnabled(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the footer row, whose shadow view is always made visible on bind.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        private View v_shadow;

        private FooterViewHolder(View itemView) {
            super(itemView);
            v_shadow = itemView.findViewById(R.id.v_shadow);
        }
    }


    /**
     * Keeps the whole item view as view, so a tap anywhere on the row opens the operational-area
     * screen.
     */
    private class SelectOperationalAreaViewHolder  extends RecyclerView.ViewHolder{

        private TextView tvText;
        private View view;

        private SelectOperationalAreaViewHolder(View itemView) {
            super(itemView);
            tvText = itemView.findViewById(R.id.tv_text);
            view=itemView;
        }
    }

}
