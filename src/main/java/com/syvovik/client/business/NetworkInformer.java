/*
 * Reports the device's network state through ConnectivityManager, both as its own int codes and as
 * AppViewCreator.ConnectionType. getConnectionType is derived from getConnectedNetworkType, so
 * both share one precedence: Wi-Fi first, then mobile, else unknown.
 */
package com.syvovik.client.business;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvovik.appview.AppViewCreator;

public class NetworkInformer {

    public static final int NETWORK_UNKNOWN = 0;

    public static final int NETWORK_WIFI = 1;

    public static final int NETWORK_3G = 2;

    /**
     * Must be non-null, because every query fetches ConnectivityManager from it afresh.
     */
    private Context context = null;

    public NetworkInformer(Context _context) {
        context = _context;
    }

    public int getConnectedNetworkType() {
        int result = NETWORK_UNKNOWN;

        final ConnectivityManager conMan = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi is checked before mobile, so a device with both Wi-Fi and cellular connected or
        // still connecting reports NETWORK_WIFI; a network that is only connecting already counts.
        if ((wifi != null) && (wifi.isConnectedOrConnecting())) {
            result = NETWORK_WIFI;
        } else {
            // check if we are using cellular data, e.g 3G
            final NetworkInfo cellular = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // Any TYPE_MOBILE connection yields NETWORK_3G, whatever its generation.
            if ((cellular != null) && (cellular.isConnectedOrConnecting())) {
                result = NETWORK_3G;
            }
        }

        return result;
    }

    public AppViewCreator.ConnectionType getConnectionType() {
        AppViewCreator.ConnectionType result = AppViewCreator.ConnectionType.CONNECTION_UNKNOWN;

        // NETWORK_UNKNOWN and any other code both map to CONNECTION_UNKNOWN.
        switch (getConnectedNetworkType()) {
            case NetworkInformer.NETWORK_WIFI:
                result = AppViewCreator.ConnectionType.CONNECTION_WIFI;
                break;

            case NetworkInformer.NETWORK_3G:
                result = AppViewCreator.ConnectionType.CONNECTION_3G;
                break;

            case NetworkInformer.NETWORK_UNKNOWN:
            default:
                result = AppViewCreator.ConnectionType.CONNECTION_UNKNOWN;
                break;
        }

        return result;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cMrg = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Unlike the methods above, this looks only at the active default network. No active
        // network gives false, and isAvailable can be true before the network is connected.
        NetworkInfo netInfo = cMrg.getActiveNetworkInfo();

        return netInfo == null ? false : netInfo.isAvailable();

    }

}
