/*
 * Tests NetworkChangeReceiver against the fake backend's Store. On reconnection, comments, job
 * statuses and check-ins made offline must reach the server, and queued photos must upload even
 * when an earlier one's file is missing; on losing the internet, GetDataByCount and SyncService
 * must be stopped and the user marked offline. Bookings 101 and 102 are snapshotted when the test
 * is constructed and written back into the store's own objects after each test, because the tests
 * change them on the server side.
 */
package au.jallemex.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.R;
import au.jallemex.app.TestBackend;
import au.jallemex.app.TestLogin;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.ImageOffline;
import au.jallemex.app.db.table.User;

import au.jallemex.backend.Store;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

public class NetworkChangeReceiverTest extends AppTestCase {
    private final Store store = TestBackend.start().store();
    /**
     * Deep copies, so edits the test makes to the store's bookings do not reach the snapshots.
     */
    private final JsonObject[] seeded = {store.booking(101).deepCopy(), store.booking(102).deepCopy()};

    /** The server's bookings go back to their seeded state for the tests that follow. */
    @After
    public void restoreBookings() {
        for (JsonObject copy : seeded) {
            JsonObject booking = store.booking(copy.get("id").getAsInt());
            // Cleared first, so fields the test added to the booking do not survive the restore.
            booking.keySet().clear();
            // Refills the store's existing object in place rather than swapping in the copy.
            copy.entrySet().forEach(e -> booking.add(e.getKey(), e.getValue()));
        }
    }

    @Test
    public void changesMadeOfflineAreSentWhenTheNetworkComesBack() throws Exception {
        Worker.logIn();
        // Offline: the worker finished booking 101 with a comment, set off to booking 102 and
        // checked in there.
        TestLogin.offline();
        Booking finished = Booking.getByID(101);
        finished.setJob_extra_comments("Key left with the neighbour");
        MainApplication.bookingDao.update(finished);
        // Status 5 for booking and visit 101 is queued locally; the server is later expected to
        // hold 5 for that booking.
        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(5, true, 101, 101, new Date(),
                -33.87, 151.2, null, null, 1);
        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(2, true, 102, 102, new Date(),
                -33.87, 151.2, null, "15", 1);
        BookingAttendancee checkIn = new BookingAttendancee();
        checkIn.setBooking(102);
        checkIn.setUser(MainApplication.getLoginUser().getUser_id());
        checkIn.setCheckCase(BookingAttendancee.CHECK_IN);
        checkIn.setCheck_in_time(new Date());
        checkIn.setIs_base(true);
        checkIn.setVisit_id(102);
        // Marked unsent, which is what the wait below looks for.
        checkIn.setIs_synced(0);
        checkIn.save();

        // The network comes back: the app's connectivity watch broadcasts to the receiver.
        Application app = RuntimeEnvironment.getApplication();
        // Flags the app as connected before the broadcast is delivered.
        MainApplication.isConnected = true;
        app.sendBroadcast(new Intent(app, NetworkChangeReceiver.class));
        TestLogin.waitFor(() -> {
            try {
                // Both local queues draining, with no status rows and no unsent attendances left,
                // is the sign that the sync has run.
                return MainApplication.bookingTodayScheduledVisitJobStatusDao.countOf() == 0
                        && MainApplication.bookingAttendanceeDao.queryForEq("is_synced", 0).isEmpty();
            } catch (Exception e) {
                // The DAO calls throw checked exceptions, which a BooleanSupplier cannot declare,
                // so they are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });

        JsonObject done = store.booking(101);
        assertEquals("Key left with the neighbour", done.get("job_extra_comments").getAsString());
        assertEquals(5, done.get("scheduled_visit_job_status").getAsInt());
        JsonObject booking = store.booking(102);
        assertEquals(2, booking.get("scheduled_visit_job_status").getAsInt());
        JsonArray attendances = booking.getAsJsonArray("attendances");
        // The last attendance on the server's booking 102 must be the new check-in.
        assertEquals("check_in", attendances.get(attendances.size() - 1).getAsJsonObject().get("case").getAsString());
    }

    @Test
    public void aQueuedPhotoWhoseFileIsGoneDoesNotHoldBackTheNext() throws Exception {
        Worker.logIn();
        Application app = RuntimeEnvironment.getApplication();
        File kept = new File(app.getCacheDir(), "kept.jpg");
        // Only kept.jpg is written; deleted.jpg is never created, so its queued photo points at no
        // file.
        Files.write(kept.toPath(), new byte[]{4, 5, 6});
        // The missing file is queued first, so the kept photo uploading shows the failed one did
        // not block the queue.
        for (File photo : new File[]{new File(app.getCacheDir(), "deleted.jpg"), kept}) {
            ImageOffline queued = new ImageOffline();
            queued.setBooking_id(102);
            queued.setImage_file(photo.getPath());
            queued.setUpload_image_location(12);
            MainApplication.ImageOfflineDao.create(queued);
        }

        MainApplication.isConnected = true;
        app.sendBroadcast(new Intent(app, NetworkChangeReceiver.class));
        TestLogin.waitFor(() -> {
            try {
                // Waits until an uploaded-image row exists for the kept file's path.
                return !MainApplication.uploadedImageDao.queryForEq("image_file", kept.getPath()).isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        List<ImageOffline> left = MainApplication.ImageOfflineDao.queryForAll();
        // Only the photo with no file is left in the queue; the uploaded one was removed.
        assertEquals(1, left.size());
        assertTrue(left.get(0).getImage_file().endsWith("deleted.jpg"));
    }

    @Test
    public void losingTheInternetStopsTheBackgroundWorkAndMarksTheWorkerOffline() throws Exception {
        Worker.logIn();
        Application app = RuntimeEnvironment.getApplication();
        // Starts with the app flagged as having a network, then TestLogin.offline() takes the
        // connection away.
        MainApplication.networkAvailable = true;
        TestLogin.offline();
        // Calling onReceive directly runs the receiver synchronously, so its effects can be
        // asserted straight away without waiting.
        new NetworkChangeReceiver().onReceive(app, new Intent(app, NetworkChangeReceiver.class));

        assertEquals(GetDataByCount.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Stopped services are read in order: GetDataByCount first, then SyncService.
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.offline), User.getUserDataBase().getStatus());
    }
}
