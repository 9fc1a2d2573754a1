/*
 * Lists the payments of one invoice, looked up by the id in the intent, as rows of formatted
 * amount and payment type. A local copy of the payments backs the adapter. Each row's position
 * equals its index in that copy, which the click handler relies on to open the matching payment.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.Payments;

import java.util.ArrayList;

/**
 * The payments of one invoice (extra invoiceID); a tap opens the payment. A payment deleted from
 * its screen is taken off the list through removeItem.
 */
public class AllPaymentsActivity extends BaseActivity {

    private final ArrayList<Payments> payments = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_payments);
        Invoice invoice = Invoice.getInvoiceByID(getIntent().getIntExtra("invoiceID", 0));
        // A missing invoice or a null payment list leaves the list empty instead of failing.
        if (invoice != null && invoice.getPayments() != null) payments.addAll(invoice.getPayments());
        ListView lvPayments = findViewById(R.id.lv_payments);
        adapter = new ArrayAdapter<>(this, R.layout.simple_selectable_list_item, new ArrayList<>());
        lvPayments.setAdapter(adapter);
        lvPayments.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, PaymentDetailsActivity.class).putExtra("payment", payments.get(position))));
        findViewById(R.id.ll_back).setOnClickListener(v -> finish());
        showPayments();
    }

    private void showPayments() {
        // Rebuilds every row from the payments list, so row positions stay aligned with list
        // indices after a removal.
        adapter.clear();
        for (Payments payment : payments) {
            adapter.add(Utils.setCurrency() + Utils.precision.format(payment.getAmount()) + "  " + payment.getPayment_type());
        }
    }

    public void removeItem(Payments payment) {
        for (int i = 0; i < payments.size(); i++) {
            // Matches by id rather than by object, so a payment handed back from another screen
            // still finds its row. Only the first match is removed.
            if (payments.get(i).getId() == payment.getId()) {
                payments.remove(i);
                break;
            }
        }
        showPayments();
    }
}
