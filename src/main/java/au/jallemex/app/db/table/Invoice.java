/*
 * Maps a booking's invoice row, linked to its booking by booking_id and to its payments through a
 * lazy foreign collection on the payments table. The package-level save points the invoice at the
 * given booking and writes it. It then writes each payment the invoice carries, with the payment's
 * invoice link set, so payments follow their invoice.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The invoice of a booking and its payments.
 */
@DatabaseTable(tableName = "invoice")
public class Invoice implements Serializable {

    @DatabaseField(id = true)
    private int id;

    /**
     * With foreignAutoRefresh, the whole booking is loaded whenever an invoice is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "booking_id")
    private Booking booking;

    @DatabaseField
    private String invoice_number;

    @DatabaseField
    private String invoice_type;

    @DatabaseField
    private int merged_invoice_id;

    /**
     * Lazy: for a stored invoice, the collection queries payments by invoice_id only when
     * iterated.
     */
    @ForeignCollectionField(eager = false)
    private Collection<Payments> payments;

    public Invoice() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public String getInvoice_number() {
        return invoice_number;
    }

    public void setInvoice_number(String invoice_number) {
        this.invoice_number = invoice_number;
    }

    public String getInvoice_type() {
        return invoice_type;
    }

    public void setInvoice_type(String invoice_type) {
        this.invoice_type = invoice_type;
    }

    public int getMerged_invoice_id() {
        return merged_invoice_id;
    }

    public void setMerged_invoice_id(int merged_invoice_id) {
        this.merged_invoice_id = merged_invoice_id;
    }

    public Collection<Payments> getPayments() {
        return payments;
    }

    /**
     * Returns null both when no invoice has this id and when the query fails; a failure is only
     * logged.
     */
    public static Invoice getInvoiceByID(int id) {
        try {
            return MainApplication.invoiceDao.queryForId(id);
        } catch (SQLException e) {
            Log.e("Invoice", "getInvoiceByID", e);
            return null;
        }
    }

    /**
     * Stores a booking's invoice with the payments it carries (from the server).
     */
    static void save(Invoice invoice, Booking booking) throws SQLException {
        // Payments are copied out before the write. The booking is set before createOrUpdate so
        // its id lands in booking_id. A null payment collection stores only the invoice.
        List<Payments> paymentList = invoice.payments == null ? null : new ArrayList<>(invoice.payments);
        invoice.setBooking(booking);
        MainApplication.invoiceDao.createOrUpdate(invoice);
        if (paymentList != null) {
            for (Payments payment : paymentList) {
                // Setting the invoice fills each payment's invoice_id. Payments are matched by
                // their own ids, and a stored payment missing from the list stays in place.
                payment.setInvoice(invoice);
                MainApplication.paymentsDao.createOrUpdate(payment);
            }
        }
    }
}
