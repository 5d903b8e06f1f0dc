/*
 * Tests the panorama live view under Robolectric, covering connecting, password prompts, network
 * loss, audio, talking, recording, screenshots, full screen, view modes, settings, locks, sensors,
 * lights, remote pictures and leaving. Each test stores a device, opens the view through
 * monitorIntent, then drives buttons, menu items, popups and dialogs. It checks texts, toasts,
 * files, Unity messages and device counters read back with deviceState. The helpers find menu
 * items by function type and read the latest popup from the Robolectric application shadow.
 */
package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.landalia.activity.MainControlActivity;
import com.landalia.data.Contact;
import com.landalia.global.AppConstants;
import com.landalia.global.ContactCache;
import com.landalia.widget.MonitorLoadErrorView;
import com.landalia.widget.PhotoPreviewDialog;
import com.landalia.widget.control.PanDisplayView;
import com.landalia.widget.control.PanFunctionView;
import com.landalia.widget.menulist.MenuItemView;
import com.landalia.widget.menulist.MenuRecycleView;
import com.p2p.core.P2PManager;
import com.soldedex.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/**
 * The live panorama view, opened as the device list opens it, on a device the stand-in plays.
 */
@RunWith(RobolectricTestRunner.class)
public class PanoramaLiveViewTest extends TestSupport {
    /**
     * connectType goes into the monitor intent; the tests use 1 for a hotspot link and 0
     * otherwise.
     */
    private PanoramaActivity start(Contact contact, int connectType) {
        return start(monitorIntent(contact, connectType));
    }

    /**
     * First attached menu child with the given function type, or null if none matches. The tests
     * use 0 for remote pictures, 1 for sensors, 2 for the door, 3 for the lamp and 4 for the white
     * light.
     */
    private MenuItemView menuItem(Activity a, int funType) {
        MenuRecycleView list = (MenuRecycleView) a.findViewById(R.id.control_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            MenuItemView item = (MenuItemView) list.getChildAt(i);
            if (item.getFunType() == funType) {
                return item;
            }
        }
        return null;
    }

    /**
     * The popup shown most recently in the app, which is the one the last menu tap opened.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Spaces taps past the record button's guard, then runs queued main-thread work so the tap's
     * effects are visible to the next assertion.
     */
    private static void click(View v) throws InterruptedException {
        Thread.sleep(510); // the record button ignores taps closer than 500 ms
        v.performClick();
        idle();
    }

