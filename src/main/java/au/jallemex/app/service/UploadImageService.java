/*
 * Builds a list of ImageOffline records from a start intent, then uploads them in turn on one
 * worker thread while the service is in the foreground with an indeterminate notification. upload
 * is public and static, so it needs no running service. It checks uploadedImageDao first, reads
 * the whole file into memory, sends it Base64-encoded and records a success as an UploadedImage.
 * onStartCommand saves each image that upload reports as unanswered into ImageOfflineDao. Each
 * start command stops the service with its own start id once its images are done.
 */
package au.jallemex.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ImageOffline;
import au.jallemex.app.db.table.UploadedImage;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads the images the booking screens queue, one at a time, while showing a foreground
 * notification. Extras: "imgList" (the question answers' images, UploadImageLocation 10) or
 * "file_uri" (an attachment picked on the booking screen, UploadImageLocation 12), and
 * "bookingID". An uploaded image is recorded as an UploadedImage and is not sent again; one the
 * server did not answer is kept as an ImageOffline for SendOfflineAsyncTask.
 */
public class UploadImageService extends Service {

    private static final String TAG = "UploadImageService";
    /**
     * Every start posts under this one id, so repeated starts update the same notification instead
     * of adding new ones.
     */
    private static final int NOTIFICATION_ID = 488961;

    /**
     * One thread, so the uploads of several start commands run in turn.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Called first, before the null-intent check, so every start puts the service in the
        // foreground, even one that stops at once.
        showNotification();
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A missing extra gives 0. Only the file_uri image uses this id; the imgList images carry
        // their own booking ids.
        final int bookingID = intent.getIntExtra("bookingID", 0);
        final int location = intent.getIntExtra("UploadImageLocation", 0);
        final List<ImageOffline> images = new ArrayList<>();

        // Both extras may be present, which gives the list's images followed by the attachment.
        // With neither, images is empty and the worker only stops the service.
        ArrayList<ImageRequestObjectBookingDetails> imgList = (ArrayList<ImageRequestObjectBookingDetails>) intent.getSerializableExtra("imgList");
        if (imgList != null) {
            for (ImageRequestObjectBookingDetails item : imgList) {
                images.add(newImage(Utils.ParseInteger(item.getBookingId()), item.getQuestion_id(), item.getImageFile(), location));
            }
        }
        String fileUri = intent.getStringExtra("file_uri");
        if (fileUri != null) {
            // The attachment answers no question, so its question id is the empty string.
            images.add(newImage(bookingID, "", fileUri, location));
        }

        // The list is filled on the main thread and only read by the worker after this hand-off.
        executorService.execute(() -> {
            for (ImageOffline image : images) {
                try {
                    // false means the server did not answer, so the image is saved for a later
                    // retry. An exception from one image is printed and the loop moves on, without
                    // saving that image to ImageOfflineDao.
                    if (!upload(UploadImageService.this, image)) {
                        MainApplication.ImageOfflineDao.create(image);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Stops only after the last start command's uploads.
            stopSelf(startId);
        });
        // With START_NOT_STICKY the system does not restart the service to redeliver this intent
        // if the process is killed, so images still waiting in the executor are not picked up
        // again here.
        return START_NOT_STICKY;
    }

    private static ImageOffline newImage(int bookingId, String questionId, String imageFile, int location) {
        ImageOffline image = new ImageOffline();
        image.setBooking_id(bookingId);
        image.setQuestion_id(questionId);
        image.setImage_file(imageFile);
        image.setUpload_image_location(location);
        return image;
    }

    /**
     * Sends one image and records it as uploaded on success. An image already uploaded is not
     * sent again. Returns false when the server did not answer, so the image is to be sent later.
     * Runs the network call on the calling thread.
     */
    public static boolean upload(Context context, ImageOffline image) throws Exception {
        // The match is on booking id and file only. The same file sent again for the same booking,
        // under another question or location, also counts as already uploaded.
        List<UploadedImage> uploaded = MainApplication.uploadedImageDao.queryBuilder().where()
                .eq("booking_id", image.getBooking_id()).and().eq("image_file", image.getImage_file()).query();
        if (!uploaded.isEmpty()) {
            return true;
        }

        String file = image.getImage_file();
        Uri uri = Uri.parse(file);
        InputStream in;
        String fileName;
        if (uri.getScheme() != null) {
            in = context.getContentResolver().openInputStream(uri);
            fileName = uri.getLastPathSegment();
        } else {
            in = new FileInputStream(file);
            fileName = new File(file).getName();
        }
        // The whole file is held in memory, then again as Base64, which is about four thirds its
        // size: a 3 MB photo becomes a string of about 4 MB.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            // Closed in finally, so the stream is released even when a read throws.
            in.close();
        }

        // NO_WRAP keeps the Base64 text on one line, with no line breaks inserted.
        MsgTypeResponse response = RequestWrapper.uploadImage(image.getBooking_id(), image.getQuestion_id(),
                image.getUpload_image_location(), fileName, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        if (response != null && response.getType() == Utils.MessageType.success) {
            UploadedImage uploadedImage = new UploadedImage();
            uploadedImage.setBooking_id(image.getBooking_id());
            uploadedImage.setQuestion_id(image.getQuestion_id());
            uploadedImage.setImage_file(image.getImage_file());
            uploadedImage.setUpload_image_location(image.getUpload_image_location());
            MainApplication.uploadedImageDao.create(uploadedImage);
        } else if (response != null) {
            Log.i(TAG, "upload refused: " + image.getImage_file() + " " + response.getMsg());
        }
        return response != null;
    }

    private String createNotificationChannel() {
        String channelId = "upload_image_channel";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when missing, so a channel that already exists keeps its
        // name and importance.
        if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.uploadImageService_channel_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    private void showNotification() {
        // setProgress(0, 0, true) shows an indeterminate bar; no per-image progress is tracked.
        Notification notification = new NotificationCompat.Builder(this, createNotificationChannel())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.uploadImageService_uploading))
                .setProgress(0, 0, true)
                .build();
        // The startForeground overload that takes a service type exists from Android 10 (API 29);
        // earlier versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // shutdown refuses new tasks but lets queued ones run. stopForeground(true) also removes
        // the notification.
        executorService.shutdown();
        stopForeground(true);
        super.onDestroy();
    }
}
