package au.jallemex.app.activity.bookingDetails;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceProducts;

import java.sql.SQLException;

/**
 * Edits one service of a booking: quantity, unit price and whether it is free. Saving stores the
 * service and returns its id under "bookingServiceId". Outside the finish-job flow the booking's
 * totals are regrouped and the booking is marked changed locally; inside it the finish step does
 * that itself.
 */
public class EditServiceActivity extends BaseActivity {

    private BookingService bookingService;
    private boolean isFromTodayProcess;
    private EditText etQuantity, etUnitPrice;
    private CheckBox cbFree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_service);
        bookingService = BookingService.getBookingServiceByID(getIntent().getIntExtra("bookingServiceID", 0));
        isFromTodayProcess = getIntent().getBooleanExtra("isFromTodayProcess", false);
        if (bookingService == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tv_service_name)).setText(bookingService.getService_name());
        etQuantity = findViewById(R.id.et_quantity);
        etUnitPrice = findViewById(R.id.et_unit_price);
        cbFree = findViewById(R.id.cb_free);
        etQuantity.setText(bookingService.getQuantity());
        etUnitPrice.setText(Utils.precision.format(bookingService.getUnit_price()));
        cbFree.setChecked(bookingService.getIs_free());
        findViewById(R.id.ll_back).setOnClickListener(v -> finish());
        findViewById(R.id.tv_save).setOnClickListener(v -> save());
    }

    private void save() {
        Utils.hideMyKeyboard(etQuantity);
        bookingService.setQuantity(etQuantity.getText().toString().trim());
        bookingService.setUnit_price(Utils.ParseDouble(etUnitPrice.getText().toString().trim()));
        bookingService.setIs_free(cbFree.isChecked());
        bookingService.setTotal(serviceTotal(bookingService));
        bookingService.update();
        int bookingId = getIntent().getIntExtra("bookingID", 0);
        if (!isFromTodayProcess) {
            Booking booking = Booking.getByID(bookingId);
            if (booking != null) {
                groupTax(booking, bookingId);
                booking.setSyncStatus(false);
                booking.updateBooking();
            }
        }
        setResult(RESULT_OK, new Intent().putExtra("bookingServiceId", bookingService.getId()).putExtra("bookingID", bookingId));
        finish();
    }

    /** The service's price: unit price times quantity (at least the minimum price when it counts), 0 when free. */
    public static double serviceTotal(BookingService service) {
        if (service.getIs_free()) return 0;
        double total = service.getUnit_price() * Utils.ParseDouble(service.getQuantity());
        return service.getConsider_min_price() == 1 ? Math.max(total, service.getMin_price()) : total;
    }

    /**
     * Recomputes the stored services' and products' totals of the booking and sets the booking's
     * sub total, tax and total from them. Each line is taxed at its own rate, or at the booking's
     * percentage when it has none; with the company's include-tax setting the tax is contained in
     * the prices. The caller stores the booking.
     */
    public static void groupTax(Booking booking, int bookingId) {
        double subTotal = 0, tax = 0;
        boolean includeTax = MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isInclude_tax();
        try {
            for (BookingService service : MainApplication.bookingServiceDao.queryForEq("booking_id", bookingId)) {
                service.setTotal(serviceTotal(service));
                service.update();
                double rate = service.getTax_rate_value() > 0 ? service.getTax_rate_value() : booking.getVat_percentage();
                subTotal += service.getTotal();
                tax += lineTax(service.getTotal(), rate, includeTax);
                if (service.getBookingServiceProducts() == null) continue;
                for (BookingServiceProducts product : service.getBookingServiceProducts()) {
                    product.setSubTotal(product.getSale_price() * product.getQuantity());
                    MainApplication.bookingServiceProductsDao.update(product);
                    double productRate = product.getTax_rate_value() > 0 ? product.getTax_rate_value() : booking.getVat_percentage();
                    subTotal += product.getSubTotal();
                    tax += lineTax(product.getSubTotal(), productRate, includeTax);
                }
            }
        } catch (SQLException e) {
            Log.e("EditServiceActivity", "groupTax", e);
        }
        booking.setSub_total(subTotal);
        booking.setGst(tax);
        booking.setQoute(includeTax ? subTotal : subTotal + tax);
    }

    private static double lineTax(double amount, double rate, boolean includeTax) {
        return includeTax ? amount * rate / (100 + rate) : amount * rate / 100;
    }
}