    @Test
    public void opensAndConnectsWithTheStoredPassword() throws Exception {
        // True stores the password, so the view must connect with no prompt and hide the header.
        PanoramaActivity a = start(storeDevice("7001", PANORAMA, true), 0);

        assertEquals(View.GONE, a.findViewById(R.id.header_view).getVisibility());
        List<String> shown = texts(a);
        assertTrue(shown.toString(), shown.contains("1 watching"));
        // A timestamp of the form yyyy-MM-dd HH:mm:ss must appear among the shown texts.
        assertTrue(shown.toString(), shown.toString().matches(".*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
        // The transfer rate shows only once time passes; one second of idle brings up "0 KB/s".
        idleFor(1000);
        assertTrue(texts(a).contains("0 KB/s"));
        // The preview is started in Unity with an empty message, and the device then counts one
        // watcher.
        assertEquals("", UnityPlayer.getLastMessage("Manager", "StartPreview"));
        assertEquals(1, deviceState("7001", "watchers"));
    }

    @Test
    public void asksForThePasswordWhenNoneIsStoredAndChecksIt() throws Exception {
        PanoramaActivity a = start(storeDevice("7002", PANORAMA, false), 0);
        Dialog prompt = dialog();

        // Blank input counts as empty, and the 31-character entry is refused as invalid; only the
        // correct password closes the prompt.
        type(prompt, R.id.et_pwd, "  ", R.id.tx_ok);
        assertEquals(app.getString(R.string.input_device_pwd), toast());
        type(prompt, R.id.et_pwd, "1234567890123456789012345678901", R.id.tx_ok);
        assertEquals(app.getString(R.string.device_password_invalid), toast());
        type(prompt, R.id.et_pwd, PASSWORD, R.id.tx_ok);

        assertFalse(prompt.isShowing());
        assertEquals(View.GONE, a.findViewById(R.id.header_view).getVisibility());
        // The accepted password is kept in ContactCache in the form encryptPassword produces.
        Contact stored = ContactCache.getInstance().getContact("7002");
        assertEquals(P2PManager.getInstance().encryptPassword(PASSWORD), stored.contactPassword);
    }

    @Test
    public void refusedPasswordShowsTheErrorAndAsksAgain() throws Exception {
        Contact contact = storeDevice("7003", PANORAMA, true);
        // The stored password is one the device refuses, so the view must show the error and open
        // the prompt.
        contact.contactPassword = P2PManager.getInstance().encryptPassword("999");
        PanoramaActivity a = start(contact, 0);

        assertTrue(texts(a).contains("password error"));
        Dialog prompt = dialog();
        assertTrue(prompt.isShowing());
        type(prompt, R.id.et_pwd, PASSWORD, R.id.tx_ok);
        // After the right password the error text goes away and the header hides, as on a normal
        // connect.
        assertFalse(texts(a).contains("password error"));
        assertEquals(View.GONE, a.findViewById(R.id.header_view).getVisibility());
    }

    @Test
    public void lostNetworkWaitsOnAHotspotLinkAndLeavesOtherwise() throws Exception {
        storeDevice("7005", PANORAMA, true);
        // Unreachable over an ordinary link, the view finishes at once; over a hotspot link it
        // waits with a dialog and finishes only when that dialog is confirmed.
        P2PManager.getInstance().setReachable("7005", false);
        assertTrue(liveView(PanoramaActivity.class).isFinishing());

        Contact onHotspot = storeDevice("7004", PANORAMA, true);
        P2PManager.getInstance().setReachable("7004", false);
        PanoramaActivity hotspot = start(onHotspot, 1);
        Dialog wait = dialog();
        assertTrue(texts(wait).contains(app.getString(R.string.device_wait_network)));
        assertFalse(hotspot.isFinishing());
        wait.findViewById(R.id.tv_confirm_button).performClick();
        assertTrue(hotspot.isFinishing());
    }

    @Test
    public void errorViewRefreshConnectsAgain() throws Exception {
        PanoramaActivity a = start(storeDevice("7006", PANORAMA, true), 0);
        // A reject broadcast with code 5 puts up the error view with the broadcast's error text.
        deviceSays(new Intent("com.soldedex.P2P_REJECT").putExtra("code", 5).putExtra("error", "timeout"));
        assertTrue(texts(a).contains("timeout"));

        a.findViewById(R.id.tx_monitor_refresh).performClick();
        idle();
        assertEquals(null, find(a.getWindow().getDecorView(), MonitorLoadErrorView.class));
        // Refresh removes the error view and connects again; the watcher count reaches 2, one for
        // each connect.
        assertEquals(2, deviceState("7006", "watchers"));
    }

    @Test
    public void muteAndUnmute() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        // Starting at volume 5 shows that unmuting restores the level from before the mute.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        PanoramaActivity a = start(storeDevice("7007", PANORAMA, true), 0);

        a.findViewById(R.id.iv_p_voice).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        a.findViewById(R.id.iv_p_voice).performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void pushToTalk() throws Exception {
        PanoramaActivity a = start(storeDevice("7008", PANORAMA, true), 0);
        View speak = a.findViewById(R.id.iv_p_speak);

        // Holding the button down talks and shows the speaking text; lifting it stops both, read
        // back through managerState.
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(texts(a).contains(app.getString(R.string.monitor_speaking)));
        assertEquals(true, managerState("talking"));
        speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(texts(a).contains(app.getString(R.string.monitor_speaking)));
        assertEquals(false, managerState("talking"));
    }

    @Test
    public void doorbellSpeakButtonTogglesTheIntercom() throws Exception {
        Contact doorbell = storeDevice("7022", PANORAMA, true);
        // With contact type 5 the speak button toggles the intercom on each tap instead of talking
        // only while held.
        doorbell.contactType = 5;
        PanoramaActivity a = start(doorbell, 0);

        a.findViewById(R.id.iv_p_speak).performClick();
        assertTrue(texts(a).contains(app.getString(R.string.monitor_speaking)));
        assertEquals(true, managerState("talking"));
        a.findViewById(R.id.iv_p_speak).performClick();
        assertEquals(false, managerState("talking"));
    }

    @Test
    public void recordsTheVideoToAFile() throws Exception {
        PanoramaActivity a = start(storeDevice("7009", PANORAMA, true), 0);

        // The first tap starts recording and writes one file in this device's folder; the second
        // tap stops it with the stop toast.
        click(a.findViewById(R.id.iv_p_video));
        assertEquals(app.getString(R.string.recoder_start), toast());
        File[] files = new File(AppConstants.StoragePaths.VIDEO_DIR + "/acc1/7009").listFiles();
        assertEquals(1, files.length);
        click(a.findViewById(R.id.iv_p_video));
        assertTrue(toast().startsWith(app.getString(R.string.recoder_stop)));
    }

    @Test
    public void screenshotIsSavedAndPreviewed() throws Exception {
        final PanoramaActivity a = start(storeDevice("7010", PANORAMA, true), 0);

        // The capture finishes asynchronously, so the test waits for the thumbnail view before
        // checking the toast and the file.
        a.findViewById(R.id.iv_p_screenshot).performClick();
        await(new Check() {
            public boolean ok() {
                return a.findViewById(R.id.iv_capture_thumb) != null;
            }
        });
        assertTrue(toast().startsWith(app.getString(R.string.capture_success)));
        // Exactly one screenshot file whose name starts with the device id and an underscore.
        assertTrue(new File(AppConstants.StoragePaths.SCREENSHOT_DIR).list(new java.io.FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith("7010_");
            }
        }).length == 1);
        a.findViewById(R.id.iv_capture_thumb).performClick();
        assertTrue(dialog() instanceof PhotoPreviewDialog);
    }

