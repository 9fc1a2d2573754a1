/*
 * Holds a broadcast receiver that reads the "counts" extra and only logs it. Its setAlarm
 * schedules one exact alarm that delivers that broadcast after the given number of minutes. The
 * count is sent both as the extra and as the PendingIntent request code.
 */
package au.jallemex.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import au.jallemex.app.R;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.app.MainApplication;

import java.util.Calendar;

public class UpdateUiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra logs -1.
        int counts = intent.getIntExtra("counts", -1);
        Log.i("ssssss", "onReceive: " + counts);


    }

    public void setAlarm(Context context, int remind_period_in_minute, int counts) {
        try {

            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent myIntent = new Intent(MainApplication.getContext().getResources().getString(R.string.updateui_notification_action));

            myIntent.putExtra("counts", counts);

            myIntent.setClass(context, UpdateUiReceiver.class);

            Calendar calendar = Calendar.getInstance();
            // Example: a period of 2 at 9:00 fires at 9:02.
            calendar.add(Calendar.MINUTE, remind_period_in_minute);

            PendingIntent alarmIntent;

            // Using counts as the request code keeps alarms with different counts separate, while
            // a repeated count replaces the earlier alarm and its extra.
            alarmIntent = PendingIntent.getBroadcast(context, counts, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // The alarm is set only when this check returns true; otherwise the method just logs.
            if (ContractorDashBoardNew.checkAndRequestExactAlarmPermission(manager)) {

                if (manager != null) {
                    manager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
                }
            }
            Log.i("ssssss", "setAlarm ");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
