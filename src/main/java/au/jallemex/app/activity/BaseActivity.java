package au.jallemex.app.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.app.MainApplication;

/**
 * Base for the contractor screens. It records itself as the last activity (dialogs and
 * snackbars are built on MainApplication.sLastActivity), applies the saved locale, re-shows the
 * connectivity bar on resume and colours the status bar.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * The content frame, used by subclasses as a snackbar anchor.
     */
    protected View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.sLastActivity = this;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        rootView = findViewById(android.R.id.content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.sLastActivity = this;
        if (MainApplication.croutonState == MainApplication.CroutonState.noBar)
            MsgWrapper.hideCrouton();
        else if (MainApplication.croutonState == MainApplication.CroutonState.orangeBar)
            MsgWrapper.showNoInternetCrouton();
        else if (MainApplication.croutonState == MainApplication.CroutonState.redBar)
            MsgWrapper.showNoNetworkCrouton();
    }

    public void setStatusBarCustomColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    /**
     * Lets the layout extend under a transparent status bar with dark icons, padding only the
     * bottom so content stays clear of the navigation bar.
     */
    public void makeStatusBarTransparent() {
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        WindowCompat.setDecorFitsSystemWindows(window, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
        }
        View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if (contentView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(0, 0, 0, systemBars.bottom);
                return insets;
            });
        }
    }
}
