/*
 * Fills the shared tab frame with the booking's billing figures and lists the payments on its
 * invoice. draw builds one formatted text from the booking's amounts. It shows the
 * edit-invoice-number action only when an invoice exists, and the collect-payment action only when
 * a positive balance is left. List rows map back to payments by their position. The setters
 * replace the held booking; setInvoiceNum and refreshBookingServices also redraw through
 * refreshBooking, but only once the view exists.
 */
package au.jallemex.app.fragment.bookingdetials;

import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Locale;

import au.jallemex.app.R;
import au.jallemex.app.activity.EditInvNumDialog;
import au.jallemex.app.activity.PaymentDetailsActivity;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.Payments;
import au.jallemex.app.dialog.bookingdetailsdialogs.BookingDetailsFormDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.CollectPaymentBookingDetailsDialog;

/**
 * The Billing tab: invoice number (editable), sub total, discount, tax, total, paid and balance,
 * and the invoice's payments. A payment can be collected while something is owed.
 */
public class BillingFragment extends BookingDetailsTabFragment {

    public static BillingFragment newInstance(int bookingId) {
        return withBooking(new BillingFragment(), bookingId);
    }

    @Override
    protected void draw() {
        Invoice invoice = booking.getInvoices();
        // Balance is the quote minus the amount paid. A quote of 150.00 with 100.00 paid leaves
        // 50.00, which shows the collect action; a fully paid or overpaid booking gives zero or
        // less and hides it.
        double balance = booking.getQoute() - booking.getPaid_amount();
        tv_info.setText(getString(R.string.booking_billing_info,
                invoice != null ? text(invoice.getInvoice_number()) : "",
                money(booking.getSub_total()), money(booking.getTotal_discount()), money(booking.getGst()),
                money(booking.getQoute()), money(booking.getPaid_amount()), money(balance)));
        tv_action.setText(R.string.edit_invoice_number);
        tv_action.setVisibility(invoice != null ? View.VISIBLE : View.GONE);
        tv_action.setOnClickListener(v -> EditInvNumDialog.getInstance(invoice.getInvoice_number()).show(getParentFragmentManager(), "EditInvNum"));
        tv_action2.setText(R.string.collect_payment);
        tv_action2.setVisibility(invoice != null && balance > 0 ? View.VISIBLE : View.GONE);
        tv_action2.setOnClickListener(v -> CollectPaymentBookingDetailsDialog.getInstance(bookingId).show(getParentFragmentManager(), "collect payment"));
        // rows and payments are filled together, so row i describes payments.get(i) until the
        // placeholder row is added.
        ArrayList<String> rows = new ArrayList<>();
        ArrayList<Payments> payments = new ArrayList<>();
        if (invoice != null && invoice.getPayments() != null) {
            payments.addAll(invoice.getPayments());
            for (Payments payment : payments) {
                rows.add(money(payment.getAmount()) + "  " + text(payment.getPayment_type()) + "  "
                        + (payment.getReceived_date() != null ? BookingDetailsFormDialog.DATE_TIME.format(payment.getReceived_date()) : ""));
            }
        }
        // With no invoice or no payments the list still shows a single message row, and no payment
        // stands behind that row.
        if (rows.isEmpty()) {
            rows.add(getString(R.string.invoice_have_no_payments));
        }
        lv_items.setAdapter(new ArrayAdapter<>(requireActivity(), android.R.layout.simple_list_item_1, rows));
        lv_items.setVisibility(View.VISIBLE);
        lv_items.setOnItemClickListener((parent, view, position, id) -> {
            // Guards the placeholder row: with payments empty, tapping row 0 fails the test 0 < 0
            // and opens nothing.
            if (position < payments.size()) {
                startActivity(new Intent(requireActivity(), PaymentDetailsActivity.class).putExtra("payment", payments.get(position)));
            }
        });
    }

    /**
     * Locale.US keeps a dot as the decimal mark on any device, and two places round the value:
     * 1234.5 gives 1234.50.
     */
    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Only replaces the held booking; nothing is redrawn until draw runs again.
     */
    public void setBooking(Booking localBooking) {
        booking = localBooking;
    }

    /**
     * Changes the number on the held booking's invoice in memory, then redraws. With no booking,
     * refreshBooking stores null and draws nothing.
     */
    public void setInvoiceNum(String invoiceNumber) {
        if (booking != null && booking.getInvoices() != null) {
            booking.getInvoices().setInvoice_number(invoiceNumber);
        }
        refreshBooking(booking);
    }

    public void refreshBookingServices(Booking localBooking) {
        refreshBooking(localBooking);
    }
}
