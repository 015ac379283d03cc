/*
 * Answers connectivity questions from ConnectivityManager's active network. networkValid also
 * tells the user by toast when there is no usable connection.
 */
package com.bridetra.sdk.download.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetWorkUtil {

    /**
     * True with an active, connected network; otherwise a toast tells the user there is none.
     */
    public static boolean networkValid(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info != null && info.isConnected()) {
            return true;
        }
        Toast.makeText(context, ResourceUtil.getStringId(context, "dk_dl_toast_no_network"), Toast.LENGTH_SHORT).show();
        return false;
    }

    public static boolean networkIsWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Unlike networkValid, this does not require isConnected, and it shows no toast.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Package-private so DeviceUtil can use it too; it is null when there is no active network.
     */
    static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
