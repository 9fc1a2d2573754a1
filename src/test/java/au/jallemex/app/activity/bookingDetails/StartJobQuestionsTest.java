/*
 * Drives the start-job screen of seeded booking 101 against the test backend and checks what
 * reaches the server and the local database. Each test sets the server visit's job status to 3,
 * opens the booking and taps start job. The start screen then needs a fix from fixAt before it
 * saves. The first test answers a check-in form added to the server. The second takes the visit
 * away for one attempt and puts it back for the next.
 */
package au.jallemex.app.activity.bookingDetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.TestLogin;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.db.table.BookingMultipleDays;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;

public class StartJobQuestionsTest extends JobTestCase {

    /**
     * A check-in form with one mandatory dropdown, one mandatory multiselect and one optional
     * checkbox question, in that order; the option ids let the multiselect answer be checked as a
     * list of ids.
     */
    private static final String CHECK_IN_FORM = "{\"id\":\"9\",\"form_type\":\"Check in\",\"status\":null,\"questions\":["
            + "{\"id\":91,\"question\":\"Is the site safe?\",\"type\":\"dropdown\",\"service_id\":0,\"order_question\":1,\"mandatory\":true,\"require_photos\":false,"
            + "\"options\":[{\"id\":911,\"option\":\"Yes\"},{\"id\":912,\"option\":\"No\"}]},"
            + "{\"id\":92,\"question\":\"Which rooms?\",\"type\":\"multiselect\",\"service_id\":0,\"order_question\":2,\"mandatory\":true,\"require_photos\":false,"
            + "\"options\":[{\"id\":921,\"option\":\"Kitchen\"},{\"id\":922,\"option\":\"Lounge\"},{\"id\":923,\"option\":\"Bedroom\"}]},"
            + "{\"id\":93,\"question\":\"Tools used\",\"type\":\"checkbox\",\"service_id\":0,\"order_question\":3,\"mandatory\":false,\"require_photos\":false,"
            + "\"options\":[{\"id\":931,\"option\":\"Ladder\"},{\"id\":932,\"option\":\"Squeegee\"}]}]}";

    @Test
    public void answersVisitQuestionsInChoiceLists() {
        // Added to the live store table before the booking opens, so the start screen lists three
        // question rows; the base class takes it out again after the test.
        store().table("question_forms").add(JsonParser.parseString(CHECK_IN_FORM));
        serverVisit(101, 101).addProperty("scheduled_visit_job_status", 3);
        BookingDetailesActivityNew screen = openBooking(101);
        screen.findViewById(R.id.tv_start_job).performClick();
        StartJobBookingDetailsActivity start = (StartJobBookingDetailsActivity) TestLogin.next(screen);
        TestLogin.waitFor(() -> start.findViewById(R.id.rv_questions) != null);
        TestLogin.waitFor(() -> ((RecyclerView) start.findViewById(R.id.rv_questions)).getChildCount() == 3);
        // Arguments are the question row, then the option position: row 0 option 1 is No, row 1
        // options 0 and 2 are Kitchen (921) and Bedroom (923), and row 2 option 1 is Squeegee,
        // which the asserts below read back.
        FinishJobTest.option(start, 0, 1).performClick();
        FinishJobTest.option(start, 1, 0).performClick();
        FinishJobTest.option(start, 1, 2).performClick();
        FinishJobTest.option(start, 2, 1).performClick();
        start.findViewById(R.id.tv_start).performClick();
        // Given after the tap, so the pending start goes through; the screen finishing shows that
        // it did.
        fixAt(-33.897, 151.179);
        TestLogin.waitFor(start::isFinishing);

        JsonArray answers = store().booking(101).getAsJsonArray("updateBookingAnswers");
        assertEquals("No", answers.get(0).getAsJsonObject().get("answer_text").getAsString());
        assertEquals("[921, 923]", answers.get(1).getAsJsonObject().get("answers").getAsString());
        assertEquals("Squeegee", answers.get(2).getAsJsonObject().get("answer_text").getAsString());
        // Status 4 both on the server and in the local visit row shows the start went through end
        // to end.
        assertEquals(4, serverVisit(101, 101).get("scheduled_visit_job_status").getAsInt());
        assertEquals(4, BookingMultipleDays.getByID(101, true, 101).getScheduled_visit_job_status());
    }

    @Test
    public void aStartTheServerRefusedChecksInOnceWhenTriedAgain() {
        serverVisit(101, 101).addProperty("scheduled_visit_job_status", 3);
        BookingDetailesActivityNew screen = openBooking(101);
        screen.findViewById(R.id.tv_start_job).performClick();
        StartJobBookingDetailsActivity start = (StartJobBookingDetailsActivity) TestLogin.next(screen);
        JsonArray visits = store().booking(101).getAsJsonArray("bookingMultipleDays");
        // A deep copy is kept so the same visit objects can be put back after the refused attempt.
        JsonArray held = visits.deepCopy();
        // the server no longer knows the visit: it refuses the start
        while (visits.size() > 0) visits.remove(0);
        start.findViewById(R.id.tv_start).performClick();
        fixAt(-33.897, 151.179);
        TestLogin.waitFor(() -> {
            TextView told = start.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
            return told != null && told.getText().toString().equals(start.getString(R.string.please_try_again_later));
        });
        // A refused start leaves the screen open so it can be tried again.
        assertFalse(start.isFinishing());

        visits.addAll(held);
        start.findViewById(R.id.tv_start).performClick();
        fixAt(-33.897, 151.179);
        TestLogin.waitFor(start::isFinishing);
        // Counts the check_in attendances on the server after one refused and one successful
        // attempt; the count must be exactly one.
        int checkIns = 0;
        for (JsonElement attendance : store().booking(101).getAsJsonArray("attendances")) {
            checkIns += "check_in".equals(attendance.getAsJsonObject().get("case").getAsString()) ? 1 : 0;
        }
        assertEquals(1, checkIns);
        assertEquals(4, serverVisit(101, 101).get("scheduled_visit_job_status").getAsInt());
    }
}
