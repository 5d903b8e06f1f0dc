// Replacement for the vendor's analytics: logs each event with android.util.Log; nothing is sent
// anywhere. onEventEnd also logs how long since onEventStart.
package com.p2p.core.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class EventReporter {

    private static final String TAG = "EventReporter";
    private static final Map<String, Long> startTimes = new HashMap<>();

    public static void onEvent(Context context, String eventId, String label) {
        record("event", eventId, label);
    }

    public static void reportEvent(Context context, String eventId, String label) {
        record("event", eventId, label);
    }

    public static synchronized void onEventStart(Context context, String eventId, String label) {
        startTimes.put(eventId, SystemClock.elapsedRealtime());
        record("start", eventId, label);
    }

    public static synchronized void onEventEnd(Context context, String eventId, String label) {
        Long start = startTimes.remove(eventId);
        record("end", eventId, start == null ? label : label + " (" + (SystemClock.elapsedRealtime() - start) + " ms)");
    }

    private static void record(String kind, String eventId, String label) {
        Log.i(TAG, kind + " " + eventId + " " + label);
    }
}
