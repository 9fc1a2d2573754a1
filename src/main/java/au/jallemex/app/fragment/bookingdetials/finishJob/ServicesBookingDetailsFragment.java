/*
 * Builds one row per service, with nested product rows, from bookingServices, and stores each
 * quantity edit as it is typed. onCreate fills the services and GST once from the stored booking.
 * It is guarded so that neither a rebuilt view nor values restored by the host get replaced.
 * onCreateView then draws the rows through afterViews. The host reads the GST through getGSTValue
 * and isGSTUpdated, and can restore both with setDataServicesAndProductsAndGST. The status only
 * sets the colour of the edit links.
 */
package au.jallemex.app.fragment.bookingdetials.finishJob;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.EditServiceActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.interfaces.FinishJobCallBack;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Step two of finishing a job: the booking's services with their quantities, the products used on
 * each with their quantities, and the booking's GST percentage. A changed quantity is stored at
 * once with the service's new price, because the finish step sends the booking as it is stored.
 * Edit opens the full service editor through the host.
 */
public class ServicesBookingDetailsFragment extends Fragment {

    private static final String TAG = "ServicesFinishJob";
    /**
     * Shared with the host: the edit action hands this same list to openEditServices.
     */
    public ArrayList<BookingService> bookingServices = new ArrayList<>();
    private float gst;
    private boolean isGSTUpdated;
    /**
     * Set once the host restores the GST, so a later onCreate keeps that value instead of the
     * booking's.
     */
    private boolean isGSTSet;
    private String status;
    private LinearLayout llServices;
    private EditText etGst;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Booking booking = getArguments() == null ? null : Booking.getByID(getArguments().getInt("booking_id"));
        if (status == null && getArguments() != null) status = getArguments().getString("Status");
        if (booking != null) {
            // Filled only while empty, so creating the fragment again does not add the services
            // twice.
            if (bookingServices.isEmpty() && booking.getBookingService() != null) {
                bookingServices.addAll(booking.getBookingService());
            }
            if (!isGSTSet) gst = booking.getVat_percentage();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_services_booking_details, container, false);
        llServices = view.findViewById(R.id.ll_services);
        etGst = view.findViewById(R.id.et_gst);
        // The text is set before the watcher is attached, so showing the stored value does not
        // count as a user change.
        etGst.setText(Utils.precision5.format(gst));
        onEdited(etGst, text -> {
            // Every keystroke replaces gst and marks it as changed.
            gst = (float) Utils.ParseDouble(text);
            isGSTUpdated = true;
        });
        afterViews();
        return view;
    }

    /** Redraws the service rows from bookingServices. */
    public void afterViews() {
        if (llServices == null) return;
        // Existing rows are removed first, so calling this again redraws the rows instead of
        // appending to them.
        llServices.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(llServices.getContext());
        for (final BookingService service : bookingServices) {
            if (service == null) continue;
            View row = inflater.inflate(R.layout.row_finish_job_service, llServices, false);
            ((TextView) row.findViewById(R.id.tv_service_name)).setText(service.getService_name());
            EditText etQuantity = row.findViewById(R.id.et_quantity);
            // As with the GST field, the quantity is shown before its watcher is added, so filling
            // the field stores nothing.
            etQuantity.setText(service.getQuantity());
            onEdited(etQuantity, text -> {
                // The new quantity goes onto the shared service object, and its total is worked
                // out again from it. The row is then saved at once, so the finish step reads the
                // changed price.
                service.setQuantity(text);
                service.setTotal(EditServiceActivity.serviceTotal(service));
                service.update();
            });
            LinearLayout llProducts = row.findViewById(R.id.ll_products);
            if (service.getBookingServiceProducts() != null) {
                for (final BookingServiceProducts product : service.getBookingServiceProducts()) {
                    View productRow = inflater.inflate(R.layout.row_finish_job_product, llProducts, false);
                    ((TextView) productRow.findViewById(R.id.tv_product_name)).setText(product.getProduct());
                    EditText etProductQuantity = productRow.findViewById(R.id.et_product_quantity);
                    etProductQuantity.setText(Utils.precision5.format(product.getQuantity()));
                    onEdited(etProductQuantity, text -> {
                        product.setQuantity(Utils.ParseDouble(text));
                        try {
                            // A failed database write is only logged; the new quantity stays on
                            // the product in memory.
                            MainApplication.bookingServiceProductsDao.update(product);
                        } catch (SQLException e) {
                            Log.e(TAG, "product quantity", e);
                        }
                    });
                    llProducts.addView(productRow);
                }
            }
            row.findViewById(R.id.tv_edit).setOnClickListener(v -> {
                // If the host does not implement the callback, the edit link does nothing.
                if (getActivity() instanceof FinishJobCallBack) {
                    ((FinishJobCallBack) getActivity()).openEditServices(service, bookingServices);
                }
            });
            llServices.addView(row);
        }
        setColor(status);
    }

    private static void onEdited(EditText editText, Consumer<String> onChange) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change passes the whole text, trimmed, so a value typed as " 3 " arrives as
                // "3".
                onChange.accept(s.toString().trim());
            }
        });
    }

    public float getGSTValue() {
        return gst;
    }

    public boolean isGSTUpdated() {
        return isGSTUpdated;
    }

    /** Restores the GST kept by the host when this step is rebuilt. */
    public void setDataServicesAndProductsAndGST(float gst, boolean isGSTUpdated) {
        this.gst = gst;
        isGSTSet = true;
        // This setText fires the GST watcher, which sets isGSTUpdated to true. The next line then
        // puts back the host's flag, so these two steps must stay in this order.
        if (etGst != null) etGst.setText(Utils.precision5.format(gst));
        this.isGSTUpdated = isGSTUpdated;
    }

    public void setColor(String status) {
        this.status = status;
        if (llServices == null || status == null) return;
        int color = AllowedBookingStatus.getColorByStatus(status);
        // Each child is taken to be a service row holding tv_edit, since afterViews adds only
        // those rows to llServices.
        for (int i = 0; i < llServices.getChildCount(); i++) {
            ((TextView) llServices.getChildAt(i).findViewById(R.id.tv_edit)).setTextColor(color);
        }
    }
}
