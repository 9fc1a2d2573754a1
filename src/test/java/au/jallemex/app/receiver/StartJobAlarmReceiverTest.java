/*
 * Checks, under Robolectric, that a start-job alarm for a visit already under way posts a reminder
 * naming its job and schedules itself again, and that once the visit's status moves on the next
 * firing removes the reminder and leaves no alarm. fire() triggers whichever alarm is next and
 * drains the main looper, so the receiver has finished before anything is asserted.
 */
package au.jallemex.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.service.Worker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

public class StartJobAlarmReceiverTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private void fire() throws Exception {
        // Throws if nothing is scheduled, so every call relies on an alarm still being pending.
        alarms.peekNextScheduledAlarm().operation.send();
        // Broadcast delivery runs on the main looper; without idling it the receiver would not yet
        // have run.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void remindsOfAVisitDueToStartAndStopsOnceItStarted() throws Exception {
        Worker.logIn();
        // The worker has arrived at booking 101's visit, which runs now.
        BookingMultipleDays visit = BookingMultipleDays.getByID(101, true, 101);
        visit.setScheduled_visit_job_status(3);
        // The window opens 10 minutes ago (600000 ms) and closes an hour from now (3600000 ms), so
        // the current time falls inside it.
        visit.setDateStart(new Date(System.currentTimeMillis() - 600000));
        visit.setDateEnd(new Date(System.currentTimeMillis() + 3600000));
        MainApplication.bookingMultipleDaysDao.update(visit);
        // Lets the code under test see exact-alarm scheduling as permitted.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ContractorDashBoardNew.prepareStartJobAlarm();

        fire();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String text = shadowOf(shadowOf(notifications).getNotification(101)).getContentText().toString();
        assertTrue(text, text.contains("JX-0101"));
        // Exactly one pending alarm means the firing scheduled a follow-up without stacking extra
        // ones.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // With the status changed from 3 to 4, the next firing must cancel rather than remind.
        visit.setScheduled_visit_job_status(4);
        MainApplication.bookingMultipleDaysDao.update(visit);
        fire();
        assertNull(shadowOf(notifications).getNotification(101));
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
