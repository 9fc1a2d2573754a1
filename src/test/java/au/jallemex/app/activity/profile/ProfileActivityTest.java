/*
 * Drives the contractor's profile screen under Robolectric against the test backend, checking that
 * edits to working hours, offered services, social links and contact details reach the backend's
 * stored user record. It also checks that refused edits leave that record as it was: a server
 * error, no connection, or input the screen rejects. Each test opens the profile through
 * profileRows, finds list rows by their visible text with row and find, and reads the backend
 * record through contractor() and day(). The backend store is shared by every test, so a test that
 * changes it restores it in a finally block. On-screen work is flushed by idling the main looper,
 * and replies that arrive later are awaited with TestLogin.waitFor.
 */
package au.jallemex.app.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.R;
import au.jallemex.app.TestBackend;
import au.jallemex.app.TestLogin;
import au.jallemex.app.activity.CalendarActivityTest;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ProfileActivityTest extends AppTestCase {

    static JsonObject contractor() {
        // Returns the first user in the backend's store, which these tests treat as the logged-in
        // contractor. The tests read it after the app's calls and edit it to clean up, so they
        // rely on getting the stored object itself.
        return TestBackend.start().store().users().get(0);
    }

    /** Opens the profile from the dashboard's bottom bar and waits for its working hours and services. */
    static RecyclerView profileRows(Activity[] profile) {
        // The one-element array is an out-parameter: the caller gets the opened Activity through
        // it as well as the returned list.
        profile[0] = CalendarActivityTest.fromBottomBar(R.id.bottom_nav_profile);
        assertTrue(profile[0] instanceof ProfileActivity);
        // Waits for the list view before looking inside it, because the fragment that holds it
        // attaches after the activity starts. A "Window cleaning" row is then the sign that the
        // services have loaded.
        TestLogin.waitFor(() -> profile[0].findViewById(R.id.fragment_working_hour_contractor_services_rv) != null);
        RecyclerView rows = profile[0].findViewById(R.id.fragment_working_hour_contractor_services_rv);
        TestLogin.waitFor(() -> row(rows, "Window cleaning") != null);
        return rows;
    }

    /** The row that shows the text, scrolled into view; null when there is none. */
    static View row(RecyclerView rows, String text) {
        // Scrolls to each adapter position in turn, because RecyclerView only binds holders for
        // positions that are laid out, and findViewHolderForAdapterPosition gives null for any
        // other. Idling the main looper lets the scroll and layout run first. The result is the
        // first row whose subtree holds the exact text.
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
        // Depth-first search that tests the view itself before its children. A match must equal
        // the whole text, so "Monday" does not match "Monday 2".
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
        // Looks in the window's decor view for the Material snackbar's text view, so null means no
        // snackbar is attached at the moment.
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static JsonObject day(String name) {
        // The working_hours entry whose "day" equals the name, or null when that weekday has none;
        // the add test waits on this becoming non-null.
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
        // the server's hours in the account's zone, whatever the device's (the tests run in UTC)
        assertEquals("08:00 am - 05:00 pm", ((TextView) row(rows, "Monday").findViewById(R.id.tv_hours)).getText().toString().trim());
        try {
            // The add link sits in the "Working hours" header row. Idling lets the dialog show, so
            // getLatestDialog returns it.
            row(rows, "Working hours").findViewById(R.id.row_recyclerview_services_tab_top_llAddWorkingHour).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog add = ShadowDialog.getLatestDialog();
            // Saving before a day is chosen must be refused on the screen, which shows the
            // dayEmpty error instead of sending anything.
            add.findViewById(R.id.tv_save).performClick();
            assertEquals(View.VISIBLE, add.findViewById(R.id.dayEmpty).getVisibility());

            ((Spinner) add.findViewById(R.id.sprWeekDays)).setSelection(0);
            shadowOf(Looper.getMainLooper()).idle();
            // Position 0 of the weekday spinner is the day the wait below expects to appear,
            // Sunday.
            add.findViewById(R.id.tv_save).performClick();
            // Waits for both the server's record and the list row, so the click below finds a
            // bound Sunday row.
            TestLogin.waitFor(() -> day("Sunday") != null && row(rows, "Sunday") != null);
            // Keeps the first slot's start time so it can be compared after a second slot is
            // added.
            String start = day("Sunday").getAsJsonArray("working_hours").get(0).getAsJsonObject().get("start_time").getAsString();

            row(rows, "Sunday").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog edit = ShadowDialog.getLatestDialog();
            // Adds a second slot with its default values; the save sends the whole day, so the
            // server ends with two slots.
            edit.findViewById(R.id.tv_add_working_hours).performClick();
            edit.findViewById(R.id.tv_save).performClick();
            TestLogin.waitFor(() -> day("Sunday").getAsJsonArray("working_hours").size() == 2);
            // the hours already held are sent back as they were
            assertEquals(start, day("Sunday").getAsJsonArray("working_hours").get(0).getAsJsonObject().get("start_time").getAsString());
        } finally {
            // Takes Sunday out of the shared store so later tests see only the seeded days.
            contractor().getAsJsonArray("working_hours").remove(day("Sunday"));
        }
    }

    private static void press(RecyclerView rows, String service) {
        // Sets the switch pressed before performClick, so the click reaches the view as from a
        // touch; performClick then toggles the switch and runs its listeners.
        SwitchCompat toggle = row(rows, service).findViewById(R.id.switch1);
        toggle.setPressed(true);
        toggle.performClick();
    }

    @Test
    public void turnsAServiceOffAndOn() {
        Activity[] profile = new Activity[1];
        RecyclerView rows = profileRows(profile);
        // offered is the user's list of service ids. JsonArray.contains compares with equals, so
        // the primitive 1 matches a stored numeric 1, which is the id these checks take for Window
        // cleaning.
        JsonArray offered = contractor().getAsJsonArray("services");
        JsonPrimitive windows = new JsonPrimitive(1);
        press(rows, "Window cleaning");
        // First waits for the server to drop the id, then for the switch to show off once the
        // reply is applied.
        TestLogin.waitFor(() -> !offered.contains(windows));
        TestLogin.waitFor(() -> !((SwitchCompat) row(rows, "Window cleaning").findViewById(R.id.switch1)).isChecked());
        press(rows, "Window cleaning");
        // Turning the service back on puts id 1 back, so the user's services match the seed again.
        TestLogin.waitFor(() -> offered.contains(windows));

        // The company has withdrawn a service since the list was loaded: the server refuses.
        JsonArray services = TestBackend.start().store().table("services");
        // Deep copy taken before the table is changed, so the finally block can rebuild it.
        JsonArray seeded = services.deepCopy();
        // Removes the entry at index 1, which the expected "Service 2 not found" message ties to
        // Gutter cleaning.
        services.remove(1);
        try {
            press(rows, "Gutter cleaning");
            TestLogin.waitFor(() -> "Service 2 not found".equals(snackbar(profile[0])));
            // After the refusal the switch still shows the service as offered.
            assertTrue(((SwitchCompat) row(rows, "Gutter cleaning").findViewById(R.id.switch1)).isChecked());
        } finally {
            // Restores the table by removing entries at the front and then appending the deep
            // copy; together with the removal above, this takes out three entries.
            services.remove(0);
            services.remove(0);
            services.addAll(seeded);
        }
    }

    /** Opens a page of the profile and, when a network is named, picks it. */
    private static Activity open(Activity profile, int link, String network) {
        // TestLogin.next returns the activity that the click started on top of the profile.
        profile.findViewById(link).performClick();
        Activity page = TestLogin.next(profile);
        if (network != null) {
            Spinner names = page.findViewById(R.id.sp_social_name);
            // Selects every spinner item equal to the name. The items are compared as objects, so
            // this only matches when the adapter holds Strings.
            for (int i = 0; i < names.getCount(); i++) {
                if (network.equals(names.getItemAtPosition(i))) {
                    names.setSelection(i);
                }
            }
            // Idling lets the selection listener run; the edit test relies on it to fill in the
            // link already saved for that network.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return page;
    }

    @Test
    public void addsEditsAndDeletesASocialLink() {
        Activity[] profile = new Activity[1];
        profileRows(profile);
        JsonArray links = contractor().getAsJsonArray("social_networks");
        Activity add = open(profile[0], R.id.activity_profile_tvSocialNetworks, "Facebook");
        ((EditText) add.findViewById(R.id.ed_social_link)).setText("https://social.example/sam");
        add.findViewById(R.id.tv_save).performClick();
        TestLogin.waitFor(add::isFinishing);
        // Reads index 0, so this expects the user to have no social links before the test.
        assertEquals("https://social.example/sam", links.get(0).getAsJsonObject().get("social_link").getAsString());

        // Picking Facebook again fills in the saved link, so this save updates that entry instead
        // of adding one, and the size stays 1.
        Activity edit = open(profile[0], R.id.activity_profile_tvSocialNetworks, "Facebook");
        EditText link = edit.findViewById(R.id.ed_social_link);
        assertEquals("https://social.example/sam", link.getText().toString());
        link.setText("https://social.example/sam.worker");
        edit.findViewById(R.id.tv_save).performClick();
        TestLogin.waitFor(edit::isFinishing);
        assertEquals(1, links.size());
        assertEquals("https://social.example/sam.worker", links.get(0).getAsJsonObject().get("social_link").getAsString());

        Activity delete = open(profile[0], R.id.activity_profile_tvSocialNetworks, "Facebook");
        // Delete asks first in an AlertDialog; the positive button confirms it.
        delete.findViewById(R.id.tv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestLogin.waitFor(() -> delete.isFinishing() && links.size() == 0);
    }

    @Test
    public void editsContactDetailsAndTimeZone() {
        Activity[] profile = new Activity[1];
        profileRows(profile);
        // details is the backend's stored profile object. It is restored in place in the finally
        // block by clearing its keys and copying the saved members back, so the backend keeps the
        // same object.
        JsonObject details = contractor().getAsJsonObject("profile");
        JsonObject saved = details.deepCopy();
        try {
            Activity contact = open(profile[0], R.id.activity_profile_tvContact, null);
            EditText email = contact.findViewById(R.id.et_email_1);
            // An empty email is refused on the screen, with no request sent, so "Required" can be
            // checked right after the click.
            email.setText("");
            contact.findViewById(R.id.tv_save).performClick();
            assertEquals("Required", ((TextView) contact.findViewById(R.id.tvEmail1Error)).getText().toString());
            email.setText("accounts@jallemex.test");
            ((EditText) contact.findViewById(R.id.et_street_name)).setText("Pitt Street");
            contact.findViewById(R.id.tv_save).performClick();
            // A valid save closes the screen only after the server accepts it; the fields are then
            // checked in the backend's profile.
            TestLogin.waitFor(contact::isFinishing);
            assertEquals("Pitt Street", details.get("street_address").getAsString());
            assertEquals("accounts@jallemex.test", details.get("email1").getAsString());

            Activity again = open(profile[0], R.id.activity_profile_tvContact, null);
            // Tapping the time zone row opens the dialog that offers to switch to the device's
            // zone.
            again.findViewById(R.id.activity_update_contact_tvTimezone).performClick();
            // The device's zone (UTC in the tests) differs from the seeded Australia/Sydney: the screen offers to switch.
            View yes = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
            assertEquals(View.VISIBLE, yes.getVisibility());
            yes.performClick();
            String device = MainApplication.deviceTimeZone.getID();
            // Waits until both the server's profile and the in-memory login user hold the device's
            // zone; the assert after it checks the user row in the local database too.
            TestLogin.waitFor(() -> device.equals(details.get("timezone").getAsString())
                    && device.equals(MainApplication.getLoginUser().getUser_time_zone()));
            assertEquals(device, User.getByUsernameAndPassword(TestLogin.CONTRACTOR, TestLogin.PASSWORD).getUser_time_zone());
        } finally {
            // Gson's keySet is backed by the object's members, so clearing it empties the profile
            // before the saved members are added back.
            details.keySet().clear();
            saved.entrySet().forEach(e -> details.add(e.getKey(), e.getValue()));
        }
    }

    @Test
    public void refusesWhatTheScreensCheck() {
        Activity[] profile = new Activity[1];
        RecyclerView rows = profileRows(profile);
        JsonArray offered = contractor().getAsJsonArray("services");
        int before = offered.size();
        // Only the service toggle runs without a connection. isConnected is set back to true in
        // finally, so the social and contact screens below and later tests have one.
        TestLogin.offline();
        try {
            press(rows, "Pressure washing");
            TestLogin.waitFor(() -> "No internet connection".equals(snackbar(profile[0])));
            assertTrue(((SwitchCompat) row(rows, "Pressure washing").findViewById(R.id.switch1)).isChecked());
            // The server's list keeps its size, so no change was sent while offline.
            assertEquals(before, offered.size());
        } finally {
            MainApplication.isConnected = true;
        }

        Activity social = open(profile[0], R.id.activity_profile_tvSocialNetworks, null);
        // Saving before a network is chosen is refused with a snackbar.
        social.findViewById(R.id.tv_save).performClick();
        TestLogin.waitFor(() -> "Please select a social network.".equals(snackbar(social)));

        Activity contact = open(profile[0], R.id.activity_profile_tvContact, null);
        ((EditText) contact.findViewById(R.id.et_email_1)).setText("worker@");
        ((EditText) contact.findViewById(R.id.ed_lat)).setText("");
        // "worker@" is an invalid email and the latitude is blank. One save shows both errors, so
        // the checks do not stop at the first failure.
        contact.findViewById(R.id.tv_save).performClick();
        assertEquals("Invalid email address", ((TextView) contact.findViewById(R.id.tvEmail1Error)).getText().toString());
        assertEquals("Required", ((TextView) contact.findViewById(R.id.tv_lat_lon_error)).getText().toString());
        // Neither screen closes when its checks fail.
        assertTrue(!contact.isFinishing() && !social.isFinishing());
    }
}
