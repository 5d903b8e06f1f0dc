/*
 * Drives the white-light schedule screens under Robolectric and checks what reaches P2PManager's
 * schedule store for device 1000001. open() goes from sign-in through the device's settings to the
 * schedule list. editor() builds the schedule screen from the intent the list started for a
 * result, and save() clicks save and hands that screen's result back to the list, so editor()
 * comes before save() for the same request. deviceTable() asks P2PManager for the table and
 * catches the broadcast reply. record() and slot() build and cut the 8-byte entries the assertions
 * compare.
 */
package com.landalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.landalia.activity.AddWhiteLightScheduleActivity;
import com.landalia.activity.MainControlActivity;
import com.landalia.activity.WhiteLightActivity;
import com.landalia.data.Contact;
import com.p2p.core.P2PManager;
import com.soldedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * White-light schedules from a device's settings: the device's 48-byte table read, listed, added,
 * edited, switched and deleted, and each change sent to the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteLightTest extends TestSupport {

    /**
     * The id 1000001 and the string "1" are the values the tests pass to putDevice and that
     * deviceTable passes to getScheduleData.
     */
    private final Contact porch = contact("1000001", "Porch", "1");
    private MainControlActivity settings;

    /** Home, the settings of the device (put on the stand-in before), and its white-light row: the list of the device's table. */
    private WhiteLightActivity open() throws Exception {
        signIn("album-union");
        store(porch);
        settings = deviceSettings();
        click(settings, R.id.btn_ctl_white_light);
        return startNext(WhiteLightActivity.class);
    }

    /** The table the device keeps, read back as the app reads it. */
    private byte[] deviceTable() {
        // A one-element array lets the anonymous receiver pass its bytes out through a final
        // local; the result stays null if no broadcast arrives.
        final byte[][] table = new byte[1][];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                table[0] = intent.getByteArrayExtra("data");
            }
        };
        // Registered before the request so the reply is not missed, and unregistered after idle()
        // so each call hears only its own reply.
        app.registerReceiver(receiver, new IntentFilter("com.soldedex.RET_GET_SCHEDULE"));
        P2PManager.getInstance().getScheduleData("1000001", "1");
        idle();
        app.unregisterReceiver(receiver);
        return table[0];
    }

    /**
     * Builds one 8-byte entry: leading bytes -7, 0, 1, then hour, minute, on, enabled and a
     * trailing 0; record(7, 30, 0, 1) gives {-7, 0, 1, 7, 30, 0, 1, 0}.
     */
    private static byte[] record(int hour, int min, int on, int enabled) {
        return new byte[]{-7, 0, 1, (byte) hour, (byte) min, (byte) on, (byte) enabled, 0};
    }

    /**
     * Copies entry i from a table of 8-byte slots; slot(t, 1) takes bytes 8 to 15, and an index
     * past the table's end makes System.arraycopy throw.
     */
    private static byte[] slot(byte[] table, int i) {
        byte[] r = new byte[8];
        System.arraycopy(table, 8 * i, r, 0, 8);
        return r;
    }

    /** Drags a picker by the given number of items (negative: toward later items). */
    private static void drag(View pick, int items) {
        // One item is taken as 40 dp, turned into pixels by the screen density; at density 1.0,
        // drag(p, -7) moves from y 500 up to 220.
        float step = 40 * pick.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        pick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 500, 0));
        for (int i = 1; i <= Math.abs(items); i++) {
            float y = 500 + Integer.signum(items) * i * step;
            pick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        pick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 500 + items * step, 0));
    }

    /** The schedule screen the list opened for its result, its answer handed back to the list. */
    private AddWhiteLightScheduleActivity editor(WhiteLightActivity list) {
        // peek leaves the request queued, so save() can later take the same request with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AddWhiteLightScheduleActivity.class, intent).setup().get();
    }

    private static void save(WhiteLightActivity list, AddWhiteLightScheduleActivity editor) {
        click(editor, R.id.save);
        // The editor's result code and intent are read after the save click and passed to
        // receiveResult, which delivers them to the list as an activity result; idle() then lets
        // the list's posted work run.
        ShadowActivity shadow = shadowOf(editor);
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    private static View row(WhiteLightActivity list, int i) {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.rl_whitelight);
        texts(rows);
        return rows.getChildAt(i);
    }

    @Test
    public void aScheduleAddedIsSentToTheDeviceAndReadBack() throws Exception {
        // The device is registered before open() so the settings screen finds it; with no table
        // sent yet, the list opens with its add panel shown.
        P2PManager.getInstance().putDevice("1000001", null, "1");
        WhiteLightActivity list = open();
        assertEquals(View.VISIBLE, list.findViewById(R.id.ll_add_new_whitelight).getVisibility());

        click(list, R.id.img_add_whitelight_setting);
        AddWhiteLightScheduleActivity editor = editor(list);
        // From a new entry's starting values, the hour picker moves 7 items and the minute picker
        // 30, which the list must then show as 07:30.
        drag(editor.findViewById(R.id.pickview_hour), -7);
        drag(editor.findViewById(R.id.pickview_minute), -30);
        ((ListView) editor.findViewById(R.id.list_open_or_close)).performItemClick(null, 1, 1);
        save(list, editor);

        List<String> texts = texts(list);
        assertTrue(texts.toString(), texts.contains("07:30") && texts.contains("Light off"));
        assertArrayEquals(record(7, 30, 0, 1), slot(deviceTable(), 0));

        // the settings row reads the table again from the device
        click(settings, R.id.btn_ctl_white_light);
        assertTrue(texts(startNext(WhiteLightActivity.class)).contains("07:30"));
    }

    @Test
    public void schedulesAreListedInTimeOrderSwitchedEditedAndDeleted() throws Exception {
        // Two entries are stored out of time order, 20:00 on before 07:30 off, in a 48-byte table
        // of six 8-byte slots.
        byte[] table = new byte[48];
        System.arraycopy(record(20, 0, 1, 1), 0, table, 0, 8);
        System.arraycopy(record(7, 30, 0, 1), 0, table, 8, 8);
        P2PManager.getInstance().putDevice("1000001", null, "1");
        P2PManager.getInstance().sendScheduleData("1000001", "1", table);
        WhiteLightActivity list = open();
        List<String> texts = texts(list);
        // The list sorts by time, so 07:30 comes first even though it sits in slot 1.
        assertTrue(texts.indexOf("07:30") < texts.indexOf("20:00"));

        // switching the first one off sends the table in list order
        row(list, 0).findViewById(R.id.sv_wl_enable).performClick();
        idle();
        byte[] sent = deviceTable();
        // The switch clears only the enabled byte of the 07:30 entry, and the whole table is
        // resent with 07:30 now in slot 0.
        assertArrayEquals(record(7, 30, 0, 0), slot(sent, 0));
        assertArrayEquals(record(20, 0, 1, 1), slot(sent, 1));

        // editing starts the pickers on the entry's time
        row(list, 0).performClick();
        AddWhiteLightScheduleActivity editor = editor(list);
        assertEquals("Edit schedule", ((android.widget.TextView) editor.findViewById(R.id.tv_title)).getText().toString());
        // One item forward from 07:30 gives 07:31, stored as 31 in byte 4, which is slot 0's
        // minute byte.
        drag(editor.findViewById(R.id.pickview_minute), -1);
        save(list, editor);
        assertTrue(texts(list).contains("07:31"));
        assertEquals(31, slot(deviceTable(), 0)[4]);

        // Each pass deletes whatever is in row 0 and confirms the dialog, so two passes remove
        // both entries.
        for (int i = 0; i < 2; i++) {
            row(list, 0).findViewById(R.id.tv_wl_delete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm2_confirm).performClick();
            idle();
        }
        assertEquals(View.VISIBLE, list.findViewById(R.id.ll_add_new_whitelight).getVisibility());
        // An emptied table is all zeros except byte 0, which is -7, and byte 2, which is 2 (an
        // entry's byte 2 is 1).
        byte[] empty = new byte[48];
        empty[0] = -7;
        empty[2] = 2;
        assertArrayEquals(empty, deviceTable());
    }
}
