/*
 * Checks the app's start over a stored account and the broadcasts it reacts to.
 * startWithTwoDevices is the shared setup: it signs in first, because the home screen's sync needs
 * that session. It then stores two devices and runs restartApp, so the start sees both. The last
 * two tests skip the home screen and work on broadcasts, ContactDao and ContactCache directly.
 */
package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;

import com.landalia.activity.MainActivity;
import com.landalia.data.Contact;
import com.landalia.data.ContactDao;
import com.landalia.fragment.KeyboardFrag;
import com.landalia.fragment.UtilsFrag;
import com.landalia.global.AccountManager;
import com.landalia.global.AppConstants;
import com.landalia.global.ContactCache;
import com.landalia.global.MyApp;
import com.soldedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/**
 * The app's start (MyApp and MainActivity) over a stored account and devices, and the rules of the
 * device store (ContactDao) and its cache (ContactCache).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends TestSupport {

    private static Contact device(String id, String name) {
        return contact(id, name, null);
    }

    /** A new account signed in at the cloud stand-in (the home screen's sync needs its session), two devices stored for it, and the app's start over them. */
    private String startWithTwoDevices() throws Exception {
        String userId = signIn("home-test");
        store(device("1000001", "Porch"), device("1000002", "Garage"));
        restartApp();
        return userId;
    }

    @Test
    public void appStartListsTheStoredDevicesOfTheAccount() throws Exception {
        String userId = startWithTwoDevices();
        // After the start, AppConstants.accountId holds the id that signIn returned for the stored
        // account.
        assertEquals(userId, AppConstants.accountId);

        MainActivity home = home();

        List<String> texts = texts(home);
        assertTrue(texts.toString(), texts.contains("Porch"));
        assertTrue(texts.toString(), texts.contains("Garage"));
        assertTrue(texts.contains("1000001"));
        // signed in: no sign-in entry
        assertTrue(!texts.contains(app.getString(R.string.shell_login_wechat)));
    }

    @Test
    public void homeReloadsWhenTheStoreChanges() throws Exception {
        String userId = startWithTwoDevices();
        MainActivity home = home();

        // The third device is saved directly through ContactDao and the cache is then refreshed.
        // The open home screen must show it without being opened again.
        ContactDao.saveContact(app, userId, device("1000003", "Attic"));
        ContactCache.refreshAll();

        assertTrue(texts(home).contains("Attic"));
    }

    @Test
    public void sessionErrorSignsOut() throws Exception {
        startWithTwoDevices();

        // The session-error broadcast is sent by its action string. It must clear the active
        // account and the cache, set the account id to the empty string, and start MainActivity
        // again.
        app.sendBroadcast(new Intent("com.soldedex.SESSION_ID_ERROR"));
        idle();

        assertNull(AccountManager.getInstance().getActiveAccount(app));
        assertEquals("", AppConstants.accountId);
        assertTrue(ContactCache.getInstance().getContacts().isEmpty());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tabsHostTheAlarmAndAlbumFragments() throws Exception {
        startWithTwoDevices();
        MainActivity home = home();

        home.findViewById(R.id.btn_tab_alarm).performClick();
        idle();
        assertTrue(fragmentShown(home, KeyboardFrag.class));
        // While the alarm tab is shown, the device list is hidden.
        assertTrue(!home.findViewById(R.id.lv_devices).isShown());

        home.findViewById(R.id.btn_tab_album).performClick();
        idle();
        assertTrue(fragmentShown(home, UtilsFrag.class));
        assertTrue(!fragmentShown(home, KeyboardFrag.class));

        home.findViewById(R.id.btn_tab_devices).performClick();
        assertTrue(texts(home).contains("Porch"));
    }

    private static boolean fragmentShown(MainActivity home, Class<?> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // Only the first fragment of the given type decides. isShown needs the view and all of
            // its parents to be visible, so a fragment without a view counts as not shown.
            if (type.isInstance(f)) return f.getView() != null && f.getView().isShown();
        }
        return false;
    }

    @Test
    public void networkChangeSetsTheTypeAndTellsTheScreens() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is set through Robolectric's shadow, so that the connectivity
        // broadcast finds it as the active network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();

        assertEquals(AppConstants.NetworkType.NETWORK_WIFI, AppConstants.networkType);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The type-change broadcast must be the last one sent, so the app sends it after handling
        // the connectivity change.
        assertEquals("com.soldedex.NET_WORK_TYPE_CHANGE", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void cacheHoldsOnlyTheLiveDevicesOfTheSignedInAccount() {
        Contact dropped = device("1000002", "Old");
        // A device whose drop flag is 0 is stored, yet left out of the cache.
        dropped.setDropFlag(0);
        ContactDao.saveContact(app, "acc1", device("1000001", "Porch"));
        ContactDao.saveContact(app, "acc1", dropped);
        // acc2's device is stored too, to show the cache filters by account. The account id is set
        // by hand because no sign-in happens here.
        ContactDao.saveContact(app, "acc2", device("1000003", "Shop"));
        AppConstants.accountId = "acc1";

        ContactCache.load(app);

        List<Contact> contacts = ContactCache.getInstance().getContacts();
        assertEquals(1, contacts.size());
        assertEquals("1000001", contacts.get(0).contactId);
        // A device of another account cannot be looked up by its id either.
        assertNull(ContactCache.getInstance().getContact("1000003"));
    }
}
