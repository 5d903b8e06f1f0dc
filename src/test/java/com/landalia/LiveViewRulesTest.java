/*
 * Checks two behaviours of the live and playback views by feeding device broadcasts through
 * deviceSays. The first is how sensor reports fill the sensor popup. The second is that a repeated
 * alarm leaves an open password dialog in place. Reports are built byte by byte by report(int...)
 * and sent by report(byte[]).
 */
package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.landalia.data.Contact;
import com.landalia.widget.menulist.MenuItemView;
import com.landalia.widget.menulist.MenuRecycleView;
import com.soldedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules the live view and playback rest on: the sensor report, and repeated alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewRulesTest extends TestSupport {

    /** A sensor report: the 14-byte header and wireless records of 24 bytes (kind, id, lamp state). */
    private static byte[] report(int... ids) {
        // For n ids the array has 14 + 24n bytes, with byte 9 holding n and byte 10 holding 24n;
        // report(1, 2) gives 62 bytes with 2 and 48 there. Each record starts at 14 + 24i and
        // holds 5, then the id one byte on and 2 four bytes on.
        byte[] data = new byte[14 + 24 * ids.length];
        data[9] = (byte) ids.length;
        data[10] = (byte) (24 * ids.length);
        for (int i = 0; i < ids.length; i++) {
            data[14 + 24 * i] = 5;
            data[14 + 24 * i + 1] = (byte) ids[i];
            data[14 + 24 * i + 4] = 2;
        }
        return data;
    }

    /**
     * Wraps the bytes in the sensor work-mode reply broadcast, with boption 1.
     */
    private void report(byte[] data) {
        deviceSays(new Intent("com.soldedex.RET_GET_SENSOR_WORKMODE").putExtra("boption", (byte) 1)
                .putExtra("data", data));
    }

    @Test
    public void sensorReportsAddEachControlSensorOnceAndShortOnesNothing() throws Exception {
        Contact contact = storeDevice("7060", PANORAMA, true);
        Activity a = start(monitorIntent(contact, 0));
        // 13 bytes is one short of the header and must add no rows; the next two reports share id
        // 2, so ids 1, 2 and 3 must give exactly three rows.
        report(new byte[13]);
        report(report(1, 2));
        report(report(2, 3));

        MenuRecycleView menu = (MenuRecycleView) a.findViewById(R.id.control_list);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Clicks each menu item of function type 1, which opens the sensor popup read next.
            if (((MenuItemView) menu.getChildAt(i)).getFunType() == 1) {
                menu.getChildAt(i).performClick();
            }
        }
        ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lv_sensor);
        assertEquals(3, rows.getCount());
        shadowOf(rows).performItemClick(2);
        assertEquals((byte) 2, deviceState("7060", "lastSensorCommand"));
    }

    @Test
    public void aRepeatedPushAlarmKeepsItsOpenPasswordDialog() throws Exception {
        Contact contact = storeDevice("7061", PANORAMA, true);
        start(playbackIntent(contact, new ArrayList<>(Arrays.asList("a.mp4")), 0));
        Intent alarm = new Intent("com.soldedex.MONITOR_NEWDEVICEALARMING").putExtra("messagetype", 1)
                .putExtra("alarm_id", "7099").putExtra("alarm_type", 1);
        // A fresh copy of the same alarm each time, so both deliveries carry identical extras;
        // confirming the prompt opens the password dialog that the second alarm must leave in
        // place.
        deviceSays(new Intent(alarm));
        dialog().findViewById(R.id.tv_prompt_confirm).performClick();
        Dialog passwordDialog = dialog();

        deviceSays(new Intent(alarm));
        assertSame(passwordDialog, dialog());
    }
}
