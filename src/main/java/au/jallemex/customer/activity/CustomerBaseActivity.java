/*
 * Base activity that customer screens extend: it registers itself as the application's last
 * activity, routes its base context through LocaleManager, and manages how the status bar is
 * coloured. A layout set through setContentView gets its root fitted to the system windows and the
 * primary dark colour applied, and subclasses can then recolour the bar or make it transparent. On
 * every resume it redraws the banner that matches the app-wide connection state. It also re-points
 * the shared date formatters at the default time zone and copies saved attachment paths from the
 * "CUSTOMER_SETTING" preferences into static fields on RequestWrapper and Constants.
 */
package au.jallemex.customer.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.utils.CustomerUtils;
import au.zenin.app.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.TimeZone;

public class CustomerBaseActivity extends AppCompatActivity {
    /**
     * Holds the content frame (android.R.id.content) and is assigned only in setContentView(int),
     * so it is null before that runs.
     */
    protected View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static pointer to the current screen; onResume sets it again, so after returning to this
        // screen it points here once more.
        MainApplication.sLastActivity = this;

        Window window = getWindow();
        // The content is laid out inside the system bars by default; makeStatusBarTransparent
        // turns this off for screens that draw under the status bar.
        WindowCompat.setDecorFitsSystemWindows(window, true);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The window only paints its own status bar colour when translucency is cleared and this
        // flag is set, which the API-34-and-below path of applyStatusBarColor relies on.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The field receives the content frame itself, the same view as contentFrame below.
        rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        ViewGroup contentFrame = (ViewGroup) findViewById(android.R.id.content);
        // Unlike the field, this local is the inflated layout's own root, the first child of the
        // content frame, and is null if nothing was inflated.
        View rootView = contentFrame.getChildAt(0);

