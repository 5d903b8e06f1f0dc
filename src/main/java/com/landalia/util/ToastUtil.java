/*
 * Shows short or long toasts from any thread. Every public form ends in toast, which resolves
 * resource ids with the caller's context and switches to the application context. It then shows
 * the toast at once on the main thread or posts the show to a main-looper handler. The millisecond
 * forms pick one of the two toast lengths through duration, and the names from showToast onward
 * forward to show.
 */
package com.landalia.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts through the application context, posted to the main thread when called off it.
 * The other names are the forms the screens call.
 */
public final class ToastUtil {

    /**
     * Bound to the main looper when the class loads, so a post from any worker thread runs on the
     * UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ToastUtil() {
    }

    private static void toast(Context context, final CharSequence text, final int duration) {
        // The application context is used for the toast itself, so a toast posted from a
        // background thread and shown later holds no activity.
        final Context app = context.getApplicationContext();
        // Comparing loopers tells whether the caller is already on the main thread; any other
        // thread has its toast posted to MAIN instead of built in place.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, text, duration).show();
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(app, text, duration).show();
                }
            });
        }
    }

    /**
     * Toast has only two lengths, so the requested milliseconds are bucketed: 3000 gives
     * LENGTH_LONG, while 2000 or less, including zero and negative values, gives LENGTH_SHORT.
     */
    private static int duration(int ms) {
        return ms > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
    }

    public static void show(Context context, int resId) {
        toast(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void show(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, int resId, int ms) {
        toast(context, context.getString(resId), duration(ms));
    }

    public static void show(Context context, CharSequence text, int ms) {
        toast(context, text, duration(ms));
    }

    public static void showLong(Context context, int resId) {
        toast(context, context.getString(resId), Toast.LENGTH_LONG);
    }

    public static void showLong(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_LONG);
    }

    public static void showToast(Context context, int resId) { show(context, resId); }
    public static void showToast(Context context, CharSequence text) { show(context, text); }
    public static void showToast(Context context, int resId, int ms) { show(context, resId, ms); }
    public static void showToast(Context context, CharSequence text, int ms) { show(context, text, ms); }
    public static void showText(Context context, CharSequence text) { show(context, text); }
    public static void showTextToast(Context context, CharSequence text) { show(context, text); }
    public static void showMessage(Context context, CharSequence text) { show(context, text); }
    public static void showError(Context context, CharSequence text) { show(context, text); }
    public static void showShort(Context context, int resId) { show(context, resId); }
    public static void showShort(Context context, CharSequence text) { show(context, text); }
    public static void showErrorToast(Context context, CharSequence text) { show(context, text); }
}
