package au.jallemex.office.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import au.jallemex.app.activity.BaseActivity;
import au.zenin.app.R;

/**
 * An in-app call from the admin to extra "phoneNumber" ("callee_name" shown). Calls through
 * Twilio cannot be placed in this build (its voice library is a stand-in), so the screen says so
 * and offers the phone's own dialer instead.
 */
public class TwilioCallsFromAdminActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String phoneNumber = getIntent().getStringExtra("phoneNumber");
        String calleeName = getIntent().getStringExtra("callee_name");
        new AlertDialog.Builder(this)
                .setTitle(calleeName != null ? calleeName : phoneNumber)
                .setMessage(R.string.twilio_call_unavailable)
                .setPositiveButton(R.string.regular_call, (dialog, which) ->
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber))))
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
