/*
 * Renders each service of a booking as a list row and gates a tap on the row's details area behind
 * a chain of permission and status checks before the service editor opens. getView builds a new
 * row on every call, filling in visit dates, size or duration, attribute rows, product extras and
 * a service manual link, and collapses the description to three lines behind a "View More" link.
 * setSpanClick makes that link toggle the expand flag stored on the BookingService, so the chosen
 * state survives the row being rebuilt. Editing goes through openEditServiceActivity, sometimes
 * after handleContractorServicesUpdate refreshes contractor services on a background thread. Most
 * caught exceptions go through handleException, which prints them and reports them to Crashlytics
 * as non-fatal.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SimpleSpanBuilder;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.bookingDetails.EditServiceActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceIdsWithClone;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.app.db.table.ServiceTechnicians;
import au.jallemex.app.entities.MySpannable;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over a caller-owned list of booking services; row position maps directly to the list
 * index.
 */
public class BookingDetailsServicesListAdapter extends BaseAdapter {
    /**
     * Request code handed to startActivityForResult, so the hosting activity's onActivityResult
     * receives the editor's result under this code.
     */
    private static final int EDIT_SERVICE_REQUEST_CODE = 3001;
    /**
     * Kept by reference rather than copied, so changes the caller makes to the list show up
     * through getCount and getView once the list view is told the data changed.
     */
    private final ArrayList<BookingService> bookingService;
    private final Activity activity;
    private final Fragment fragment;

    public BookingDetailsServicesListAdapter(Fragment f, Activity a, ArrayList<BookingService> bookingService) {
        activity = a;
        this.bookingService = bookingService;
        fragment = f;
    }

    @Override
    public int getCount() {
        return bookingService.size();
    }

