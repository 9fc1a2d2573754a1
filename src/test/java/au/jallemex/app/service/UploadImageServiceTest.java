/*
 * Checks that an image queued for upload reaches the test backend. It logs the seeded worker in,
 * writes five bytes to a cache file, starts UploadImageService with a foreground-start intent, and
 * then drives the started service by hand until it stops itself. Afterwards it checks the local
 * uploaded-image table, the offline table and the file the server stored.
 */
package au.jallemex.app.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.TestBackend;
import au.jallemex.app.TestLogin;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.UploadedImage;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;

public class UploadImageServiceTest extends AppTestCase {

    @Test
    public void aQueuedImageIsSentAndMarkedUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Worker.logIn returns only after the hello screen has started its next screen, so the
        // log-in is complete before the upload begins.
        Worker.logIn();
        byte[] photo = {1, 2, 3, 4, 5};
        File file = new File(app.getCacheDir(), "gutter.jpg");
        Files.write(file.toPath(), photo);

        // Queued as the booking screen queues an attachment.
        Intent intent = new Intent(app, UploadImageService.class);
        intent.putExtra("file_uri", Uri.fromFile(file).toString());
        intent.putExtra("bookingID", 102);
        intent.putExtra("UploadImageLocation", 12);
        // Clearing the list makes getNextStartedService return this intent rather than any service
        // started during log-in.
        shadowOf(app).clearStartedServices();
        ContextCompat.startForegroundService(app, intent);
        // Robolectric records a started service without running it, so the recorded intent is
        // given to a built service whose create and startCommand call onCreate and onStartCommand
        // directly.
        ShadowService service = shadowOf(Robolectric.buildService(UploadImageService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get());
        // The upload counts as finished only when the service calls stopSelf.
        TestLogin.waitFor(service::isStoppedBySelf);

        UploadedImage uploaded = MainApplication.uploadedImageDao.queryForAll().get(0);
        assertEquals(102, uploaded.getBooking_id());
        assertEquals(0, MainApplication.ImageOfflineDao.countOf());
        JsonArray images = TestBackend.start().store().booking(102).getAsJsonArray("images");
        // The last entry of the booking's images is taken as the newest. Its file name is the text
        // after the last slash, so 'a/b/c.jpg' gives 'c.jpg', which is the key for the file in the
        // backend's store.
        String url = images.get(images.size() - 1).getAsJsonObject().get("image").getAsString();
        assertArrayEquals(photo, TestBackend.start().store().file(url.substring(url.lastIndexOf('/') + 1)));
    }
}
