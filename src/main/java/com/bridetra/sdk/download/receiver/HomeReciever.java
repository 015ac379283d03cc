/*
 * Finishes the activity it is handed when the system closes its dialogs because of the home key.
 */
package com.bridetra.sdk.download.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by an activity for ACTION_CLOSE_SYSTEM_DIALOGS; the home key finishes that activity.
 */
public class HomeReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other reason, or no reason extra at all, leaves the activity open, and only an
        // activity context can be finished.
        if ("homekey".equals(intent.getStringExtra("reason")) && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