        if (rootView != null) {
            // Fitting system windows makes the root pad itself by the system bar insets, so its
            // content does not sit under the status bar.
            rootView.setFitsSystemWindows(true);
        }
        // Applied after inflation because the branch for newer versions adds an overlay view into
        // the content frame, which must already hold the layout.
        applyStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
    }

    /**
     * Subclasses call this after setContentView to replace the default colour; on the overlay path
     * any earlier strip is removed first.
     */
    public void setStatusBarCustomColor(int color) {
        applyStatusBarColor(color);
    }

    /**
     * Above API 34, the colour comes from an overlay view sized to the status bar inset
     * inside the content frame. At API 34 and below, the window's status bar colour is set directly.
     */
    private void applyStatusBarColor(int color) {
        // UPSIDE_DOWN_CAKE is API 34, so this branch runs only on API 35 and above, while 34 and
        // below take the else branch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ViewGroup contentFrame = findViewById(android.R.id.content);
            // The tag lets a later call find and drop the previous overlay, so repeated calls do
            // not stack coloured strips.
            View existingOverlay = contentFrame.findViewWithTag("status_bar_overlay");
            if (existingOverlay != null) {
                contentFrame.removeView(existingOverlay);
            }

            View topOverlay = new View(this);
            topOverlay.setBackgroundColor(color);
            topOverlay.setTag("status_bar_overlay"); // Mark for identification

            // The strip's height is only known when insets are dispatched, so it is sized inside
            // the listener; setting a new listener replaces the one from any earlier call. For
            // example, a top status-bar inset of 63 px gives a full-width strip 63 px tall.
            ViewCompat.setOnApplyWindowInsetsListener(contentFrame, (v, insets) -> {
                Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                int statusBarHeight = statusBars.top;
                // Insets can arrive more than once, so the overlay is detached before new layout
                // params are set and it is added again.
                if (topOverlay.getParent() instanceof ViewGroup) {
                    ((ViewGroup) topOverlay.getParent()).removeView(topOverlay);
                }
                topOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight));
                if (topOverlay.getParent() == null) {
                    // Added after the layout's root, so it draws on top of it.
                    contentFrame.addView(topOverlay);
                }
                // Returned unconsumed so the frame's children still receive the insets.
                return insets;
            });
            // Forces a fresh dispatch so the new listener runs even if insets were already
            // delivered.
            ViewCompat.requestApplyInsets(contentFrame);
        } else {
            getWindow().setStatusBarColor(color);
        }
    }

    /**
     * Lets the layout draw under a transparent status bar with dark icons, leaving only the bottom
     * system-bar area free through padding.
     */
    public void makeStatusBarTransparent() {
        Window window = getWindow();
        applyStatusBarColor(Color.TRANSPARENT);
        // From API 30 decor fitting is switched off through WindowCompat, while older versions get
        // the same layout through the fullscreen and stable visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(window, window.getDecorView());
            windowInsetsController.setAppearanceLightStatusBars(true);
            WindowCompat.setDecorFitsSystemWindows(window, false);
        } else {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
        }
        ViewGroup rootView = findViewById(android.R.id.content);
        View contentView = rootView.getChildAt(0);

        if (contentView != null) {
            // Reverses the fitting set in setContentView, so the root no longer pads for the top
            // inset.
            contentView.setFitsSystemWindows(false);
            ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Only the bottom system-bar inset becomes padding; a 48 px navigation bar gives
                // bottom padding 48, and any earlier left, top or right padding is reset to 0.
                v.setPadding(0, 0, 0, systemBars.bottom);
                return insets;
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup made through this activity's context uses the context that
        // LocaleManager.setLocale returns.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onResume() {
        // super.onResume sits inside the try as well; any failure is reported to Crashlytics and
        // skips the remaining steps.
        try {
            super.onResume();
            MainApplication.sLastActivity = CustomerBaseActivity.this;
            // croutonState is shared across the app, so a banner state set while another screen
            // was showing is redrawn here; any other state leaves the current banner untouched.
            if (MainApplication.croutonState == MainApplication.CroutonState.noBar)
                MsgWrapper.hideCrouton();
            else if (MainApplication.croutonState == MainApplication.CroutonState.orangeBar)
                MsgWrapper.showNoInternetCrouton();
            else if (MainApplication.croutonState == MainApplication.CroutonState.redBar)
                MsgWrapper.showNoNetworkCrouton();
            setDefaultTimeZoneForDateTimeFormat();
            setAttachmentsPath();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Each saved value replaces its static field only when it is non-empty, and the current field
     * value is also the fallback for a missing key, so that field keeps its value. The fields are
     * static, so the values apply to every screen.
     */
    private void setAttachmentsPath() {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences("CUSTOMER_SETTING", 0);
            String fileServerPath = sharedPreferences.getString("attachments_path", RequestWrapper.FILES_SERVER_PATH);
            String imageAttachment = sharedPreferences.getString("image_attachment", Constants.IMAGE_ATTACHMENT);
            String companyImageAttachment = sharedPreferences.getString("company_image_attachment", Constants.COMPANY_IMAGE_ATTACHMENT);
            String audioAttachment = sharedPreferences.getString("audio_attachment", Constants.AUDIO_ATTACHMENT);
            String filesAttachment = sharedPreferences.getString("files_attachment", Constants.FILES_ATTACHMENT);
            String userAttachment = sharedPreferences.getString("user_attachment", Constants.USER_ATTACHMENT);
            String customersPicAttachment = sharedPreferences.getString("customers_pic_attachment", Constants.CUSTOMERS_PIC_ATTACHMENT);
            String customer_property_attachment = sharedPreferences.getString("customer_property_attachment", Constants.CUSTOMER_PROPERTY_ATTACHMENT);

            if (fileServerPath != null && !fileServerPath.equalsIgnoreCase("")) {
                RequestWrapper.FILES_SERVER_PATH = fileServerPath;
            }

            if (imageAttachment != null && !imageAttachment.equalsIgnoreCase("")) {
                Constants.IMAGE_ATTACHMENT = imageAttachment;
            }

            if (companyImageAttachment != null && !companyImageAttachment.equalsIgnoreCase("")) {
                Constants.COMPANY_IMAGE_ATTACHMENT = companyImageAttachment;
            }

            if (audioAttachment != null && !audioAttachment.equalsIgnoreCase("")) {
                Constants.AUDIO_ATTACHMENT = audioAttachment;
            }

            if (filesAttachment != null && !filesAttachment.equalsIgnoreCase("")) {
                Constants.FILES_ATTACHMENT = filesAttachment;
            }

            if (userAttachment != null && !userAttachment.equalsIgnoreCase("")) {
                Constants.USER_ATTACHMENT = userAttachment;
            }

            if (customersPicAttachment != null && !customersPicAttachment.equalsIgnoreCase("")) {
                Constants.CUSTOMERS_PIC_ATTACHMENT = customersPicAttachment;
            }

            if (customer_property_attachment != null && !customer_property_attachment.equalsIgnoreCase("")) {
                Constants.CUSTOMER_PROPERTY_ATTACHMENT = customer_property_attachment;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The formatters are static and shared across screens, so each resume points them at whatever
     * TimeZone.getDefault() returns at that moment. MainApplication.setDateFormat runs first, and
     * if it throws, none of the zones are set.
     */
    private void setDefaultTimeZoneForDateTimeFormat() {
        try {
            MainApplication.setDateFormat();
            CustomerUtils.sdfDateFullMonthYear.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDateDayMonthYear.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfTime12Hours.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfTime24Hours.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDay.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDayMonthYear.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDayMonth.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDateTime12hours.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDateToSend.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDate.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDayDateTime.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDateTimeToSend.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDayDateTimeImage.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfTime12HoursWithoutAMPM.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDateView.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDateImageFormat.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfTimeImageFormat.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDayDate.setTimeZone(TimeZone.getDefault());

            CustomerUtils.sdfDayDate.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfTime12Hr.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfTimeSecToSend.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDateFormat.setTimeZone(TimeZone.getDefault());
            CustomerUtils.sdfDateTime.setTimeZone(TimeZone.getDefault());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

}
