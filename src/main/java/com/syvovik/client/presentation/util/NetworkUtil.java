package com.syvovik.client.presentation.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvovik.client.presentation.SyvoVikApplication;

/**
 * NetworkUtil: Util class to provide general information about network status
 */
public class NetworkUtil {
    
    /**
     * Check for network availability
     * 
     * return true if there is an active network
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) SyvoVikApplication.getInstance()
                                                                                         .getApplicationContext()
                                                                                         .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only tests whether some network is the default one; isConnected is not consulted.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        
        return activeNetworkInfo != null;
    }
    
    /**
     * Check for 3G Network
     * 
     * return true if connected to 3G
     */
    public static boolean is3GConnected() {
        final ConnectivityManager manager = (ConnectivityManager) SyvoVikApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // TYPE_MOBILE covers any cellular data network, not just 3G, and a link still connecting
        // already counts.
        if (manager != null && manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * Check for Wi-Fi connected Network
     * 
     * return true if connected to Wi-Fi
     */
    public static boolean isWifiConnected() {
        final ConnectivityManager manager = (ConnectivityManager) SyvoVikApplication.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A link still connecting counts as connected. When no Wi-Fi info is present, the result
        // is false.
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiInfo != null && wifiInfo.isConnectedOrConnecting();
    }

}
