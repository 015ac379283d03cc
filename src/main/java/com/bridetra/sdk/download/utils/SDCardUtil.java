/*
 * Compares the usable bytes on external storage with the size a download expects.
 */
package com.bridetra.sdk.download.utils;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

public class SDCardUtil {

    /**
     * fileSize is the size in bytes as a decimal string; empty or not a number counts as 0. When
     * the external storage has less free space, a toast says so.
     */
    public static boolean spaceIsEnough(Context context, String fileSize) {
        long size = 0;
        try {
            // A size of 0 always passes; a size larger than the usable bytes returns false after
            // the toast.
            size = Long.parseLong(fileSize);
        } catch (NumberFormatException e) {
            // no size given
        }
        if (Environment.getExternalStorageDirectory().getUsableSpace() >= size) {
            return true;
        }
        Toast.makeText(context, ResourceUtil.getStringId(context, "dk_dl_toast_no_space"), Toast.LENGTH_SHORT).show();
        return false;
    }
}
