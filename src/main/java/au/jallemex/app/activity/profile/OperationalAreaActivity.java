package au.jallemex.app.activity.profile;

import android.content.Intent;
import android.os.Bundle;

import au.jallemex.app.activity.BaseActivity;

/**
 * The contractor's operational areas. They are drawn and kept on the server's map areas page, so
 * this opens ServiceAreaActivity on that page (no "url" extra) in its place.
 */
public class OperationalAreaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, ServiceAreaActivity.class));
        finish();
    }
}
