package it.dratetra.iacademy.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import it.dratetra.iacademy.lib.App;

/**
 * Set of util methods about network connection of the device.
 */
public class ConnectivityUtils {

    /**
     * Defines whether device has any network connected.
     *
     * @return true if network is connected, otherwise false.
     */
    public static boolean isOnline(){
        return isOnline(true);
    }

    /**
     * Defines whether device has wifi or ethernet connected, optionally also the mobile network.
     *
     * @param checkMobile whether a connected mobile network counts as well.
     * @return true if network is connected, otherwise false.
     */
    public static boolean isOnline(boolean checkMobile) {
        ConnectivityManager cm = (ConnectivityManager) App.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifiConnected = false;
        NetworkInfo wifiInfo = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean wifi = wifiInfo != null && wifiInfo.isConnected();
        if (wifi) {
            wifiConnected = true;
        }
        boolean mobile = false;
        if (!wifiConnected) {
            NetworkInfo ethernetInfo = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            mobile = ethernetInfo != null && ethernetInfo.isConnected();
        }
        if (mobile) {
            return true;
        }
        if (! wifiConnected && checkMobile) {
            NetworkInfo mobileInfo = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            mobile = mobileInfo != null && mobileInfo.isConnected();
        }
        if (mobile) {
            return true;
        }
        return wifiConnected;
    }
}
