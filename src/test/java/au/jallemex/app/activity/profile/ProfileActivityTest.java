package au.jallemex.app.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.R;
import au.jallemex.app.TestBackend;
import au.jallemex.app.TestLogin;
import au.jallemex.app.activity.CalendarActivityTest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ProfileActivityTest extends AppTestCase {

    static JsonObject contractor() {
        return TestBackend.start().store().users().get(0);
    }

    /** Opens the profile from the dashboard's bottom bar and waits for its working hours and services. */
    static RecyclerView profileRows(Activity[] profile) {
        profile[0] = CalendarActivityTest.fromBottomBar(R.id.bottom_nav_profile);
        assertTrue(profile[0] instanceof ProfileActivity);
        TestLogin.waitFor(() -> profile[0].findViewById(R.id.fragment_working_hour_contractor_services_rv) != null);
        RecyclerView rows = profile[0].findViewById(R.id.fragment_working_hour_contractor_services_rv);
        TestLogin.waitFor(() -> row(rows, "Window cleaning") != null);
        return rows;
    }

    /** The row that shows the text, scrolled into view; null when there is none. */
    static View row(RecyclerView rows, String text) {
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(i);
            if (holder != null && find(holder.itemView, text) != null) {
                return holder.itemView;
            }
        }
        return null;
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static JsonObject day(String name) {
        for (var day : contractor().getAsJsonArray("working_hours")) {
            if (name.equals(day.getAsJsonObject().get("day").getAsString())) {
                return day.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void addsAndEditsAWorkingDay() {
        Activity[] profile = new Activity[1];
        RecyclerView rows = profileRows(profile);
        try {
            row(rows, "Working hours").findViewById(R.id.row_recyclerview_services_tab_top_llAddWorkingHour).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog add = ShadowDialog.getLatestDialog();
            add.findViewById(R.id.tv_save).performClick();
            assertEquals(View.VISIBLE, add.findViewById(R.id.dayEmpty).getVisibility());

            ((Spinner) add.findViewById(R.id.sprWeekDays)).setSelection(0);
            shadowOf(Looper.getMainLooper()).idle();
            add.findViewById(R.id.tv_save).performClick();
            TestLogin.waitFor(() -> day("Sunday") != null && row(rows, "Sunday") != null);

            row(rows, "Sunday").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog edit = ShadowDialog.getLatestDialog();
            edit.findViewById(R.id.tv_add_working_hours).performClick();
            edit.findViewById(R.id.tv_save).performClick();
            TestLogin.waitFor(() -> day("Sunday").getAsJsonArray("working_hours").size() == 2);
        } finally {
            contractor().getAsJsonArray("working_hours").remove(day("Sunday"));
        }
    }

    private static void press(RecyclerView rows, String service) {
        SwitchCompat toggle = row(rows, service).findViewById(R.id.switch1);
        toggle.setPressed(true);
        toggle.performClick();
    }

    @Test
    public void turnsAServiceOffAndOn() {
        Activity[] profile = new Activity[1];
        RecyclerView rows = profileRows(profile);
        JsonArray offered = contractor().getAsJsonArray("services");
        JsonPrimitive windows = new JsonPrimitive(1);
        press(rows, "Window cleaning");
        TestLogin.waitFor(() -> !offered.contains(windows));
        TestLogin.waitFor(() -> !((SwitchCompat) row(rows, "Window cleaning").findViewById(R.id.switch1)).isChecked());
        press(rows, "Window cleaning");
        TestLogin.waitFor(() -> offered.contains(windows));

        // The company has withdrawn a service since the list was loaded: the server refuses.
        JsonArray services = TestBackend.start().store().table("services");
        JsonArray seeded = services.deepCopy();
        services.remove(1);
        try {
            press(rows, "Gutter cleaning");
            TestLogin.waitFor(() -> "Service 2 not found".equals(snackbar(profile[0])));
            assertTrue(((SwitchCompat) row(rows, "Gutter cleaning").findViewById(R.id.switch1)).isChecked());
        } finally {
            services.remove(0);
            services.remove(0);
            services.addAll(seeded);
        }
    }
}
