/*
 * Forwards each foreground start to the service's own three-argument startForeground, which takes
 * a foreground service type and exists only from Android 10 (API 29). It is a set of seven static
 * overloads, one per service class, each a single pass-through call with no shared state. The
 * callers shown reach it only inside an SDK_INT >= Q check and use the two-argument form below
 * that.
 */
package au.jallemex.app.service;

import android.app.Notification;

import au.jallemex.app.twilio.twilionew.IncomingCallNotificationService;

public final class ForegroundCompat {
    /**
     * The type passed must be one the service declares in its manifest, such as the
     * FOREGROUND_SERVICE_TYPE_DATA_SYNC used by the sync services.
     */
    public static void startForeground(GetDataByCount service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

    public static void startForeground(LockScreenService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

    public static void startForeground(SyncService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

    public static void startForeground(TrackingServiceNew service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

    public static void startForeground(TrackingServiceOLD service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

    public static void startForeground(UploadImageService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

    public static void startForeground(IncomingCallNotificationService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }
}
