package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landalia.activity.MainActivity;
import com.landalia.data.Contact;
import com.landalia.data.ContactDao;
import com.landalia.entity.Account;
import com.landalia.fragment.KeyboardFrag;
import com.landalia.fragment.UtilsFrag;
import com.landalia.global.AccountManager;
import com.landalia.global.AppConstants2;
import com.landalia.global.ContactCache;
import com.landalia.global.MyApp;
import com.libhttp.entity.ThirdPartyLoginResult;
import com.libhttp.subscribers.SubscriberListener;
import com.p2p.core.network.ApiManager;
import com.soldedex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start (MyApp and MainActivity) over a stored account and devices, and the rules of the
 * device store (ContactDao) and its cache (ContactCache).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static Contact device(String id, String name) {
        Contact c = new Contact();
        c.contactId = id;
        c.contactName = name;
        return c;
    }

    /**
     * Signs a new account in at the cloud stand-in (the home screen's sync needs its session), stores
     * two devices for it and starts the app over them.
     */
    private String startWithTwoDevices() throws Exception {
        ApiManager.reset();
        final String[] userId = new String[1];
        ApiManager.getInstance().thirdPartyLogin("3", "home-test", "", "", new SubscriberListener<ThirdPartyLoginResult>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onNext(ThirdPartyLoginResult result) {
                userId[0] = result.getUserID();
            }

            @Override
            public void onError(String errorCode, Throwable e) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        Account account = new Account();
        account.three_number = userId[0];
        AccountManager.getInstance().setActiveAccount(app, account);
        ContactDao.saveContact(app, userId[0], device("1000001", "Porch"));
        ContactDao.saveContact(app, userId[0], device("1000002", "Garage"));
        AppConstants2.accountId = "";
        // Robolectric made the application before the test stored anything: run its start again,
        // as on a phone where the account and devices are already stored.
        MyApp.app.onCreate();
        return userId[0];
    }

    private static List<String> shownTexts(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown()) return;
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    @Test
    public void appStartListsTheStoredDevicesOfTheAccount() throws Exception {
        String userId = startWithTwoDevices();
        assertEquals(userId, AppConstants2.accountId);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        List<String> texts = shownTexts(home);
        assertTrue(texts.toString(), texts.contains("Porch"));
        assertTrue(texts.toString(), texts.contains("Garage"));
        assertTrue(texts.contains("1000001"));
        // signed in: no sign-in entry
        assertTrue(!texts.contains(app.getString(R.string.shell_login_wechat)));
    }

    @Test
    public void homeReloadsWhenTheStoreChanges() throws Exception {
        String userId = startWithTwoDevices();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        ContactDao.saveContact(app, userId, device("1000003", "Attic"));
        ContactCache.refreshAll();

        assertTrue(shownTexts(home).contains("Attic"));
    }

    @Test
    public void sessionErrorSignsOut() throws Exception {
        startWithTwoDevices();

        app.sendBroadcast(new Intent("com.soldedex.SESSION_ID_ERROR"));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(AccountManager.getInstance().getActiveAccount(app));
        assertEquals("", AppConstants2.accountId);
        assertTrue(ContactCache.getInstance().getContacts().isEmpty());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tabsHostTheAlarmAndAlbumFragments() throws Exception {
        startWithTwoDevices();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        home.findViewById(R.id.btn_tab_alarm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragmentShown(home, KeyboardFrag.class));
        assertTrue(!home.findViewById(R.id.lv_devices).isShown());

        home.findViewById(R.id.btn_tab_album).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragmentShown(home, UtilsFrag.class));
        assertTrue(!fragmentShown(home, KeyboardFrag.class));

        home.findViewById(R.id.btn_tab_devices).performClick();
        assertTrue(shownTexts(home).contains("Porch"));
    }

    private static boolean fragmentShown(MainActivity home, Class<?> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView() != null && f.getView().isShown();
        }
        return false;
    }

    @Test
    public void networkChangeSetsTheTypeAndTellsTheScreens() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AppConstants2.NetworkType.NETWORK_WIFI, AppConstants2.networkType);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.soldedex.NET_WORK_TYPE_CHANGE", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void saveContactUpdatesTheRowOfTheSameDeviceAndAccount() {
        ContactDao.saveContact(app, "acc1", device("1000001", "Porch"));
        ContactDao.saveContact(app, "acc1", device("1000001", "Front door"));

        List<Contact> stored = ContactDao.findAllByUser(app, "acc1");
        assertEquals(1, stored.size());
        assertEquals("Front door", stored.get(0).contactName);
    }

    @Test
    public void devicesAreKeptPerAccount() {
        ContactDao.saveContact(app, "acc1", device("1000001", "Porch"));
        ContactDao.saveContact(app, "acc2", device("1000001", "Shop"));
        ContactDao.saveContact(app, "acc2", device("1000002", "Yard"));

        assertEquals(1, ContactDao.findAllByUser(app, "acc1").size());
        assertEquals("Porch", ContactDao.findAllByUser(app, "acc1").get(0).contactName);
        assertEquals(2, ContactDao.findAllByUser(app, "acc2").size());
    }

    @Test
    public void cacheHoldsOnlyTheLiveDevicesOfTheSignedInAccount() {
        Contact dropped = device("1000002", "Old");
        dropped.setDropFlag(0);
        ContactDao.saveContact(app, "acc1", device("1000001", "Porch"));
        ContactDao.saveContact(app, "acc1", dropped);
        ContactDao.saveContact(app, "acc2", device("1000003", "Shop"));
        AppConstants2.accountId = "acc1";

        ContactCache.load(app);

        List<Contact> contacts = ContactCache.getInstance().getContacts();
        assertEquals(1, contacts.size());
        assertEquals("1000001", contacts.get(0).contactId);
        assertNull(ContactCache.getInstance().getContact("1000003"));
    }

    @Test
    public void cacheUpdateReplacesByIdAndIsStored() {
        AppConstants2.accountId = "acc1";
        ContactCache.getInstance().addContact(device("1000001", "Porch"));
        ContactCache.getInstance().updateContact(device("1000001", "Front door"));

        assertEquals(1, ContactCache.getInstance().getContacts().size());
        assertEquals("Front door", ContactCache.getInstance().getContact("1000001").contactName);
        ContactCache.load(app);
        assertEquals("Front door", ContactCache.getInstance().getContact("1000001").contactName);
    }
}
