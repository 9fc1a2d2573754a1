/*
 * Shows an email the server prepared for a document in editable fields, filled from the launching
 * Intent's extras, and posts the edited email as a form. onCreate fills the fields and wires the
 * back and send buttons. send builds the form on the UI thread, runs the request on a new thread,
 * and handles the outcome back on the UI thread. The type, document id and attachment path are
 * taken from the Intent, not from the fields, so only the addresses, subject and body can change.
 */
package au.jallemex.app.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;

import okhttp3.FormBody;

/**
 * The email the server prepared for a document (extras type, invoiceID, to, toName, cc, subject,
 * body, path and fullPath of the attachment): the worker may change the addresses and text, then
 * sends it.
 */
public class SendEmailActivity extends BaseActivity {

    /**
     * The editable fields; whatever they hold when send is tapped is what gets posted.
     */
    private EditText etTo, etCc, etSubject, etBody;
    private TextView tvSend;
    private ProgressBar pbSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_email);
        etTo = findViewById(R.id.et_to);
        etCc = findViewById(R.id.et_cc);
        etSubject = findViewById(R.id.et_subject);
        etBody = findViewById(R.id.et_body);
        tvSend = findViewById(R.id.tv_send);
        pbSend = findViewById(R.id.pb_send);
        // A missing extra gives null, which TextView shows as an empty field.
        etTo.setText(getIntent().getStringExtra("to"));
        etCc.setText(getIntent().getStringExtra("cc"));
        etSubject.setText(getIntent().getStringExtra("subject"));
        etBody.setText(getIntent().getStringExtra("body"));
        ((TextView) findViewById(R.id.tv_to_name)).setText(getIntent().getStringExtra("toName"));
        ((TextView) findViewById(R.id.tv_attachment)).setText(getIntent().getStringExtra("path"));
        findViewById(R.id.ll_back).setOnClickListener(v -> finish());
        tvSend.setOnClickListener(v -> send());
    }

    private void send() {
        // The connection is checked before any UI change, so when offline the keyboard and the
        // send button stay as they are.
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        Utils.hideMyKeyboard(etBody);
        // The form is read from the fields here on the UI thread, and the background thread only
        // sends it. The "" + prefix turns a missing type or path extra into the text "null", and a
        // missing id falls back to 0. Addresses are trimmed, but the subject and body go as typed.
        FormBody.Builder builder = new FormBody.Builder()
                .add("type", "" + getIntent().getStringExtra("type"))
                .add("id", "" + getIntent().getIntExtra("invoiceID", 0))
                .add("to", etTo.getText().toString().trim())
                .add("cc", etCc.getText().toString().trim())
                .add("subject", etSubject.getText().toString())
                .add("body", etBody.getText().toString())
                .add("attachment", "" + getIntent().getStringExtra("path"));
        // Progress is shown before the thread starts and is dismissed in the UI callback on every
        // outcome.
        MsgWrapper.showRingProgress(pbSend, tvSend);
        new Thread(() -> {
            MsgTypeResponse response = RequestWrapper.sendEmail(builder);
            // Views may only be touched on the UI thread, so the response is handled there.
            runOnUiThread(() -> {
                MsgWrapper.dismissRingProgress(pbSend, tvSend);
                // A null response counts as a server error. Only a success closes the screen, so
                // after an error the edits stay for another try.
                if (response == null) {
                    MsgWrapper.MsgWrongFromServer();
                } else if (response.getType() == Utils.MessageType.success) {
                    MsgWrapper.MsgshowSuccessDialog(response.getMsg());
                    finish();
                } else {
                    MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), response.getMsg());
                }
            });
        }).start();
    }
}
