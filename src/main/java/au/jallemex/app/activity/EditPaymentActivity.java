package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.EditPaymentResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Payments;

import java.sql.SQLException;

import okhttp3.FormBody;

/**
 * Edits an unapproved payment (extras invoiceID, paymentID): amount, reference and description.
 * After the server accepts it the stored payment is updated and returned under "payment".
 */
public class EditPaymentActivity extends BaseActivity {

    private Payments payment;
    private EditText etAmount, etReference, etDescription;
    private TextView tvSave;
    private ProgressBar pbSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_payment);
        try {
            payment = MainApplication.paymentsDao.queryForId(getIntent().getIntExtra("paymentID", 0));
        } catch (SQLException e) {
            Log.e("EditPaymentActivity", "payment", e);
        }
        if (payment == null) {
            finish();
            return;
        }
        etAmount = findViewById(R.id.et_amount);
        etReference = findViewById(R.id.et_reference);
        etDescription = findViewById(R.id.et_description);
        tvSave = findViewById(R.id.tv_save);
        pbSave = findViewById(R.id.pb_save);
        etAmount.setText(Utils.precision.format(payment.getAmount()));
        etReference.setText(payment.getReference());
        etDescription.setText(payment.getDescription());
        findViewById(R.id.ll_back).setOnClickListener(v -> finish());
        tvSave.setOnClickListener(v -> save());
    }

    private void save() {
        Utils.hideMyKeyboard(etAmount);
        final double amount = Utils.ParseDouble(etAmount.getText().toString().trim());
        final String reference = etReference.getText().toString().trim();
        final String description = etDescription.getText().toString().trim();
        FormBody.Builder builder = new FormBody.Builder()
                .add("booking_id", "" + payment.getBooking_id())
                .add("invoice_id", "" + getIntent().getIntExtra("invoiceID", 0))
                .add("payment_id", "" + payment.getId())
                .add("amount", "" + amount)
                .add("reference", reference)
                .add("description", description);
        MsgWrapper.showRingProgress(pbSave, tvSave);
        new Thread(() -> {
            EditPaymentResponse response = RequestWrapper.editPayments(builder);
            runOnUiThread(() -> {
                MsgWrapper.dismissRingProgress(pbSave, tvSave);
                if (response == null || response.getType() == null) {
                    MsgWrapper.MsgWrongFromServer();
                } else if (response.getType() == Utils.MessageType.success) {
                    payment.setAmount(amount);
                    payment.setReference(reference);
                    payment.setDescription(description);
                    try {
                        MainApplication.paymentsDao.update(payment);
                    } catch (SQLException e) {
                        Log.e("EditPaymentActivity", "update", e);
                    }
                    setResult(RESULT_OK, new Intent().putExtra("payment", payment));
                    finish();
                } else {
                    MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), response.getMsg());
                }
            });
        }).start();
    }
}
