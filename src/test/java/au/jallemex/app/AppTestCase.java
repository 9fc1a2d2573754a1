package au.jallemex.app;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.Utils.newBooking.NewBooking;
import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.squareup.picasso.PicassoProvider;

import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/**
 * A test that starts the app as Android does (Robolectric creates MainApplication), against the
 * backend stand-in. The app keeps its database helper and logged-in user in static fields; they
 * are let go after each test, so the next test's app starts with its own database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    /** Android starts the manifest's content providers with the app; Robolectric leaves them to the test. */
    @Before
    public void startProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void releaseApp() {
        OpenHelperManager.releaseHelper();
        MainApplication.loginUser = null;
        // a new process is making no booking yet
        Utils.newBooking = new NewBooking();
        // the app sets the process's default zone to the user's; a new process starts in the device's
        TimeZone.setDefault(null);
        // each app start subscribes its own network and internet observers; a new process has none
        Schedulers.shutdown();
        Schedulers.start();
    }
}