    @Override
    public Object getItem(int i) {
        return bookingService.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the booking service's own id as the row id rather than the position.
        return bookingService.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call and the recycled view is ignored, so attribute
        // rows added to ll_attribute below never pile up from an earlier binding of the same view.
        View rowView = LayoutInflater.from(activity)
                .inflate(R.layout.row_recycleview_booking_services, viewGroup, false);

        final BookingService currentBookingService = bookingService.get(i);


        ViewGroup ll_edit = rowView.findViewById(R.id.ll_edit);
        ViewGroup ll_details = rowView.findViewById(R.id.ll_details);

        // Tapping the details area runs the edit checks in order; the first check that fails shows
        // its message and stops: subworker role, job request, service not assigned to this user,
        // visits not accepted, edit rules, and then the awaiting-update status.
        ll_details.setOnClickListener(view1 -> {
            // Role is compared case-insensitively; with no logged-in user this check is skipped
            // and the later checks decide.
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {

                MsgWrapper.showSnackBar(view1, MainApplication.sLastActivity.getString(R.string.no_permission_edit_booking));
            } else {
                if (currentBookingService.getBooking().isJob_request()) {
                    MsgWrapper.showSnackBar(view1, MainApplication.sLastActivity.getString(R.string.bookings_in_job_requests_can_not_be_edited));
                } else {
                    // Passes only when the logged-in fieldworker is assigned to this service on
                    // this booking; otherwise an error dialog names the worker label from the
                    // login user.
                    if (ServiceTechnicians.checkIfServiceAssignedToLoggedFieldworker(currentBookingService.getBooking().getId(), currentBookingService.getId())) {
                        // Editing requires the booking's visits to be accepted; otherwise a long
                        // snackbar with up to three lines is shown instead.
                        if (BookingMultipleDays.canEditBookingIfVisitsIsAccepted(currentBookingService.getBooking().getId())) {
                            // When the edit rules refuse, control goes to the booking activity's
                            // access-request handling for this booking rather than to a message
                            // here.
                            if (Utils.editRulesNew(currentBookingService.getBooking())) {
                                // An awaiting-update booking with no action recorded for today
                                // must first have its status changed, so the editor is not opened
                                // in that case.
                                if (currentBookingService.getBooking().getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_awaiting_update)) && BookingMultipleDays.getTodayDatesWithAction(currentBookingService.getBooking().getId()).isEmpty()) {
                                    // The dialog's callback dismisses it and then opens the
                                    // change-status dialog on the last activity.
                                    MsgWrapper.updateRequiredDialog(dialog -> {
                                        dialog.dismiss();
                                        // The cast assumes the last activity is the booking
                                        // details screen; if it is not, the ClassCastException is
                                        // caught and reported.
                                        try {
                                            ((BookingDetailesActivityNew) MainApplication.sLastActivity).openChangeStatusBookingDetailsDialog();
                                        } catch (Exception e) {
                                            handleException(e);
                                        }
                                    });
                                } else {
                                    // With no contractor services stored locally, the editor would
                                    // always refuse the service, so they are fetched from the
                                    // server first.
                                    if (ContractorServices.getContractorServicesCount(MainApplication.getLoginUser()) == 0) {
                                        handleContractorServicesUpdate(currentBookingService, ll_edit, ll_details);
                                    } else {
                                        openEditServiceActivity(currentBookingService);
                                    }
                                }
                            } else {
                                BookingDetailesActivityNew.handleAccessRequest(currentBookingService.getBooking().getId());
                            }
                        } else {
                            showSnackbar(view1, R.string.services_must_be_accepted);
                        }
                    } else {
                        MsgWrapper.MsgshowErrorDialog(
                                MainApplication.sLastActivity.getString(R.string.edit_denied),
                                MainApplication.sLastActivity.getString(R.string.edit_denied_service_other_contractor, MainApplication.getLoginUser().getWorkers_name_singular()));
                    }
                }
            }
        });

        TextView tv_service_name = rowView.findViewById(R.id.tv_service_name);

        TextView tv_size_label = rowView.findViewById(R.id.tv_size_label);
        TextView tv_size_value = rowView.findViewById(R.id.tv_size_value);

        TextView tv_product_extras_label = rowView.findViewById(R.id.tv_product_extras_label);
        TextView tv_product_extras_value = rowView.findViewById(R.id.tv_product_extras_value);

        TextView tv_servic_desc_label = rowView.findViewById(R.id.tv_servic_desc_label);

        TextView tv_service_desc = rowView.findViewById(R.id.tv_service_desc);

        LinearLayout ll_attribute = rowView.findViewById(R.id.ll_attribute);

        LinearLayout ll_size = rowView.findViewById(R.id.ll_size);

        LinearLayout ll_service_visit_dates = rowView.findViewById(R.id.ll_service_visit_dates);
        TextView tv_visit_date = rowView.findViewById(R.id.tv_visit_date);
        TextView tv_visit_time = rowView.findViewById(R.id.tv_visit_time);
        TextView tv_service_manual_label = rowView.findViewById(R.id.tv_service_manual_label);
        TextView tv_service_manual = rowView.findViewById(R.id.tv_service_manual);
        // Visit dates and times are filled in as two parallel columns, one line per matching visit
        // day, so the date and time lines stay aligned.
        try {
            SimpleSpanBuilder simpleSpanBuilderDate = new SimpleSpanBuilder();
            SimpleSpanBuilder simpleSpanBuilderTime = new SimpleSpanBuilder();
            // Skipped entirely for bookings still in the to-schedule status or without visit days;
            // the date and time views then keep their layout text.
            if (currentBookingService.getBooking() != null && currentBookingService.getBooking().getBookingMultipleDays() != null && currentBookingService.getBooking().getStatus() != null && !currentBookingService.getBooking().getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_statustabs_to_schedule))) {
                // Each visit day lists the services, with clone numbers, that it covers; a day
                // counts for this row only when both the service id and the clone number match.
                for (BookingMultipleDays situation : currentBookingService.getBooking().getBookingMultipleDays()) {
                    if (null != situation.getBookingServiceIdsWithClones() && !situation.getBookingServiceIdsWithClones().isEmpty()) {
                        for (BookingServiceIdsWithClone bookingServiceIdsWithClone : situation.getBookingServiceIdsWithClones()) {
                            if (null != bookingServiceIdsWithClone) {
                                if (bookingServiceIdsWithClone.getService_id() == currentBookingService.getServiceID() && bookingServiceIdsWithClone.getClone() == currentBookingService.getClone()) {
                                    // The visit-date block is shown as soon as one day matches,
                                    // even if that day has no start date to print.
                                    ll_service_visit_dates.setVisibility(View.VISIBLE);
                                    if (situation.getDateStart() != null) {
                                        simpleSpanBuilderDate.append(Utils.getDateFormat(false).format(situation.getDateStart()));
                                        // The end time is formatted without a null check of its
                                        // own; an exception here is caught below and the dates
                                        // built so far are not applied.
                                        String time = Utils.getTimeFormat().format(situation.getDateStart()) + " - " + Utils.getTimeFormat().format(situation.getDateEnd());

                                        int grayColor = ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_999);
                                        // Times are drawn in gray at 90% of the text size so they
                                        // read as secondary to the dates.
                                        simpleSpanBuilderTime.append(time, new ForegroundColorSpan(grayColor), new RelativeSizeSpan(0.9f));

                                        // Each match ends with a newline in both builders; two
                                        // matching days give "date1\ndate2\n" beside
                                        // "time1\ntime2\n".
                                        simpleSpanBuilderDate.append("\n");
                                        simpleSpanBuilderTime.append("\n");
                                    }
                                    // Stops scanning this day after the first match, so a day
                                    // listing the same service and clone twice still gives one
                                    // line.
                                    break;
                                }
                            }
                        }
                    }
                }

                // Both columns are set only inside the status check, after every visit day has
                // been scanned.
                tv_visit_date.setText(simpleSpanBuilderDate.build());
                tv_visit_time.setText(simpleSpanBuilderTime.build());
            }
        } catch (Exception e) {
            handleException(e);
        }
        // Attribute values for this service drive the attribute section further down.
        List<ServiceAttributeValue> fullInfo = ServiceAttribute.getValuesByService(currentBookingService);
        // Prefers the unit stored in the "unit_price" attribute; if that is blank, the unit is
        // taken from the quantity string itself.
        String serviceAttributeUnit = ServiceAttributeValue.getServiceAttributeIDByName("unit_price", currentBookingService.getId());
        // Only the numeric part of the quantity string is kept here; the unit text is handled
        // separately below.
        double qty = Utils.tokenizeNumber(currentBookingService.getQuantity());
        if (serviceAttributeUnit.trim().equalsIgnoreCase("")) {
            String unit = Utils.getUnitFromPriceQuantity(currentBookingService.getQuantity());
            serviceAttributeUnit = unit.trim();
        }
        try {
            // Default size text is the quantity at the shared precision followed by the unit; the
            // charge type below decides whether it is shown and how it is labelled.
            tv_size_value.setText(Utils.precision.format(qty) + " " + serviceAttributeUnit);
            // One-off services have no size, so the whole size block is hidden; the label text set
            // afterwards has no visible effect while hidden.
            if (currentBookingService.getChargeBY() == ContractorServices.ChargeBY.one_off) {
                tv_size_label.setVisibility(View.GONE);
                tv_size_value.setVisibility(View.GONE);
                ll_size.setVisibility(View.GONE);
                tv_size_label.setText(MainApplication.sLastActivity.getString(R.string.service_rate));
            } else if (currentBookingService.getChargeBY() == ContractorServices.ChargeBY.time) {
                ll_size.setVisibility(View.VISIBLE);
                tv_size_label.setVisibility(View.VISIBLE);
                tv_size_value.setVisibility(View.VISIBLE);
                tv_size_label.setText(MainApplication.sLastActivity.getString(R.string.time_required));
                try {
                    // Time-charged services show a duration instead: the quantity is converted
                    // using the unit, then formatted per unit, replacing the quantity text set
                    // above.
                    String durationOfService = Utils.convertDecimalToTime(serviceAttributeUnit, qty);
                    tv_size_value.setText(Utils.getDurationByUnit(durationOfService));
                } catch (Exception e) {
                    handleException(e);
                }
            } else {
                // Any other charge type is shown as a plain quantity.
                ll_size.setVisibility(View.VISIBLE);
                tv_size_label.setVisibility(View.VISIBLE);
                tv_size_value.setVisibility(View.VISIBLE);
                tv_size_label.setText(MainApplication.sLastActivity.getString(R.string.Quantity));
            }
        } catch (Exception e) {
            handleException(e);
        }
        // Service names may contain HTML, so they are converted to styled text before display.
        if (currentBookingService.getService_name() != null) {
            tv_service_name.setText(Utils.fromHtml(currentBookingService.getService_name()));
        }
        if (null != fullInfo && !fullInfo.isEmpty()) {
            for (ServiceAttributeValue attributeValue : fullInfo) {
                if (attributeValue.getService_attribute() != null) {
                    String serviceAttributeVarName = attributeValue.getService_attribute().getServiceAttributeVariableName();
                    String serviceAttributename = attributeValue.getService_attribute().getServiceAttrubuteName();
                    // Attributes without a variable name or marked hidden are skipped; the rest
                    // are routed by variable name and then by the contractor view type.
                    if (null != serviceAttributeVarName && !attributeValue.getService_attribute().is_hidden()) {
                        // The "Description" attribute goes to the dedicated description view
                        // rather than to an attribute row; the match is case-insensitive.
                        if (serviceAttributeVarName.equalsIgnoreCase("Description")) {
                            if (null != attributeValue.getValue() && !attributeValue.getValue().trim().equalsIgnoreCase("")) {
                                // HTML is converted to plain text, trimmed, and each run of two
                                // newlines is reduced to one so paragraphs take less height.
                                tv_service_desc.setText(Utils.fromHtml(attributeValue.getValue()).toString().trim().replaceAll("\n\n", "\n"));
                                // The full plain text is kept in the tag so expanding later can
                                // restore it after truncation has cut the visible text.
                                tv_service_desc.setTag(tv_service_desc.getText().toString());
                                // One-element array so the posted Runnable below can read the link
                                // label from inside the anonymous class.
                                final String[] expandText = {""};
                                // The expand state lives on the BookingService, so a rebuilt row
                                // keeps the user's last choice.
                                if (currentBookingService.isExpand()) {
                                    tv_service_desc.setMaxLines(Integer.MAX_VALUE);
                                    tv_service_desc.setEllipsize(null);
                                    expandText[0] = "View Less";
                                    tv_service_desc.setText(tv_service_desc.getText() + " " + expandText[0]);
                                    tv_service_desc.setMovementMethod(LinkMovementMethod.getInstance());
                                    setSpanClick(currentBookingService, tv_service_desc, expandText[0]);
                                } else {
                                    // Collapsed mode: truncation needs the laid-out line count, so
                                    // it is posted to run after the first layout pass.
                                    tv_service_desc.setMaxLines(3);
                                    expandText[0] = "View More";
                                    TextView finalTv_service_desc = tv_service_desc;
                                    // Truncate to three lines once laid out and append the "View More" link
                                    tv_service_desc.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Only text longer than three lines is rewritten;
                                                // shorter text keeps its full content and gets no
                                                // link.
                                                if (finalTv_service_desc.getLayout().getLineCount() > 3) {
                                                    // Offset just past the third line, which is where
                                                    // the visible text must end.
                                                    int lineEndIndex = finalTv_service_desc.getLayout().getLineEnd(2);
                                                    String text = "";
                                                    // Reserves room for "... " plus the label: "View
                                                    // More" is 9 characters, so 13 are cut; if the third
                                                    // line ends at or before offset 13, the text is left
                                                    // whole.
                                                    if ((expandText[0].length() + 4) >= lineEndIndex) {
                                                        text = finalTv_service_desc.getText().toString();
                                                    } else {
                                                        // With the third line ending at offset 120,
                                                        // characters 0 to 106 are kept and "... View More"
                                                        // fills offsets 107 to 119, so the link fits on the
                                                        // third line.
                                                        text = finalTv_service_desc.getText().subSequence(0, lineEndIndex - (expandText[0].length() + 4)) + "... " + expandText[0];
                                                    }
                                                    finalTv_service_desc.setText(text);
                                                    finalTv_service_desc.setMovementMethod(LinkMovementMethod.getInstance());
                                                    setSpanClick(currentBookingService, finalTv_service_desc, expandText[0]);
                                                }
                                            } catch (Exception e) {
                                                handleException(e);
                                            }
                                        }
                                    });
                                }
                                // Label and text are shown together, or hidden together when the
                                // description is blank.
                                tv_servic_desc_label.setVisibility(View.VISIBLE);
                                tv_service_desc.setVisibility(View.VISIBLE);
                            } else {
                                tv_servic_desc_label.setVisibility(View.GONE);
                                tv_service_desc.setVisibility(View.GONE);
                            }
                        } else if (attributeValue.getService_attribute().getViewTypeContractor() == ContractorAttribute.ViewTypeContractor.checkbox) {
                            // Checkbox attributes become a name/value row showing Yes only for the
                            // exact value "1", and No for anything else, including null.
                            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View convertView = inflater.inflate(R.layout.row_view_service_info_attribute_new, null);

                            TextView tV_attribute_name = convertView.findViewById(R.id.txtViewattribute_name);
                            TextView tV_attribute_value = getViewAttributeValue(convertView);
                            if (null != attributeValue.getValue() && attributeValue.getValue().equalsIgnoreCase("1")) {
                                tV_attribute_value.setText(R.string.yes);
                            } else {
                                tV_attribute_value.setText(R.string.no);
                            }
                            tV_attribute_name.setText(serviceAttributename);
                            ll_attribute.addView(convertView);

                        } else if (attributeValue.getService_attribute().getViewTypeContractor() == ContractorAttribute.ViewTypeContractor.set || attributeValue.getService_attribute().getViewTypeContractor() == ContractorAttribute.ViewTypeContractor.multiselect) {
                            // Set and multiselect values are stored as a JSON array of objects;
                            // each non-empty "value" field goes on its own line.
                            StringBuilder attributeValueStr = new StringBuilder();
                            try {
                                if (attributeValue.getValue() != null && !attributeValue.getValue().equalsIgnoreCase("")) {
                                    String str = attributeValue.getValue();
                                    JSONArray json = new JSONArray(str);

                                    for (int j = 0; j < json.length(); j++) {
                                        JSONObject object = json.getJSONObject(j);
                                        try {
                                            String value = object.getString("value");
                                            if (null != value && !value.equalsIgnoreCase("")) {
                                                attributeValueStr.append(value);
                                                // A separator follows a kept value unless it is the
                                                // last array element; "[{value:a},{value:b}]"
                                                // becomes "a\nb".
                                                if (j != json.length() - 1) {
                                                    attributeValueStr.append("\n");
                                                }
                                            }
                                        } catch (Exception e) {
                                            // An element without a "value" key is logged and
                                            // skipped, so one bad entry does not drop the rest.
                                            Log.i("BookingDetailsService", " No value for value");
                                        }
                                    }
                                }

                            } catch (JSONException e) {
                                handleException(e);
                            }
                            // A malformed JSON array is reported above, and the row is then built
                            // from whatever text was gathered.
                            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View convertView = inflater.inflate(R.layout.row_view_service_info_attribute_new, null);
                            TextView txtViewattribute_name = convertView.findViewById(R.id.txtViewattribute_name);
                            TextView txtViewattribute_value = getViewAttributeValue(convertView);
                            txtViewattribute_name.setText(serviceAttributename);
                            txtViewattribute_value.setText(attributeValueStr);
                            // The row is added only when at least one value was found.
                            if (!attributeValueStr.toString().equalsIgnoreCase("")) {
                                ll_attribute.addView(convertView);
                            }
                        } else if (attributeValue.getService_attribute().getViewTypeContractor() == ContractorAttribute.ViewTypeContractor.long_text) {
                            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                            View convertView = inflater.inflate(R.layout.row_view_service_info_attribute_new, null);
                            TextView txtViewattribute_name = convertView.findViewById(R.id.txtViewattribute_name);
                            TextView txtViewattribute_value = getViewAttributeValue(convertView);
                            // Long text may hold HTML; it is shown as trimmed plain text.
                            if (attributeValue.getValue() != null) {
                                txtViewattribute_value.setText(Utils.fromHtml(attributeValue.getValue()).toString().trim());
                            }

                            txtViewattribute_name.setText(serviceAttributename);
                            // Added only when the HTML-stripped value is non-blank, so markup-only
                            // values show no row.
                            if (null != attributeValue.getValue() && !Utils.fromHtml(attributeValue.getValue()).toString().trim().equalsIgnoreCase("")) {
                                ll_attribute.addView(convertView);
                            }
                        } else {
                            // Every other view type shows the raw value text, but only when the
                            // value is present and non-empty.
                            if (null != attributeValue.getValue() && !attributeValue.getValue().equals("")) {

                                String variableName = attributeValue.getService_attribute().getServiceAttributeVariableName();
                                // Extra-charge, discount and discount-type attributes are left out
                                // of the row's attribute list.
                                if (!variableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.extra_charge_variable_name)) && !variableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_variable_name)) && !variableName.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.service_discount_type_variable_name))) {
                                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                    View convertView = inflater.inflate(R.layout.row_view_service_info_attribute_new, null);
                                    TextView txtViewattribute_name = convertView.findViewById(R.id.txtViewattribute_name);
                                    TextView txtViewattribute_value = getViewAttributeValue(convertView);
                                    txtViewattribute_value.setText(attributeValue.getValue());
                                    txtViewattribute_name.setText(serviceAttributename);
                                    // Zero amounts written as "0" or "0.00", and whitespace-only
                                    // values, are not shown.
                                    if (!attributeValue.getValue().trim().equalsIgnoreCase("0") && !attributeValue.getValue().trim().equalsIgnoreCase("0.00") && !attributeValue.getValue().trim().equalsIgnoreCase("")) {
                                        ll_attribute.addView(convertView);
                                    }

                                }
                            }
                        }
                    }

                }
            }
        }
        try {
            // Product extras are joined into one comma-separated line; the label and value are
            // hidden when the service has none.
            if (currentBookingService.getBookingServiceProducts() != null && !currentBookingService.getBookingServiceProducts().isEmpty()) {
                tv_product_extras_value.setVisibility(View.VISIBLE);
                tv_product_extras_label.setVisibility(View.VISIBLE);
                StringBuilder extrasProducts = new StringBuilder();
                for (BookingServiceProducts bookingServiceProducts : currentBookingService.getBookingServiceProducts()) {
                    String extraProduct = "";
                    // A null or empty product still contributes an empty entry, so ["Oil", null,
                    // "Filter"] gives "Oil, , Filter".
                    if (bookingServiceProducts != null && bookingServiceProducts.getProduct() != null && !bookingServiceProducts.getProduct().isEmpty() && !bookingServiceProducts.getProduct().equalsIgnoreCase("")) {
                        extraProduct = bookingServiceProducts.getProduct().trim();
                    }
                    // The separator is chosen by the builder's current length, so it is skipped
                    // only while the text built so far is empty.
                    if (extrasProducts.length() == 0) {
                        extrasProducts.append(extraProduct);
                    } else {
                        extrasProducts.append(", ").append(extraProduct);
                    }
                }
                tv_product_extras_value.setText(extrasProducts);
            } else {
                tv_product_extras_value.setVisibility(View.GONE);
                tv_product_extras_label.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            handleException(e);
        }
        try {
            // A blank or missing manual hides both the manual label and its text.
            if (null != currentBookingService.getServiceManual() && !currentBookingService.getServiceManual().trim().equalsIgnoreCase("")) {
                // URLs in the manual text become link spans, and the link movement method makes
                // them tappable.
                tv_service_manual.setText(Utils.urlSpans(currentBookingService.getServiceManual()));
                tv_service_manual.setMovementMethod(LinkMovementMethod.getInstance());
                tv_service_manual.setVisibility(View.VISIBLE);
                tv_service_manual_label.setVisibility(View.VISIBLE);
            } else {
                tv_service_manual.setVisibility(View.GONE);
                tv_service_manual_label.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            handleException(e);
        }
        return rowView;
    }

    /**
     * Shows a string resource as a 4-second snackbar, allowing up to three lines of text.
     */
    private void showSnackbar(View view, int message) {
        try {
            // setDuration replaces the LENGTH_LONG value with an explicit 4000 ms.
            Snackbar snackbar = Snackbar.make(view, MainApplication.sLastActivity.getString(message), Snackbar.LENGTH_LONG).setDuration(4000);
            TextView snackBarText = snackbar.getView().findViewById(R.id.snackbar_text);
            snackBarText.setMaxLines(3);
            snackbar.show();
        } catch (Exception ex) {
            handleException(ex);
        }

    }

    /**
     * Refreshes contractor services from the server, then opens the editor only if this service is
     * among them; offline, a dedicated message is shown and nothing is fetched. The caller passes
     * the edit container as the first group, which is made visible, and the details container as
     * the second, which is disabled during the fetch.
     */
    private void handleContractorServicesUpdate(BookingService currentBookingService, ViewGroup pb_loading_edit, ViewGroup ll_edit) {
        if (MainApplication.isConnected) {
            showProgress(pb_loading_edit, ll_edit);
            // The fetch runs on a plain background thread so the network call stays off the UI
            // thread.
            new Thread(() -> {
                HelloActivity.saveContractorServices();
                // Restoring the views is posted to the UI thread before the result check, so the
                // details area is re-enabled whatever the outcome.
                dismissProgress(pb_loading_edit, ll_edit);
                // The membership check and the dialog or editor launch run on the UI thread, after
                // the save call has returned.
                MainApplication.sLastActivity.runOnUiThread(() -> {
                    if (null != ContractorServices.getByID(currentBookingService.getServiceID())) {
                        openEditServiceActivity(currentBookingService);
                    } else {
                        MsgWrapper.MsgshowErrorDialog(
                                MainApplication.sLastActivity.getString(R.string.edit_denied),
                                MainApplication.sLastActivity.getString(R.string.sorry_this_service_no_longer_belongs_to_you));
                    }
                });

            }).start();
        } else {
            MsgWrapper.MsgInternetIsOfflineBookingService();
        }
    }

    /**
     * Re-checks that the service still belongs to the contractor before launching, so a service
     * removed from the contractor's list is refused with a dialog instead.
     */
    private void openEditServiceActivity(BookingService currentBookingService) {
        try {
            if (ContractorServices.getByID(currentBookingService.getServiceID()) != null) {
                Intent intent = new Intent(activity, EditServiceActivity.class);
                intent.putExtra("bookingID", currentBookingService.getBooking().getId());
                intent.putExtra("bookingServiceID", currentBookingService.getId());
                // Passes the booking id and the booking service id; the result comes back to the
                // activity, not to the fragment.
                activity.startActivityForResult(intent, EDIT_SERVICE_REQUEST_CODE);
            } else {
                MsgWrapper.MsgshowErrorDialog(
                        MainApplication.sLastActivity.getString(R.string.edit_denied),
                        MainApplication.sLastActivity.getString(R.string.sorry_this_service_no_longer_belongs_to_you));
            }
        } catch (Exception ex) {
            handleException(ex);
        }
    }

    /**
     * Prints the stack trace and records it to Crashlytics as a non-fatal exception, so the UI
     * keeps running.
     */
    private void handleException(Exception ex) {
        ex.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(ex);
    }

    /**
     * Shared lookup of the value TextView in an inflated attribute row.
     */
    private TextView getViewAttributeValue(View container) {
        return container.findViewById(R.id.txtViewattribute_value);
    }

    /**
     * Turns the first occurrence of the expand or collapse label in the view's current text into a
     * clickable span colored by the booking's status, then sets the result back on the view. Its
     * click handler flips the expand flag and calls this method again with the opposite label.
     */
    private void setSpanClick(BookingService currentBookingService, TextView tv_service_desc, String expandText) {
        String out = tv_service_desc.getText().toString();
        // Built from a plain string, so any spans already on the text are dropped and only the new
        // one remains.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(tv_service_desc.getText().toString());
        // When the label is absent, for example when the text fit in three lines, the plain text
        // is set back unchanged with no link.
        if (out.contains(expandText)) {
            // A booking with no linked record passes an empty status to the color lookup.
            int color = AllowedBookingStatus.getColorByStatus(currentBookingService.getBooking() != null ? currentBookingService.getBooking().getStatus() : "");
            spannableStringBuilder.setSpan(new MySpannable(color) {
                @Override
                public void onClick(View widget) {
                    // Expanding restores the full text from the tag, not from the truncated
                    // visible text, and appends " View Less".
                    if (!currentBookingService.isExpand()) {
                        currentBookingService.setExpand(true);
                        tv_service_desc.setMaxLines(Integer.MAX_VALUE);
                        tv_service_desc.setEllipsize(null);
                        String t = tv_service_desc.getTag() + " View Less";
                        tv_service_desc.setText(t);
                        setSpanClick(currentBookingService, tv_service_desc, "View Less");
                        tv_service_desc.setMovementMethod(LinkMovementMethod.getInstance());
                        tv_service_desc.invalidate();
                    } else {
                        // Collapsing works like the first bind: truncation waits for layout so the
                        // line count reflects the restored limit of three lines.
                        currentBookingService.setExpand(false);
                        tv_service_desc.setMaxLines(3);
                        tv_service_desc.post(new Runnable() {
                            @Override
                            public void run() {
                                if (tv_service_desc.getLayout().getLineCount() > 3) {
                                    int lineEndIndex = tv_service_desc.getLayout().getLineEnd(2);
                                    String text = "";
                                    // 13 matches "... View More" (4 + 9 characters), the same
                                    // reserve getView uses, so both truncation paths cut at the
                                    // same offset.
                                    if ((10 + 3) >= lineEndIndex) {
                                        text = tv_service_desc.getText().toString();
                                    } else {
                                        // The truncated text is taken from the expanded text now
                                        // in the view, ending in the new "View More" label.
                                        text = tv_service_desc.getText().subSequence(0, lineEndIndex - (10 + 3)) + "... View More";
                                    }
                                    tv_service_desc.setText(text);
                                    setSpanClick(currentBookingService, tv_service_desc, "View More");
                                    tv_service_desc.setMovementMethod(LinkMovementMethod.getInstance());
                                    tv_service_desc.invalidate();
                                }
                            }
                        });
                    }
                }
            },
                    out.indexOf(expandText),
                    out.indexOf(expandText) + expandText.length(),
                    0);
        }
        // Applies the rebuilt text even when no span was added.
        tv_service_desc.setText(spannableStringBuilder);
    }

    /**
     * Makes the first group visible and disables the second; it is posted to the UI thread so it
     * can be called from any thread, and it is skipped when there is no last activity.
     */
    private void showProgress(ViewGroup pb_loading_edit, ViewGroup ll_edit) {
        if (null != MainApplication.sLastActivity) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (null != pb_loading_edit) {
                            pb_loading_edit.setVisibility(View.VISIBLE);
                        }
                        if (null != ll_edit) {
                            ll_edit.setEnabled(false);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Reverses showProgress by hiding the first group and re-enabling the second; it is posted to
     * the UI thread because it is called from the fetch thread.
     */
    private void dismissProgress(ViewGroup pb_loading_edit, ViewGroup ll_edit) {
        if (null != MainApplication.sLastActivity) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (null != pb_loading_edit) {
                            pb_loading_edit.setVisibility(View.GONE);
                        }
                        if (null != ll_edit) {
                            ll_edit.setEnabled(true);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }
}
