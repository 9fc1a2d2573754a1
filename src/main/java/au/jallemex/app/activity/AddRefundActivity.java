/*
 * Collects an amount and a description and sends them as a refund request together with the
 * booking and invoice ids from the intent. The request runs on a background thread, and the
 * outcome is reported on the UI thread. On success the screen returns RESULT_OK and closes; any
 * other outcome keeps it open with a message.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.EditPaymentResponse;

import okhttp3.FormBody;

/**
 * Refunds part of what was paid on a booking's invoice (extras bookingID, invoiceID). The server's
 * message comes back under "message".
 */
public class AddRefundActivity extends BaseActivity {

    private EditText etAmount, etDescription;
    private TextView tvSave;
    private ProgressBar pbSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_refund);
        etAmount = findViewById(R.id.et_amount);
        etDescription = findViewById(R.id.et_description);
        tvSave = findViewById(R.id.tv_save);
        pbSave = findViewById(R.id.pb_save);
        findViewById(R.id.ll_back).setOnClickListener(v -> finish());
        tvSave.setOnClickListener(v -> save());
    }

    private void save() {
        Utils.hideMyKeyboard(etAmount);
        // Both ids default to 0 when their extras are missing. The amount is parsed by
        // Utils.ParseDouble and sent as text, and the description is sent as typed after trimming.
        FormBody.Builder builder = new FormBody.Builder()
                .add("booking_id", "" + getIntent().getIntExtra("bookingID", 0))
                .add("invoice_id", "" + getIntent().getIntExtra("invoiceID", 0))
                .add("amount", "" + Utils.ParseDouble(etAmount.getText().toString().trim()))
                .add("description", etDescription.getText().toString().trim());
        MsgWrapper.showRingProgress(pbSave, tvSave);
        // The request runs off the main thread, and every view update goes back through
        // runOnUiThread, because views may only be touched on the UI thread.
        new Thread(() -> {
            EditPaymentResponse response = RequestWrapper.addRefund(builder);
            runOnUiThread(() -> {
                MsgWrapper.dismissRingProgress(pbSave, tvSave);
                // A null response, or one without a type, is reported as a server failure. A typed
                // response that is not success shows the server's own message in an error dialog.
                if (response == null || response.getType() == null) {
                    MsgWrapper.MsgWrongFromServer();
                } else if (response.getType() == Utils.MessageType.success) {
                    setResult(RESULT_OK, new Intent().putExtra("message", response.getMsg()));
                    finish();
                } else {
                    MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), response.getMsg());
                }
            });
        }).start();
    }
}
