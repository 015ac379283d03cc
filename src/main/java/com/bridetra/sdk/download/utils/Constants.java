package com.bridetra.sdk.download.utils;

import android.os.Environment;

/**
 * The path ends with a slash, so file names append directly.
 */
public class Constants {
        /** path which downloaded data is write to */
        public static final String DOWNLOAD_FOLDER = Environment.getExternalStorageDirectory() + "/Download/";
}
