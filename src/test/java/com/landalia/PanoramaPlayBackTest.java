/*
 * Drives the panorama playback screen under Robolectric. Each test stores a panorama device and
 * opens playback on the list a.mp4, b.mp4, c.mp4 at position 0. It then clicks controls, sends
 * touch events or device broadcasts, and checks the resulting views, toasts, dialogs, stream
 * volume and started intents. The start helper is the entry point every test uses; image,
 * fileName, touch and endY read or drive views, and alarm raises an alarm through the P2PManager
 * singleton and returns the dialog that follows. Each test uses its own device id, so devices and
 * per-device recording folders from one test don't overlap another's.
 */
package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalia.data.Contact;
import com.landalia.global.AppConstants;
import com.landalia.widget.AlarmCloseVoice;
import com.landalia.widget.control.MonitorRangeSeekBar;
import com.p2p.core.P2PManager;
import com.soldedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Playback of a panorama device's recordings, opened as a device's playback entry opens it, with
 * the device stand-in playing the files.
 */
@RunWith(RobolectricTestRunner.class)
public class PanoramaPlayBackTest extends TestSupport {
    /**
     * Stores the device, then builds the playback intent with three files and index 0, so every
     * test opens on a.mp4 with a next file available and no previous one. Wrapping the names in a
     * new ArrayList gives an ArrayList instance rather than the fixed-size view that Arrays.asList
     * returns.
     */
    private PanormaPlayBackActivity start(String id) {
        Contact contact = storeDevice(id, PANORAMA, true);
        return start(playbackIntent(contact, new ArrayList<>(Arrays.asList("a.mp4", "b.mp4", "c.mp4")), 0));
    }

