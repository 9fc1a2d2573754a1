package au.jallemex.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

/**
 * Named only by ForegroundCompat's overloads; TrackingServiceNew does the tracking.
 */
public class TrackingServiceOLD extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
