/*
 * Tests live view and playback of non-panorama cameras (device type 0) and the NVR channel list.
 * Each test stores a device and opens the activity through an intent or a home row. It then checks
 * visible texts, toasts, files written and counters read back from the device through deviceState.
 */
package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.landalia.activity.MainControlActivity;
import com.landalia.data.Contact;
import com.landalia.global.AppConstants;
import com.landalia.util.PlaybackEntry;
import com.p2p.core.P2PManager;
import com.soldedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The live view and playback of cameras that are not panorama ones, and the NVR channels.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorAndPlayBackTest extends TestSupport {

    @Test
    public void alarmMonitorConnectsRecordsAndOpensTheDoor() throws Exception {
        // The extras ask for recording at start and for the door button; the stored password lets
        // the view connect with no prompt.
        Intent intent = monitorIntent(storeDevice("7050", 0, true), 0)
                .putExtra("requestRecord", true).putExtra("isSurpportOpenDoor", true);
        Activity a = start(intent);

        assertTrue(a instanceof MonitorActivity);
        assertTrue(texts(a).contains(app.getString(R.string.monitor_connected)));
        assertEquals(app.getString(R.string.recoder_start), toast());
        // Recording at start must leave exactly one file in this device's folder under the video
        // directory.
        assertEquals(1, new File(AppConstants.StoragePaths.VIDEO_DIR + "/acc1/7050").list().length);
        a.findViewById(R.id.iv_monitor_open_door).performClick();
        assertEquals(1, deviceState("7050", "doorOpenCount"));
    }

    @Test
    public void asksForThePasswordThenOpensTheSettings() throws Exception {
        Activity a = start(monitorIntent(storeDevice("7051", 0, false), 0));
        // Without the door extra the door button stays hidden, and with no stored password a
        // prompt opens.
        assertEquals(View.GONE, a.findViewById(R.id.iv_monitor_open_door).getVisibility());
        Dialog prompt = dialog();
        // An empty entry is refused with a toast and the prompt stays open, so the right password
        // is typed into the same dialog.
        type(prompt, R.id.et_pwd, "", R.id.tx_ok);
        assertEquals(app.getString(R.string.input_device_pwd), toast());
        type(prompt, R.id.et_pwd, PASSWORD, R.id.tx_ok);
        assertTrue(texts(a).contains(app.getString(R.string.monitor_connected)));

        a.findViewById(R.id.iv_monitor_set).performClick();
        idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainControlActivity.class.getName(), next.getComponent().getClassName());
        // Opening settings also finishes the live view.
        assertTrue(a.isFinishing());
    }

    @Test
    public void unreachableCameraLeavesTheLiveView() throws Exception {
        storeDevice("7052", 0, true);
        // Marked unreachable after storing, so the live view opened from the list must end up
        // finishing.
        P2PManager.getInstance().setReachable("7052", false);
        assertTrue(liveView(MonitorActivity.class).isFinishing());
    }

    @Test
    public void playsAndPausesARecording() throws Exception {
        Contact camera = storeDevice("7053", 0, true);
        // Index 1 picks the second file, y.mp4; its time line starts at 00:00 of a 01:00
        // recording.
        Activity a = start(playbackIntent(camera, new ArrayList<>(Arrays.asList("x.mp4", "y.mp4")), 1));
        assertTrue(a instanceof PlayBackActivity);
        assertTrue(texts(a).contains("y.mp4"));
        assertTrue(texts(a).contains("00:00 / 01:00"));

        View pause = a.findViewById(R.id.iv_playback_pause);
        pause.performClick();
        idle();
        // Each tap flips the button between the play and pause drawables, compared by the resource
        // they were created from.
        assertEquals(R.drawable.selector_playback_play, shadowOf(((ImageView) pause).getDrawable()).getCreatedFromResId());
        pause.performClick();
        idle();
        assertEquals(R.drawable.selector_playback_pause, shadowOf(((ImageView) pause).getDrawable()).getCreatedFromResId());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void nvrChannelPlaysOnlyTheRecordingOfThatChannel() throws Exception {
        signIn("nvr-owner");
        // Only channel 2 has a recording; list position 2 plays it and position 1 must show the
        // open-failure text, so positions match channel numbers.
        storeDevice("7054", 0, true).contactType = PlaybackEntry.TYPE_NVR;
        P2PManager.getInstance().addRecording("7054", "2");
        tapRow(home(), 0, R.id.btn_device_playback);
        ListView channels = (ListView) startNext(NVRPlaybackListActivity.class).findViewById(R.id.lv_nvrlist);

        shadowOf(channels).performItemClick(2);
        List<String> shown = texts(startNext(NVRPlayBackActivity.class));
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.nvr_channel, "2")) && shown.contains("00:00 / 01:00"));
        shadowOf(channels).performItemClick(1);
        assertTrue(texts(startNext(NVRPlayBackActivity.class)).contains(app.getString(R.string.playback_open_failed)));
    }
}
