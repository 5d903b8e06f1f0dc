package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.landalia.activity.MainActivity;
import com.landalia.activity.MainControlActivity;
import com.landalia.activity.WXBindActivity;
import com.landalia.data.Contact;
import com.landalia.global.AccountManager;
import com.landalia.global.AppConstants2;
import com.landalia.global.ContactCache;
import com.landalia.util.PlaybackEntry;
import com.p2p.core.P2PManager;
import com.p2p.core.network.ApiManager;
import com.social.login.FacebookLoginManager;
import com.soldedex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The home screen's entries: a device's playback (with the device's recordings, or the NVR channel
 * list) and the Facebook sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeEntriesTest extends G4Support {

    /** A device of the signed-in account that the device stand-in knows, with password "123". */
    private Contact device(String id, int type) throws Exception {
        signIn("home-entries");
        Contact c = new Contact();
        c.contactId = id;
        c.contactName = "Cam" + id;
        c.contactType = type;
        c.setCapability(15);
        c.userPassword = "123";
        c.contactPassword = P2PManager.getInstance().encryptPassword("123");
        P2PManager.getInstance().putDevice(id, null, c.contactPassword);
        ContactCache.getInstance().addContact(c);
        return c;
    }

    @After
    public void forgetDevices() {
        P2PManager.getInstance().clearDevices();
    }

    private void awaitStarted() throws Exception {
        await(new Check() {
            public boolean ok() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
    }

    @Test
    public void playbackEntryOpensThePlaybackWithTheDevicesRecordings() throws Exception {
        device("5100001", 7);
        P2PManager.getInstance().addRecording("5100001", "rec-0800.av");
        P2PManager.getInstance().addRecording("5100001", "rec-0900.av");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.lv_devices);

        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_device_playback).performClick();
        awaitStarted();

        Intent intent = nextStarted(PanormaPlayBackActivity.class);
        assertEquals(Arrays.asList("rec-0800.av", "rec-0900.av"), intent.getStringArrayListExtra("playbacklist"));
    }

    @Test
    public void deviceWithoutRecordingsShowsAToast() throws Exception {
        Contact c = device("5100003", 7);
        MainControlActivity settings = Robolectric.buildActivity(MainControlActivity.class,
                new Intent().putExtra("contact", c)).setup().get();

        settings.findViewById(R.id.btn_ctl_playback).performClick();
        idle();

        assertEquals(app.getString(R.string.shell_no_recordings), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void nvrPlaybackEntryOpensTheChannelList() throws Exception {
        Contact nvr = device("5100002", PlaybackEntry.TYPE_NVR);
        MainControlActivity settings = Robolectric.buildActivity(MainControlActivity.class,
                new Intent().putExtra("contact", nvr)).setup().get();

        settings.findViewById(R.id.btn_ctl_playback).performClick();

        nextStarted(NVRPlaybackListActivity.class);
    }

    @Test
    public void unboundFacebookUserGoesToBinding() throws Exception {
        AccountManager.getInstance().setActiveAccount(app, null);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        home.findViewById(R.id.btn_login_facebook).performClick();
        awaitStarted();

        assertNotNull(nextStarted(WXBindActivity.class).getSerializableExtra("fbUserInfo"));
    }

    @Test
    public void boundFacebookUserIsSignedIn() throws Exception {
        String userId = signIn(FacebookLoginManager.facebookUserId);
        AccountManager.getInstance().setActiveAccount(app, null);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        home.findViewById(R.id.btn_login_facebook).performClick();
        awaitStarted();

        nextStarted(MainActivity.class);
        assertEquals(userId, AppConstants2.accountId);
    }
}