    /**
     * Returns the resource id Robolectric recorded as the source of the ImageView's current
     * drawable, so icons can be compared with R.drawable ids. The view must be an ImageView whose
     * drawable was created from a resource.
     */
    private static int image(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the displayed name of the file now playing.
     */
    private static String fileName(Activity a) {
        return ((TextView) a.findViewById(R.id.tx_file_name)).getText().toString();
    }

    /**
     * Sends one synthetic event at horizontal position x and vertical position 1, with down time,
     * event time and meta state all 0. It then drains the main looper so that work posted by the
     * touch runs before the caller checks state.
     */
    private static void touch(View v, int action, float x) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1, 0));
        idle();
    }

    @Test
    public void playsTheGivenFileAndPauses() throws Exception {
        PanormaPlayBackActivity a = start("7030");
        assertEquals("a.mp4", fileName(a));
        // Playback begins on opening, so the toggle shows the pause icon; each click flips it, and
        // idle lets the posted icon change land.
        assertEquals(R.drawable.selector_playback_pause, image(a, R.id.pause));

        a.findViewById(R.id.pause).performClick();
        idle();
        assertEquals(R.drawable.selector_playback_play, image(a, R.id.pause));
        a.findViewById(R.id.pause).performClick();
        idle();
        assertEquals(R.drawable.selector_playback_pause, image(a, R.id.pause));
    }

    @Test
    public void stepsThroughTheFilesAndKeepsThemOverRecreation() throws Exception {
        PanormaPlayBackActivity a = start("7031");
        a.findViewById(R.id.previous).performClick();
        // At index 0 there is no previous file, so the click only warns; two next clicks then
        // reach c.mp4 (0 to 1 to 2), which shows the index stayed at 0.
        assertEquals(app.getString(R.string.no_previous_file), toast());
        a.findViewById(R.id.next).performClick();
        a.findViewById(R.id.next).performClick();
        assertEquals("c.mp4", fileName(a));
        // Index 2 is the last of three files, so a further next only shows the no-next toast.
        a.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.no_next_file), toast());

        // Recreation must keep the current index: previous from the kept c.mp4 lands on b.mp4,
        // whereas a reset to index 0 would not.
        ActivityController<PanormaPlayBackActivity> controller = controllerOf(a);
        controller.recreate();
        idle();
        a = controller.get();
        a.findViewById(R.id.previous).performClick();
        assertEquals("b.mp4", fileName(a));
    }

    @Test
    public void seeksAndGoesToTheNextFileAtTheEnd() throws Exception {
        PanormaPlayBackActivity a = start("7032");
        MonitorRangeSeekBar bar = (MonitorRangeSeekBar) a.findViewById(R.id.seek_bar);
        // A down and up at half the bar's width must leave 30 as the selected maximum before the
        // device has reported any length.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f);
        assertEquals(30, bar.getSelectedMaxValue());

        // The broadcast reports a maximum of 600 and a current position of 10; a touch at the
        // bar's right end then seeks to the end, which must move playback on to b.mp4.
        deviceSays(new Intent("com.soldedex.PLAYBACK_CHANGE_SEEK").putExtra("max", 600).putExtra("current", 10));
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth());
        assertEquals("b.mp4", fileName(a));
    }

    @Test
    public void fastPlayDisablesTheRecorderUntilItEnds() throws Exception {
        // Fast play opens no dialog, makes the recorder button unclickable and adds the fast label
        // to the screen texts; a second click restores the button and removes the label.
        PanormaPlayBackActivity a = start("7033");
        a.findViewById(R.id.fast).performClick();
        idle();
        assertFalse(dialog().isShowing());
        assertFalse(a.findViewById(R.id.playback_recoder).isClickable());
        assertTrue(texts(a).toString().contains(app.getString(R.string.playback_fast)));

        a.findViewById(R.id.fast).performClick();
        idle();
        assertTrue(a.findViewById(R.id.playback_recoder).isClickable());
        assertFalse(texts(a).toString().contains(app.getString(R.string.playback_fast)));
    }

    @Test
    public void mutesRecordsAndTakesScreenshots() throws Exception {
        // The music stream starts at 4, so muting shows the drop to 0 and unmuting shows the same
        // 4 restored.
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        PanormaPlayBackActivity a = start("7034");
        a.findViewById(R.id.close_voice).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        a.findViewById(R.id.close_voice).performClick();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        a.findViewById(R.id.playback_recoder).performClick();
        assertEquals(app.getString(R.string.recoder_start), toast());
        // Starting a recording must create exactly one entry under VIDEO_DIR/acc1/7034; the second
        // click stops it with a toast that begins with the stop text.
        assertEquals(1, new File(AppConstants.StoragePaths.VIDEO_DIR + "/acc1/7034").list().length);
        a.findViewById(R.id.playback_recoder).performClick();
        assertTrue(toast().startsWith(app.getString(R.string.recoder_stop)));

        a.findViewById(R.id.screen_shot).performClick();
        // The screenshot result is reported later, so the test waits through await on a Check
        // until a toast starting with the capture-success text appears.
        await(new Check() {
            public boolean ok() {
                return toast().startsWith(app.getString(R.string.capture_success));
            }
        });
    }

    @Test
    public void aTapHidesTheTopBarUpwardsAndTheBottomBarDownwards() throws Exception {
        PanormaPlayBackActivity a = start("7035");
        View top = a.findViewById(R.id.r_top);
        View bottom = a.findViewById(R.id.control_bottom);
        // One tap on the parent layout hides both bars: the top bar becomes GONE and ends with a
        // negative Y translation (upward), and the bottom bar becomes INVISIBLE with a positive
        // one (downward).
        a.findViewById(R.id.rl_parent_playback).performClick();

        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.INVISIBLE, bottom.getVisibility());
        assertTrue(endY(top.getAnimation()) < 0);
        assertTrue(endY(bottom.getAnimation()) > 0);
        a.findViewById(R.id.rl_parent_playback).performClick();
        // A second tap brings the top bar back.
        assertEquals(View.VISIBLE, top.getVisibility());
    }

    /**
     * Finds where an animation leaves a view vertically. It initializes the animation with a 10 by
     * 10 size and parent and a start time of 0, samples at 10000 ms so that any animation shorter
     * than that is read at its final state, and returns the Y translation from the transformation
     * matrix. Below zero means up, above zero means down.
     */
    private static float endY(Animation animation) {
        animation.initialize(10, 10, 10, 10);
        animation.setStartTime(0);
        Transformation t = new Transformation();
        animation.getTransformation(10000, t);
        float[] values = new float[9];
        t.getMatrix().getValues(values);
        return values[Matrix.MTRANS_Y];
    }

    /**
     * Raises an alarm for the given id with the arguments 1, 0, 0 through the P2PManager
     * singleton. It then drains the looper so the alarm dialog is built, and returns the dialog
     * now showing.
     */
    private Dialog alarm(String id) {
        P2PManager.getInstance().raiseAlarm(id, 1, 0, 0);
        idle();
        return dialog();
    }

    @Test
    public void alarmCheckEndsPlaybackAndOpensTheDevice() throws Exception {
        PanormaPlayBackActivity a = start("7036");
        Dialog alarm = alarm("7036");
        // The alarm text must name the device as Cam7036.
        assertTrue(texts(alarm).toString().contains("Cam7036"));

        alarm.findViewById(R.id.tv_prompt_confirm).performClick();
        // Confirming schedules delayed work, so the clock is advanced 600 ms. After that, playback
        // must be finishing and must have started PanoramaActivity with requestRecord set to true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(a.isFinishing());
        Intent monitor = shadowOf(a).getNextStartedActivity();
        assertEquals(PanoramaActivity.class.getName(), monitor.getComponent().getClassName());
        assertTrue(monitor.getBooleanExtra("requestRecord", false));
    }

    @Test
    public void alarmClearAndSilence() throws Exception {
        start("7037");
        Dialog alarm = alarm("7037");
        // The siren control is located by type in the dialog's view tree. Clicking it opens a
        // second confirmation dialog, and only after that is confirmed does its label change to
        // the closed text.
        AlarmCloseVoice siren = find(alarm.getWindow().getDecorView(), AlarmCloseVoice.class);
        siren.performClick();
        dialog().findViewById(R.id.tv_prompt_confirm).performClick();
        idle();
        assertEquals(app.getString(R.string.alarm_voice_closed), siren.getText().toString());

        // Clearing via the neutral button also needs a confirmation; it then shows the success
        // toast and dismisses the alarm dialog.
        alarm.findViewById(R.id.tv_prompt_neutral).performClick();
        dialog().findViewById(R.id.tv_prompt_confirm).performClick();
        idle();
        assertEquals(app.getString(R.string.set_wifi_success), toast());
        assertFalse(alarm.isShowing());
    }

    @Test
    public void alarmOfAnUnknownDeviceAsksForItsPassword() throws Exception {
        PanormaPlayBackActivity a = start("7038");
        // Device 7039 is only registered with P2PManager and is not stored through storeDevice, so
        // confirming its alarm leads to a password prompt.
        P2PManager.getInstance().putDevice("7039", null, P2PManager.getInstance().encryptPassword(PASSWORD));
        alarm("7039").findViewById(R.id.tv_prompt_confirm).performClick();
        idle();
        Dialog prompt = dialog();
        // A blank password is refused with a toast; the real one is accepted, and after 600 ms the
        // started screen carries a contact for 7039 whose password is the encrypted form of the
        // password typed.
        type(prompt, R.id.input1, " ", R.id.button1_text);
        assertEquals(app.getString(R.string.input_device_pwd), toast());
        type(prompt, R.id.input1, PASSWORD, R.id.button1_text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        Contact opened = (Contact) shadowOf(a).getNextStartedActivity().getSerializableExtra("contact");
        assertEquals("7039", opened.contactId);
        assertEquals(P2PManager.getInstance().encryptPassword(PASSWORD), opened.getPassword());
    }
}
