package au.jallemex.app.twilio.twilionew;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

/**
 * The service that would show an incoming Twilio call. Twilio Voice is a stand-in here
 * (com.twilio.voice in stubs/) whose registration always fails, so no call invite ever arrives and
 * there is no call to show: a start only stops the service again.
 */
public class IncomingCallNotificationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
