package au.jallemex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import au.jallemex.app.app.MainApplication;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app the way Android does, from the launcher, against the backend stand-in (started by
 * AppTestCase): the customer's log-in first, then "log in as a worker" and the seeded contractor's
 * log-in. For each screen it reaches it prints the
 * visible texts and writes a picture to target/screens/. Not a test: surefire's default names leave
 * it out; run it with {@code mvn -B -o test -Dtest=AppRunner}.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner extends AppTestCase {

    @Test
    public void run() throws IOException {
        MainApplication.isConnected = true;
        Activity first = TestLogin.launchApp();
        show(1, first);
        first.findViewById(R.id.tv_login_as_worker).performClick();
        Activity login = TestLogin.next(first);
        ((EditText) login.findViewById(R.id.ed_username)).setText(TestLogin.CONTRACTOR);
        ((EditText) login.findViewById(R.id.ed_password)).setText(TestLogin.PASSWORD);
        show(2, login);
        login.findViewById(R.id.btn_login).performClick();
        Activity hello = TestLogin.afterLogIn(login);
        show(3, hello);
        TestLogin.waitFor(() -> shadowOf(hello).peekNextStartedActivity() != null);
        show(4, TestLogin.next(hello));
    }

    private static void show(int step, Activity screen) throws IOException {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        System.out.println("== " + step + " " + screen.getClass().getSimpleName());
        printTexts(root);
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screens/" + step + "-" + screen.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : text.getHint();
            if (shown == text.getText() && text.getTransformationMethod() != null) {
                shown = text.getTransformationMethod().getTransformation(shown, view); // e.g. a password's dots
            }
            if (shown != null && shown.toString().trim().length() > 0) {
                System.out.println("   " + (view instanceof EditText ? "[" + shown + "]" : shown));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
