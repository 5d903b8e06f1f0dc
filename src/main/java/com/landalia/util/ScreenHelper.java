/*
 * Delivers screen-off broadcasts to one listener, but only while registered. start registers the
 * receiver with the held context, and stop unregisters it. The started flag makes a second start,
 * or a stop with no start before it, do nothing. The listener can be set or replaced at any time,
 * and while it is null, screen-off events are dropped.
 */
package com.landalia.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the screen goes off, between start and stop.
 */
public class ScreenHelper {
    private final Context context;
    private OnScreenListener listener;
    private boolean started = false;

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && listener != null) {
                listener.onScreenEvent();
            }
        }
    };

    public ScreenHelper(Context context) {
        this.context = context;
    }

    public void setOnScreenListener(OnScreenListener listener) {
        this.listener = listener;
    }

    public void start() {
        // The flag also keeps stop from unregistering a receiver that was never registered, which
        // Context rejects with an IllegalArgumentException.
        if (!started) {
            context.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            started = true;
        }
    }

    public void stop() {
        if (started) {
            context.unregisterReceiver(screenReceiver);
            started = false;
        }
    }

    public interface OnScreenListener {
        void onScreenEvent();
    }
}
