package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import au.jallemex.customer.activity.LoginActivity;

/**
 * The launcher. It hands over to the app's home screen by the app's one rule: this package opens
 * the customer log-in (which itself hands a logged-in contractor and "log in as worker" to the
 * contractor's log-in); the other brand's package opens the contractor's log-in.
 */
public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getPackageName().trim().equals("au.octopuspro.app")) {
            startActivity(new Intent(this, MainActivityNew.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        finish();
    }
}
