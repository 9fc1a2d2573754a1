/*
 * Robolectric tests of an invoice's payments, covering the list, a payment's details, e-mailing a
 * receipt and deleting an unapproved payment, run against the test backend opened through
 * JobTestCase. openBookingWithCardPayment adds a second, unapproved card payment (1061) to booking
 * 106 in the server store before opening the booking, so the app downloads both payments.
 * openPayment then builds the payments list for invoice 1060 and taps a row to reach its details
 * screen. latestMessage reads the showing dialog, so the tests can wait on server error text.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.TestLogin;
import au.jallemex.app.activity.bookingDetails.JobTestCase;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.fragment.bookingdetials.BillingFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.Locale;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PaymentDetailsTest extends JobTestCase {

    /** Taps a payment in the invoice's payments list; returns the payment's screen. */
    private static PaymentDetailsActivity openPayment(int position) {
        // The list screen is built directly for invoice 1060. In these tests row 0 is the cash
        // payment and row 1 the added card payment.
        AllPaymentsActivity list = Robolectric.buildActivity(AllPaymentsActivity.class,
                new Intent().putExtra("invoiceID", 1060)).setup().get();
        ListView payments = list.findViewById(R.id.lv_payments);
        // A click with a null view still reaches the item listener, and next returns the details
        // screen that the listener starts.
        payments.performItemClick(null, position, position);
        return (PaymentDetailsActivity) TestLogin.next(list);
    }

    /** JX-0106 also holds a card payment (1061) the office has not approved yet. */
    private static BookingDetailesActivityNew openBookingWithCardPayment() {
        JsonObject booking = store().booking(106);
        booking.getAsJsonObject("invoices").getAsJsonArray("payments").add(JsonParser.parseString(
                "{\"id\":1061,\"booking_id\":106,\"amount\":20.0,\"payment_type\":\"Credit card\",\"description\":\"Card on file\","
                        + "\"received_date\":\"2025-01-03 12:30:00\",\"reference\":\"R-1\",\"is_approved\":false}"));
        // The paid amount grows by the new payment's 20, from 176 to 196, which keeps the stored
        // booking consistent with its payments.
        booking.addProperty("paid_amount", 196.0);
        // The booking is opened only after the store changes, so the app's local data includes
        // payment 1061.
        return openBooking(106);
    }

    @Test
    public void serverRefusalsShowItsMessage() throws Exception {
        openBookingWithCardPayment();
        PaymentDetailsActivity paid = openPayment(0);
        paid.findViewById(R.id.activity_payment_details_tvEmailReceipt).performClick();
        // The receipt action offers a choice, and item 0 leads to the e-mail screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestLogin.waitFor(() -> shadowOf(paid).peekNextStartedActivity() != null);
        SendEmailActivity email = (SendEmailActivity) TestLogin.next(paid);
        ((EditText) email.findViewById(R.id.et_to)).setText("");
        // With the address cleared, the send still goes to the server, which refuses it; the
        // screen shows that message and stays open.
        email.findViewById(R.id.tv_send).performClick();
        TestLogin.waitFor(() -> "The email address is required".equals(latestMessage()));
        assertFalse(email.isFinishing());

        PaymentDetailsActivity unapproved = openPayment(1);
        // Removing index 1 from the server's list means the server no longer knows payment 1061
        // when the app acts on it.
        store().booking(106).getAsJsonObject("invoices").getAsJsonArray("payments").remove(1);
        unapproved.findViewById(R.id.activity_payment_details_tvEmailReceipt).performClick();
        // On an unapproved payment the receipt action asks for a confirmation, and the positive
        // button confirms the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refusal names the id, and both the local payment and the screen are kept.
        TestLogin.waitFor(() -> latestMessage() != null && latestMessage().contains("1061"));
        assertNotNull(MainApplication.paymentsDao.queryForId(1061));
        assertFalse(unapproved.isFinishing());
    }

    /** The message of the app's dialog on screen, if any. */
    private static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown but has since closed counts as no message, so a stale dialog
        // from an earlier step cannot satisfy a wait.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void viewsEmailsAndDeletesPayments() throws Exception {
        BookingDetailesActivityNew screen = openBookingWithCardPayment();

        PaymentDetailsActivity paid = openPayment(0);
        // The cash payment's amount is shown ending in "176.00".
        assertTrue(((TextView) paid.findViewById(R.id.actionbar_payment_details_tvAmount)).getText().toString().endsWith("176.00"));
        assertEquals("Cash", ((TextView) paid.findViewById(R.id.activity_payment_details_tvPaymentType)).getText().toString());
        paid.findViewById(R.id.activity_payment_details_tvEmailReceipt).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestLogin.waitFor(() -> shadowOf(paid).peekNextStartedActivity() != null);
        SendEmailActivity email = (SendEmailActivity) TestLogin.next(paid);
        // Sending with the prefilled address succeeds: the screen finishes, and the backend's last
        // recorded "send-email" request carries the customer's address and the invoice id.
        email.findViewById(R.id.tv_send).performClick();
        TestLogin.waitFor(email::isFinishing);
        JsonObject sent = store().recorded("send-email").get(store().recorded("send-email").size() - 1);
        assertEquals("customer@jallemex.test", sent.get("to").getAsString());
        assertEquals("1060", sent.get("id").getAsString());

        PaymentDetailsActivity unapproved = openPayment(1);
        unapproved.findViewById(R.id.activity_payment_details_tvEmailReceipt).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the confirmed deletion, the server keeps one payment with 176 paid, and the local
        // database drops payment 1061 and also shows 176 paid.
        TestLogin.waitFor(unapproved::isFinishing);
        JsonArray payments = store().booking(106).getAsJsonObject("invoices").getAsJsonArray("payments");
        assertEquals(1, payments.size());
        assertEquals(176.0, store().booking(106).get("paid_amount").getAsDouble(), 0.001);
        assertNull(MainApplication.paymentsDao.queryForId(1061));
        assertEquals(176.0, Booking.getByID(106).getPaid_amount(), 0.001);
        // The billing tab is the adapter's last page; refreshBookingDetails reloads the booking so
        // the tab shows the new balance.
        int billingTab = screen.tabPagerFragmentAdapterBookingDetials.getCount() - 1;
        screen.viewPager.setCurrentItem(billingTab);
        screen.refreshBookingDetails();
        BillingFragment billing = (BillingFragment) screen.tabPagerFragmentAdapterBookingDetials.getItem(billingTab);
        TestLogin.waitFor(() -> billing.getView() != null);
        // The expected balance is the quote minus 176 with two decimals in US format; for example,
        // a quote of 200 gives "24.00".
        String balance = String.format(Locale.US, "%.2f", Booking.getByID(106).getQoute() - 176.0);
        assertTrue(((TextView) billing.requireView().findViewById(R.id.tv_info)).getText().toString().contains(balance));
    }
}
