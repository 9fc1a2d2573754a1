/*
 * Reacts to connectivity broadcasts by switching the app between online and offline work, going by
 * MainApplication.isConnected and networkAvailable rather than the intent. When connected it
 * notifies registered listeners and reloads the logged-in user. For a logged-in user it also
 * starts SendOfflineAsyncTask, starts the booking download and restores a saved status. When a
 * network exists but the app is not connected it stops the download and sync services, marks the
 * user offline and notifies listeners. If neither flag holds, nothing changes.
 */
package au.jallemex.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import au.jallemex.app.R;
import au.jallemex.app.Utils.NetworkUtil;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.interfaces.OnInternetChangeListener;

import java.util.ArrayList;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Listeners are called in insertion order; null entries are skipped.
     */
    ArrayList<OnInternetChangeListener> listeners = new ArrayList<>();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            String status = NetworkUtil.getConnectivityStatusString(context);
            if (MainApplication.isConnected) {
                startOnlineChanges();
                MainApplication.setLoginUser(User.getUserDataBase());
                MainApplication.setDateFormat();

                if (MainApplication.getLoginUser() != null) {
                    try {
                            new SendOfflineAsyncTask().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    GetDataByCount.runService(context);
                    SharedPreferences goPreferences = context.getSharedPreferences("GO_ONLINE", Context.MODE_PRIVATE);
                    // A saved "old_status" in GO_ONLINE takes precedence; without one, the
                    // connectivity status string computed above becomes the user's status.
                    status = goPreferences.getString("old_status", status);
                    MainApplication.getLoginUser().setStatus(status);
                    User.UpdateStatus(MainApplication.getLoginUser());
                }
            } else if (MainApplication.networkAvailable && !MainApplication.isConnected) {
                GetDataByCount.stopService(context);
                MainApplication.setLoginUser(User.getUserDataBase());
                MainApplication.setDateFormat();
                SyncService.stopService(context);
                if (MainApplication.getLoginUser() != null) {
                    MainApplication.getLoginUser().setStatus(context.getResources().getString(R.string.offline));
                    User.UpdateStatus(MainApplication.getLoginUser());
                }
                startOfflineChanges();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startOnlineChanges() {
        for (OnInternetChangeListener listener : listeners) {
            if(listener != null) {
                listener.OnInternetOn();
            }
        }
    }

    public void startOfflineChanges() {
        for (OnInternetChangeListener listener : listeners) {
            if(listener != null) {
                listener.OnInternetOff();
            }
        }
    }

}
