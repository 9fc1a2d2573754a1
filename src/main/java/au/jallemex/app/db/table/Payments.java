/*
 * Maps a payment row with its amounts, approval and pre-authorisation state, and keeps two links:
 * a foreign invoice_id and a plain booking_id number. deletePayments uses the booking link to take
 * the payment's amount off that booking's paid amount before removing the row. After a successful
 * delete, the booking's paid amount no longer includes the payment.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;

/**
 * A payment received on an invoice.
 */
@DatabaseTable(tableName = "payments")
public class Payments implements Serializable {

    @DatabaseField(id = true)
    private int id;

    /**
     * Without foreignAutoRefresh, a loaded payment's invoice holds only its id; the other invoice
     * fields stay empty until refreshed through the invoice DAO.
     */
    @DatabaseField(foreign = true, columnName = "invoice_id")
    private Invoice invoice;

    /**
     * A plain column, not a foreign link; deletePayments reads it to find the booking to adjust.
     */
    @DatabaseField
    private int booking_id;

    /**
     * Only this amount is taken off the booking's paid amount on delete; tip and surcharge are not
     * subtracted.
     */
    @DatabaseField
    private double amount;

    @DatabaseField
    private double tip_amount;

    @DatabaseField
    private double surcharge_amount;

    @DatabaseField
    private String description;

    @DatabaseField
    private boolean is_approved;

    @DatabaseField
    private String payment_type;

    @DatabaseField
    private int pre_auth_status;

    @DatabaseField
    private Date received_date;

    @DatabaseField
    private String reference;

    @DatabaseField
    private boolean is_pre_auth;

    public Payments() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Invoice getInvoice() {
        return invoice;
    }

    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }

    public int getBooking_id() {
        return booking_id;
    }

    public void setBooking_id(int booking_id) {
        this.booking_id = booking_id;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getTip_amount() {
        return tip_amount;
    }

    public void setTip_amount(double tip_amount) {
        this.tip_amount = tip_amount;
    }

    public double getSurcharge_amount() {
        return surcharge_amount;
    }

    public void setSurcharge_amount(double surcharge_amount) {
        this.surcharge_amount = surcharge_amount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getIs_approved() {
        return is_approved;
    }

    public void setIs_approved(boolean is_approved) {
        this.is_approved = is_approved;
    }

    public String getPayment_type() {
        return payment_type;
    }

    public void setPayment_type(String payment_type) {
        this.payment_type = payment_type;
    }

    public int getPre_auth_status() {
        return pre_auth_status;
    }

    public void setPre_auth_status(int pre_auth_status) {
        this.pre_auth_status = pre_auth_status;
    }

    public Date getReceived_date() {
        return received_date;
    }

    public void setReceived_date(Date received_date) {
        this.received_date = received_date;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public boolean isIs_pre_auth() {
        return is_pre_auth;
    }

    public void setIs_pre_auth(boolean is_pre_auth) {
        this.is_pre_auth = is_pre_auth;
    }

    /** Removes the stored payment; its amount no longer counts in its booking's paid amount. */
    public static void deletePayments(int id) {
        try {
            // The payment is read first because its amount and booking id are needed before the
            // row is removed.
            Payments payment = MainApplication.paymentsDao.queryForId(id);
            Booking booking = payment == null ? null : Booking.getByID(payment.getBooking_id());
            // With no such payment, or no stored booking for it, the booking step is skipped and
            // only deleteById runs. deleteById removes nothing when the id is absent.
            if (booking != null) {
                // For example, a booking with 150.0 paid and a 40.0 payment is saved with a paid
                // amount of 110.0.
                booking.setPaid_amount(booking.getPaid_amount() - payment.getAmount());
                booking.updateBooking();
            }
            // Runs after the booking update. An SQLException from any step in the try is only
            // logged, and the caller sees no error.
            MainApplication.paymentsDao.deleteById(id);
        } catch (SQLException e) {
            Log.e("Payments", "deletePayments", e);
        }
    }
}
