// Replacement for the debug log helper (com.debug.log.LogUtil), onto android.util.Log.
package com.debug.log;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "LogUtil";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }
}
