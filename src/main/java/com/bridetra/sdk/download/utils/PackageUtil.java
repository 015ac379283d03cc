/*
 * Wraps PackageManager and intents to check whether a package is installed, launch it, check that
 * a file parses as an APK, and hand an APK to the installer.
 */
package com.bridetra.sdk.download.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

public class PackageUtil {

    public static boolean isInstalled(Context context, String packageName) {
        // A null name counts as not installed and never reaches getPackageInfo.
        if (packageName == null) {
            return false;
        }
        try {
            // Flags 0 ask for basic info only. An unknown name throws NameNotFoundException, which
            // is read as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the package's launch activity; a package without one is left alone.
     */
    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * True when the file reads as an APK.
     */
    public static boolean isApkValid(Context context, String path) {
        // Parsing yields null for a missing, truncated or non-APK file.
        return context.getPackageManager().getPackageArchiveInfo(path, 0) != null;
    }

    /**
     * Hands the APK file to the system installer.
     */
    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file uri with the APK mime type lets the system package installer take the intent.
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context, such as the application, start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
