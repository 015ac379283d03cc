/*
 * Turns resource names into ids through Resources.getIdentifier, with one helper per resource
 * type. This lets code find views, layouts, strings and styles by name.
 */
package com.bridetra.sdk.download.utils;

import android.content.Context;

/**
 * Looks resources up by name in the host app's package, where the SDK's resources are merged.
 */
public class ResourceUtil {

    public static String getString(Context context, String name) {
        return context.getString(getStringId(context, name));
    }

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // An unknown name returns 0 instead of throwing. A misspelled name shows up later as a
        // missing-resource error or a null view.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
