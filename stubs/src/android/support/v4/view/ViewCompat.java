// Stand-in for the old support library's ViewCompat (it does not link beside androidx here): the two
// calls that android-iconify's IconTextView makes, answered by the platform's own View methods.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static boolean isAttachedToWindow(View view) {
        return view.isAttachedToWindow();
    }

    public static void postOnAnimation(View view, Runnable action) {
        view.postOnAnimation(action);
    }
}