    @Test
    public void fullScreenShowsTheLandscapeBarsWhichATapHides() throws Exception {
        PanoramaActivity a = start(storeDevice("7011", PANORAMA, true), 0);
        a.findViewById(R.id.iv_full_screen).performClick();
        // The test hands a landscape configuration to the activity's controller, so the view's
        // configuration-change handling runs.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controllerOf(a).configurationChange(land);

        // Landscape shows the landscape bar, hides the portrait one and adds the function view to
        // the video area.
        assertEquals(View.VISIBLE, a.findViewById(R.id.l_control).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.p_control).getVisibility());
        assertNotNull(find(a.findViewById(R.id.layout_p2p), PanFunctionView.class));
        a.findViewById(R.id.iv_l_screenshot).performClick();
        await(new Check() {
            public boolean ok() {
                return toast() != null && toast().startsWith(app.getString(R.string.capture_success));
            }
        });
        // A tap on the video area hides the bars; 400 ms of main-looper time lets that finish,
        // after which the watcher text is gone.
        a.findViewById(R.id.rl_parent).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertFalse(texts(a).contains("1 watching"));
        a.findViewById(R.id.iv_hangup).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void panoramaViewModeAndCruise() throws Exception {
        PanoramaActivity a = start(storeDevice("7012", PANORAMA, true), 0);
        PanDisplayView modes = find(a.findViewById(R.id.layout_p2p), PanDisplayView.class);
        modes.findViewById(R.id.tx_pan_mode).performClick();
        ((ViewGroup) modes.getChildAt(0)).getChildAt(0).performClick();
        assertEquals("PM_QUARTER", UnityPlayer.getLastMessage("Manager", "SetShowMode"));

        // Cruise sends true to SetWideAngleTour, and a tap on the video area stops it again with
        // false.
        a.findViewById(R.id.iv_auto_cruise).performClick();
        assertEquals("true", UnityPlayer.getLastMessage("Manager", "SetWideAngleTour"));
        a.findViewById(R.id.rl_parent).performClick();
        assertEquals("false", UnityPlayer.getLastMessage("Manager", "SetWideAngleTour"));
    }

    @Test
    public void settingsOpenAfterThePasswordCheckAndAreHiddenFromVisitors() throws Exception {
        storeDevice("7013", PANORAMA, true);
        PanoramaActivity a = liveView(PanoramaActivity.class);
        click(a, R.id.iv_set);
        MainControlActivity settings = startNext(MainControlActivity.class);
        // Settings carry the device's name as title and the isMonitor flag, and the live view
        // finishes behind them.
        assertEquals("Cam7013", text(settings.getWindow().getDecorView(), R.id.tv_title));
        assertTrue(settings.getIntent().getBooleanExtra("isMonitor", false));
        assertTrue(a.isFinishing());

        Contact visitor = storeDevice("7014", PANORAMA, true);
        // Permission 16 must hide the settings button, the visitor case of this test.
        visitor.setPermission(16);
        assertEquals(View.GONE, start(visitor, 0).findViewById(R.id.iv_set).getVisibility());
    }

    @Test
    public void settingsAskForAPasswordChangedElsewhere() throws Exception {
        storeDevice("7021", PANORAMA, true);
        PanoramaActivity a = liveView(PanoramaActivity.class);
        P2PManager p2p = P2PManager.getInstance();
        // The device's password changes to 456 after the view opened, so the stored one no longer
        // matches; settings must ask, and accept the new one.
        p2p.setDevicePassword("7021", p2p.encryptPassword(PASSWORD), p2p.encryptPassword("456"), "456", "456");
        click(a, R.id.iv_set);
        type(dialog(), R.id.et_pwd, "456", R.id.tx_ok);
        nextStarted(MainControlActivity.class);
    }

    @Test
    public void opensTheDoor() throws Exception {
        Contact doorbell = storeDevice("7015", PANORAMA, true);
        doorbell.contactType = 5;
        PanoramaActivity a = start(doorbell, 0);

        // The door item's confirm dialog must send this exact custom command and count one door
        // opening.
        menuItem(a, 2).performClick();
        dialog().findViewById(R.id.tv_confirm2_confirm).performClick();
        idle();
        assertEquals("IPC1anerfa:unlock", deviceState("7015", "lastCustomCmd"));
        assertEquals(1, deviceState("7015", "doorOpenCount"));
    }

