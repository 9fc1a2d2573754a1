package au.jallemex.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;

import au.jallemex.app.activity.SplashScreenActivity;
import au.jallemex.app.app.MainApplication;

import androidx.test.platform.app.InstrumentationRegistry;

import io.reactivex.schedulers.Schedulers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Drives the app from its launcher the way a person does: types the seeded contractor's log-in on
 * the log-in screen and waits for the screens that follow.
 */
public final class TestLogin {
    public static final String CONTRACTOR = "worker@jallemex.test";
    public static final String PASSWORD = "worker123";

    /** Launches the launcher activity and returns the activity it opened next (the customer's log-in). */
    public static Activity launchApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return next(splash.get());
    }

    /**
     * Launches the app and goes on to the contractor's log-in: "log in as a worker" on the
     * customer's log-in, which itself hands a logged-in contractor on. Returns that screen.
     */
    public static Activity launch() {
        Activity first = launchApp();
        if (!first.isFinishing()) {
            first.findViewById(R.id.tv_login_as_worker).performClick();
        }
        return next(first);
    }

    /** Starts the activity that the given one started, as Android would. */
    public static Activity next(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
            return Robolectric.buildActivity(type, started).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The system takes the screen down and builds it again from its saved state, as after a
     * rotation or a process restore: the state goes through a parcel, the old screen is destroyed
     * and a new one is made from its intent with the state.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T restored(T screen) {
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(screen);
        system.callActivityOnStop(screen);
        Bundle state = new Bundle();
        system.callActivityOnSaveInstanceState(screen, state);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        Bundle read = parcel.readBundle(screen.getClassLoader());
        parcel.recycle();
        system.callActivityOnDestroy(screen);
        return (T) Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(read).get();
    }

    /** Types a log-in on the log-in screen and presses the button. */
    public static void typeLogin(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.ed_username)).setText(user);
        ((EditText) login.findViewById(R.id.ed_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Runs the main looper until the condition holds (background calls post back to it). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Logs in as the seeded contractor through the log-in screen; returns the screen that follows it.
     * The seeded contractor's time zone (Australia/Sydney) differs from the device's (UTC in the tests), so the
     * log-in screen asks whether to switch the account to the device's zone; the answer is "No",
     * which keeps the account's zone and goes on (as on a phone whose zone matches).
     */
    public static Activity contractor() {
        MainApplication.isConnected = true;
        Activity login = launch();
        typeLogin(login, CONTRACTOR, PASSWORD);
        return afterLogIn(login);
    }

    /** Waits for the log-in screen to go on after the server accepted a log-in; returns the next screen. */
    public static Activity afterLogIn(Activity login) {
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || zoneQuestion() != null);
        View no = zoneQuestion();
        if (no != null) {
            no.performClick();
        }
        return next(login);
    }

    /** The "No" button of the log-in screen's time zone question, when it is showing. */
    public static View zoneQuestion() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                ? dialog.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo) : null;
    }

    /**
     * Takes the app offline for the rest of the test: its network and internet observers stop (as
     * when the device loses its link) and the flag they keep is cleared.
     */
    public static void offline() {
        Schedulers.shutdown();
        MainApplication.isConnected = false;
    }
}
