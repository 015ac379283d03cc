/*
 * Reads a boolean from the named private preferences file, giving false when the key is absent.
 */
package com.bridetra.sdk.download.utils;

import android.content.Context;

public class SharePreUtil {

    public static boolean getBoolean(String fileName, Context context, String key) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getBoolean(key, false);
    }
}
