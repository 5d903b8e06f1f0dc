/*
 * Translates P2PManager callbacks into com.soldedex.* broadcasts. install registers one instance,
 * built on the application context, as the manager's listener. Each callback builds an intent
 * through intent(), which stamps the device id, then adds the extras that action's receivers read
 * and passes it to send(). Acks become ACK_RET_ plus the command, and most results become RET_
 * plus the command. Calls, watcher counts, playback, alarms and search end use fixed names, and
 * the playback and search-end broadcasts carry no device id.
 */
package com.landalia.global;

import android.content.Context;
import android.content.Intent;

import com.p2p.core.P2PListener;
import com.p2p.core.P2PManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Turns the device answers of P2PManager into the app's com.soldedex.* broadcasts, with the
 * actions and extras the screens' receivers read. Sent from the app context to this package only.
 * Every answer carries "deviceId"; "contactId" holds the same id for the receivers that read that.
 */
public class P2PBroadcastBridge implements P2PListener {
    private static final String PREFIX = "com.soldedex.";
    private final Context context;

    private P2PBroadcastBridge(Context context) {
        this.context = context;
    }

    public static void install(Context context) {
        // The application context is used so that the bridge does not hold on to any screen.
        P2PManager.getInstance().setListener(new P2PBroadcastBridge(context.getApplicationContext()));
    }

    @Override
    public void onCallEvent(String deviceId, int event, int code, String message) {
        Intent intent;
        if (event == CALL_ACCEPT) {
            intent = intent("P2P_ACCEPT", deviceId);
        } else if (event == CALL_READY) {
            intent = intent("P2P_READY", deviceId);
        } else if (event == CALL_DISPLAY) {
            intent = intent("RET_P2PDISPLAY", deviceId);
        } else {
            // Any event other than accept, ready or display is sent as a reject, carrying the code
            // and message.
            intent = intent("P2P_REJECT", deviceId);
            intent.putExtra("code", code);
            intent.putExtra("error", message);
        }
        send(intent);
    }

    @Override
    public void onWatcherCount(String deviceId, int count) {
        Intent intent = intent("P2P_MONITOR_NUMBER_CHANGE", deviceId);
        intent.putExtra("number", count);
        send(intent);
    }

    @Override
    public void onAck(String command, String deviceId, int result, int msgId) {
        // The action comes from the command name: for example, a command "GET_X" gives
        // com.soldedex.ACK_RET_GET_X.
        Intent intent = intent("ACK_RET_" + command, deviceId);
        // The visitor password ack reports its code under "state".
        intent.putExtra(SET_VISITOR_DEVICE_PASSWORD.equals(command) ? "state" : "result", result);
        intent.putExtra("msgId", msgId);
        send(intent);
    }

    @Override
    public void onResult(String command, String deviceId, int result, byte[] data) {
        Intent intent;
        // Deleting a bound alarm id uses the bare command as the action, with the result under
        // deleteResult and resultType fixed at 1.
        if (DELETE_BINDALARM_ID.equals(command)) {
            intent = intent(DELETE_BINDALARM_ID, deviceId);
            intent.putExtra("deleteResult", result);
            intent.putExtra("resultType", 1);
        } else if (LAMP_STATUS.equals(command)) {
            intent = intent("GET_LAMP_STATUS", deviceId);
            intent.putExtra("result", result);
        } else if (GET_RECORD_FILES.equals(command)) {
            // the file names, one a line, as a list
            intent = intent("RET_" + command, deviceId);
            // The payload is decoded as UTF-8 and split on newlines. For example, "a.mp4\nb.mp4"
            // gives [a.mp4, b.mp4], and an empty payload gives an empty list.
            String names = new String(data, Charset.forName("UTF-8"));
            intent.putStringArrayListExtra("files", new ArrayList<String>(
                    names.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(names.split("\n"))));
        } else if (SET_AP_STA_WIFI_INFO.equals(command)) {
            intent = intent("RET_" + command, deviceId);
            intent.putExtra("option", result);
        } else if (GET_SENSOR_WORKMODE.equals(command) || KEEP_CLIENT.equals(command)) {
            intent = intent("RET_" + command, deviceId);
            // The result is narrowed to a byte, so 258 becomes 2; iSrcID is the id parsed as a
            // number.
            intent.putExtra("boption", (byte) result);
            intent.putExtra("iSrcID", numericId(deviceId));
        } else {
            intent = intent("RET_" + command, deviceId);
            intent.putExtra("result", result);
        }
        // The raw bytes go along whenever present, even when they were already decoded into the
        // file list.
        if (data != null) {
            intent.putExtra("data", data);
        }
        send(intent);
    }

    @Override
    public void onPlaybackState(int state) {
        Intent intent = new Intent(PREFIX + "PLAYBACK_CHANGE_STATE");
        intent.putExtra("state", state);
        send(intent);
    }

    @Override
    public void onPlaybackProgress(int max, int current) {
        Intent intent = new Intent(PREFIX + "PLAYBACK_CHANGE_SEEK");
        intent.putExtra("max", max);
        intent.putExtra("current", current);
        send(intent);
    }

    @Override
    public void onAlarm(String deviceId, int alarmType, int group, int item, int mainType, int subType) {
        // messagetype 2: a pass-through alarm, whose device id is in "contactId".
        Intent intent = intent("MONITOR_NEWDEVICEALARMING", deviceId);
        intent.putExtra("messagetype", 2);
        // AlarmRecorder reads the id from "contactId" for messagetype 2, so alarm_id only
        // duplicates it.
        intent.putExtra("alarm_id", deviceId);
        intent.putExtra("alarm_type", alarmType);
        intent.putExtra("isCustomCmdAlarm", false);
        intent.putExtra("group", group);
        intent.putExtra("item", item);
        intent.putExtra("isSupport", false);
        intent.putExtra("isSupportDelete", true);
        intent.putExtra("subType", subType);
        intent.putExtra("mainType", mainType);
        intent.putExtra("customMsg", "");
        send(intent);
    }

    @Override
    public void onSearchEnd() {
        send(new Intent(PREFIX + "LOCAL_DEVICE_SEARCH_END"));
    }

    private Intent intent(String action, String deviceId) {
        Intent intent = new Intent(PREFIX + action);
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("contactId", deviceId);
        return intent;
    }

    private void send(Intent intent) {
        // Restricting the package limits delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static int numericId(String deviceId) {
        try {
            return Integer.parseInt(deviceId);
        } catch (NumberFormatException e) {
            // A non-numeric or null id, such as "ab12", gives 0.
            return 0;
        }
    }
}
