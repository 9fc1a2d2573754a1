/*
 * Maps the device's active network to one of three status strings: Wi-Fi, mobile data or not
 * connected.
 */
package au.jallemex.app.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Describes the device's current connection.
 */
public class NetworkUtil {

    public static final String WIFI = "Wifi enabled";
    public static final String MOBILE = "Mobile data enabled";
    public static final String NOT_CONNECTED = "Not connected to Internet";

    public static String getConnectivityStatusString(Context context) {
        // The answer is NOT_CONNECTED when the connectivity service is missing, there is no active
        // network, or its capabilities are unavailable.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return NOT_CONNECTED;
        }
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
        if (capabilities == null) {
            return NOT_CONNECTED;
        }
        // Wi-Fi is checked first, so a network carrying both transports reports WIFI. Other
        // transports, such as Ethernet, fall through to NOT_CONNECTED.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return WIFI;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return MOBILE;
        }
        return NOT_CONNECTED;
    }
}