    @Test
    public void opensOneOfTwoLocksAndRenamesIt() throws Exception {
        Contact doorbell = storeDevice("7016", PANORAMA, true);
        doorbell.contactType = 5;
        // subType 1 gives a popup with two locks; long-pressing the second renames it through a
        // dialog, and the new name shows in the popup and in the open-lock question.
        doorbell.subType = 1;
        PanoramaActivity a = start(doorbell, 0);
        menuItem(a, 2).performClick();
        View locks = popup().getContentView();

        locks.findViewById(R.id.ll_lock_two).performLongClick();
        type(dialog(), R.id.et_pwd, "Gate", R.id.tx_ok);
        assertTrue(texts(locks).contains("Gate"));
        locks.findViewById(R.id.img_lock_two).performClick();
        Dialog confirm = dialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains(app.getString(R.string.is_open_lock) + "Gate"));
        confirm.findViewById(R.id.tv_confirm2_confirm).performClick();
        idle();
        // Opening the second lock is expected to drive pin 1 on the device.
        assertEquals(1, deviceState("7016", "gpioPin"));
    }

    @Test
    public void sensorListSendsCommandsAndEditsSensors() throws Exception {
        storeDevice("7017", PANORAMA, true);
        P2PManager.getInstance().addSensor("7017", false, 1, 7, 0);
        P2PManager.getInstance().addSensor("7017", true, 5, 0x010203, 1); // a lamp switch, on
        P2PManager.getInstance().addSensor("7017", true, 2, 0x090909, 0); // a door sensor
        PanoramaActivity a = liveView(PanoramaActivity.class);
        // Three sensors are registered before the view opens, and opening it sends sensor command
        // 1.
        assertEquals((byte) 1, deviceState("7017", "lastSensorCommand"));

        menuItem(a, 1).performClick();
        ListView rows = (ListView) popup().getContentView().findViewById(R.id.lv_sensor);
        // populateItems lays out the rows so getChildAt works; of the three sensors only one row
        // is listed, with a divider of non-zero height.
        shadowOf(rows).populateItems();
        assertEquals(1, rows.getCount());
        assertTrue(rows.getChildAt(0).findViewById(R.id.lv_sensor_divider).getHeight() > 0);
        shadowOf(rows).performItemClick(0);
        idle();
        assertEquals((byte) 3, deviceState("7017", "lastSensorCommand"));

        // A long press opens the row's popup, and its delete empties the list's adapter.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        popup().getContentView().findViewById(R.id.tx_delete).performClick();
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void lampAndWhiteLightSwitches() throws Exception {
        PanoramaActivity a = start(storeDevice("7018", PANORAMA, true), 0);

        menuItem(a, 4).performClick();
        idle();
        // Switching the white light on sets it on the device and shows the success toast.
        assertEquals(1, deviceState("7018", "whiteLight"));
        assertEquals(app.getString(R.string.set_wifi_success), toast());
        // The device's white light is turned off outside the view; within 30 s of looper time the
        // menu item's tag must read 0.
        P2PManager.getInstance().setWhiteLight("7018", P2PManager.getInstance().encryptPassword(PASSWORD), 0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        assertEquals(0, menuItem(a, 4).getTag());
        MenuItemView lamp = menuItem(a, 3);
        lamp.performClick();
        idle();
        // The lamp item turns the lamp on at the device, and the item is then expected to report
        // isOpen false.
        assertEquals(1, deviceState("7018", "lamp"));
        assertFalse(menuItem(a, 3).isOpen());
    }

    @Test
    public void remotePictureCaptureAndDelete() throws Exception {
        PanoramaActivity a = start(storeDevice("7019", PANORAMA, true), 0);
        menuItem(a, 0).performClick();
        View pictures = popup().getContentView();

        // Capture takes one picture on the device; delete with nothing selected is refused with a
        // toast.
        pictures.findViewById(R.id.tx_record_capture).performClick();
        idle();
        assertEquals(1, deviceState("7019", "pictureCount"));
        pictures.findViewById(R.id.tx_record_delete).performClick();
        assertEquals(app.getString(R.string.selecte_least_one), toast());
    }

    @Test
    public void leavesOnTheSecondBackPress() throws Exception {
        PanoramaActivity a = start(storeDevice("7020", PANORAMA, true), 0);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The same key event is sent twice: the first shows the press-again toast and keeps the
        // view, the second finishes it and the device's watcher count falls to 0.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(app.getString(R.string.press_again_monitor), toast());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
        assertEquals(0, deviceState("7020", "watchers"));
    }
}
