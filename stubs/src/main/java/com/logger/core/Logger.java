// Replacement for the logger library (com.logger.core.Logger), onto android.util.Log.
package com.logger.core;

import android.util.Log;

public class Logger {

    private static final String TAG = "Logger";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
