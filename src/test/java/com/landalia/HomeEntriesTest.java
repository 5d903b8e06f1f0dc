/*
 * Tests the home screen's playback entry, the settings screen's playback button and the Facebook
 * sign-in button under Robolectric. Each test checks which activity the tap starts, and with what
 * extras. Devices come from storeDevice under a fresh sign-in, and recordings are registered with
 * P2PManager before the tap.
 */
package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.landalia.activity.MainActivity;
import com.landalia.activity.MainControlActivity;
import com.landalia.activity.WXBindActivity;
import com.landalia.data.Contact;
import com.landalia.global.AccountManager;
import com.landalia.global.AppConstants;
import com.p2p.core.P2PManager;
import com.social.login.FacebookLoginManager;
import com.soldedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The home screen's entries: a device's playback with the device's recordings (an NVR's channels:
 * MonitorAndPlayBackTest) and the Facebook sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeEntriesTest extends TestSupport {

    /** A device of the signed-in account that the device stand-in knows. */
    private Contact device(String id, int type) throws Exception {
        // Signs in on every call, so a test calls this once, before home(); the type is set on the
        // returned Contact after storing.
        signIn("home-entries");
        Contact c = storeDevice(id, PANORAMA, true);
        c.contactType = type;
        return c;
    }

    @Test
    public void playbackEntryOpensThePlaybackWithTheDevicesRecordings() throws Exception {
        device("5100001", 7);
        // Recordings are added in this order, and the playback intent must carry them as the
        // "playbacklist" string list in that same order.
        P2PManager.getInstance().addRecording("5100001", "rec-0800.av");
        P2PManager.getInstance().addRecording("5100001", "rec-0900.av");
        tapRow(home(), 0, R.id.btn_device_playback);
        awaitStarted();

        Intent intent = nextStarted(PanormaPlayBackActivity.class);
        assertEquals(Arrays.asList("rec-0800.av", "rec-0900.av"), intent.getStringArrayListExtra("playbacklist"));
    }

    @Test
    public void deviceWithoutRecordingsShowsAToast() throws Exception {
        Contact c = device("5100003", 7);
        // The settings activity is built straight from a contact extra; with no recordings
        // registered for 5100003, its playback button must toast and start nothing.
        MainControlActivity settings = Robolectric.buildActivity(MainControlActivity.class,
                new Intent().putExtra("contact", c)).setup().get();

        settings.findViewById(R.id.btn_ctl_playback).performClick();
        idle();

        assertEquals(app.getString(R.string.shell_no_recordings), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void unboundFacebookUserGoesToBinding() throws Exception {
        // Clearing the active account leaves home signed out before the Facebook button is tapped.
        AccountManager.getInstance().setActiveAccount(app, null);
        home().findViewById(R.id.btn_login_facebook).performClick();
        awaitStarted();

        // No account is bound to the Facebook user here, so binding must open with the Facebook
        // user info as an extra.
        assertNotNull(nextStarted(WXBindActivity.class).getSerializableExtra("fbUserInfo"));
    }

    @Test
    public void boundFacebookUserIsSignedIn() throws Exception {
        // Signing in with the Facebook user's id and then clearing the active account leaves a
        // bound account, which the button must restore by opening home and setting accountId back
        // to it.
        String userId = signIn(FacebookLoginManager.facebookUserId);
        AccountManager.getInstance().setActiveAccount(app, null);
        home().findViewById(R.id.btn_login_facebook).performClick();
        awaitStarted();

        nextStarted(MainActivity.class);
        assertEquals(userId, AppConstants.accountId);
    }
}
