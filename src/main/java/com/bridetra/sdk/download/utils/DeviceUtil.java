/*
 * Reads device ids and connection facts from system services and always hands back a string. A
 * value the system returns as null, or a call that throws, becomes "". The network state is
 * reduced to "none", "wifi" or "mobile".
 */
package com.bridetra.sdk.download.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Device facts for analytics; each gives "" rather than throwing when the system withholds it.
 */
public class DeviceUtil {

    public static String getIMEI(Context context) {
        try {
            // getDeviceId throws a SecurityException without the phone-state permission, and the
            // catch turns that into "".
            String id = telephony(context).getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only a connected network counts. Any connected type other than wifi, such as ethernet, is
     * reported as mobile.
     */
    public static String getNetworkState(Context context) {
        NetworkInfo info = NetWorkUtil.activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static String getMAC(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // If the wifi service is unavailable, the manager is null, and the resulting exception
            // is caught like any other.
            String mac = wifi.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getProvidersName(Context context) {
        try {
            String name = telephony(context).getSimOperatorName();
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
