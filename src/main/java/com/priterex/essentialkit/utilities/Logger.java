/*
 * Writes debug and error lines to logcat under one shared tag.
 */
package com.priterex.essentialkit.utilities;

import android.util.Log;

public class Logger {
    private static final String TAG = "EssentialKit";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
