/*
 * Decides the state a web page sees for a game by checking, in turn, its installation, the version
 * asked for and the finished file on disk.
 */
package com.bridetra.sdk.download.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

public class H5DownloadUtil {

    /**
     * The state a web page sees: 5 when the package is installed; 0 when the task's version
     * differs from the asked one (startDown replaces such a task) or a completed task's file is
     * gone; else the task's state.
     */
    public static int getState(Context context, int state, String packageName, String downloadPath,
            String taskVersionCode, String versionCode) {
        if (PackageUtil.isInstalled(context, packageName)) {
            return 5;
        }
        // The version check is skipped when either side is empty. A task "1" asked as "2" gives 0,
        // while a task "1" asked as "" keeps its own state.
        if (!TextUtils.isEmpty(taskVersionCode) && !TextUtils.isEmpty(versionCode)
                && !taskVersionCode.equals(versionCode)) {
            return 0;
        }
        if (state == 3 && !new File(downloadPath).exists()) {
            return 0;
        }
        return state;
    }
}
