package au.jallemex.app.activity;

import android.os.Bundle;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.Payments;

/**
 * One invoice (extra invoiceID): its number, the booking's total, what has been paid on it and the
 * balance left.
 */
public class InvoicesDetailesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoices_detailes);
        Invoice invoice = Invoice.getInvoiceByID(getIntent().getIntExtra("invoiceID", 0));
        if (invoice == null || invoice.getBooking() == null) {
            finish();
            return;
        }
        double total = invoice.getBooking().getQoute();
        double paid = 0;
        if (invoice.getPayments() != null) {
            for (Payments payment : invoice.getPayments()) paid += payment.getAmount();
        }
        ((TextView) findViewById(R.id.tv_invoice_num)).setText(invoice.getInvoice_number());
        ((TextView) findViewById(R.id.tv_total)).setText(Utils.setCurrency() + Utils.precision.format(total));
        ((TextView) findViewById(R.id.tv_paid)).setText(Utils.setCurrency() + Utils.precision.format(paid));
        ((TextView) findViewById(R.id.tv_balance)).setText(Utils.setCurrency() + Utils.precision.format(total - paid));
        findViewById(R.id.ll_back).setOnClickListener(v -> finish());
    }
}
