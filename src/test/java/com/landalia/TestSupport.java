package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.landalia.activity.MainActivity;
import com.landalia.activity.MainControlActivity;
import com.landalia.activity.ShareAndVisitorListActivity;
import com.landalia.data.Contact;
import com.landalia.data.ContactDao;
import com.landalia.entity.Account;
import com.landalia.entity.ShareUrlEntity;
import com.landalia.global.AccountManager;
import com.landalia.global.AppConstants;
import com.landalia.global.ContactCache;
import com.landalia.global.MyApp;
import com.landalia.util.AppUpdateManager;
import com.landalia.util.DeviceSyncUtil;
import com.landalia.util.PlayerNavigator;
import com.libhttp.entity.DeviceBindMasterResult;
import com.libhttp.entity.DeviceSync;
import com.libhttp.entity.GetInviteCodeResult;
import com.libhttp.entity.GetSharedDeviceInfoResult;
import com.libhttp.entity.LoadDeviceResult;
import com.libhttp.entity.ThirdPartyLoginResult;
import com.libhttp.request.MasterDeviceSync;
import com.libhttp.subscribers.SubscriberListener;
import com.libhttp.utils.DeviceInfoCastUtils;
import com.p2p.core.P2PManager;
import com.p2p.core.network.ApiManager;
import com.soldedex.R;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WeChatStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shared steps of the tests: a clean start (cloud, devices, caches, storage), accounts signed in at
 * the cloud stand-in, stored devices, the phone's Wi-Fi, the screens the app starts, the main
 * looper, and what the screens show.
 */
public abstract class TestSupport {
    public static final String PASSWORD = "123";
    public static final int PANORAMA = 15;
    private static final String OWNER = "wx-owner";
    public static final String PWD = "13572468";
    public static final String VISITOR_PWD = "97531864";

    public interface Check {
        boolean ok() throws Exception;
    }

    private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    protected Context app;

    /** Every test starts on an empty cloud, device set, device cache, account and storage. */
    @Before
    public void startClean() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ApiManager.reset();
        P2PManager.getInstance().hangUp();
        P2PManager.getInstance().stopPlayback();
        P2PManager.getInstance().clearDevices();
        ((List<?>) field(P2PManager.getInstance(), P2PManager.class, "searchResult")).clear();
        // ContactCache has no reset hook: a fresh instance
        Field cache = ContactCache.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
        AccountManager.getInstance().setActiveAccount(app, null);
        WeChatStandIn.setNextAnswer(BaseResp.ErrCode.ERR_OK);
        AppUpdateManager.instance = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        delete(new File(AppConstants.StoragePaths.ROOT_DIR));
    }

    @After
    public void destroyAll() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        started.clear();
        idle();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    // ---- accounts and devices ----

    /** Signs a WeChat identity in at the cloud (registering it) and makes its account the active one. */
    public String signIn(String unionId) throws Exception {
        Listener<ThirdPartyLoginResult> r = new Listener<ThirdPartyLoginResult>();
        ApiManager.getInstance().thirdPartyLogin("3", unionId, "", "", r);
        idle();
        Account account = new Account();
        account.three_number = r.results.get(0).getUserID();
        AccountManager.getInstance().setActiveAccount(app, account);
        return account.three_number;
    }

    public static Contact contact(String id, String name, String password) {
        Contact c = new Contact();
        c.contactId = id;
        c.contactName = name;
        c.contactPassword = password;
        c.setModifyTime("1");
        return c;
    }

    /** Stores the devices for the signed-in account, as the app's start would find them. */
    public void store(Contact... devices) {
        for (Contact c : devices) {
            ContactDao.saveContact(app, AppConstants.accountId, c);
        }
        ContactCache.load(app);
    }

    /** A device of the signed-in account ("acc1" if none) whose stand-in takes the password PASSWORD. */
    public static Contact storeDevice(String id, int capability, boolean withPassword) {
        if (AppConstants.accountId.isEmpty()) {
            AppConstants.accountId = "acc1";
        }
        Contact contact = new Contact();
        contact.contactId = id;
        contact.contactName = "Cam" + id;
        contact.setCapability(capability);
        String devicePassword = P2PManager.getInstance().encryptPassword(PASSWORD);
        P2PManager.getInstance().putDevice(id, null, devicePassword);
        if (withPassword) {
            contact.userPassword = PASSWORD;
            contact.contactPassword = devicePassword;
        }
        ContactCache.getInstance().addContact(contact);
        return contact;
    }

    /** The owner signs in and binds a device, as the add-device flow leaves it: in the app too. */
    public Contact ownDevice(String id, String name) throws Exception {
        Contact c = bindAtCloud(id, name);
        ContactCache.getInstance().addContact(c);
        return c;
    }

    /** The owner signs in and binds a device at the device and the cloud stand-ins. */
    public Contact bindAtCloud(String id, String name) throws Exception {
        signIn(OWNER);
        Contact c = contact(id, name, P2PManager.getInstance().encryptPassword(PWD));
        c.userPassword = PWD;
        P2PManager.getInstance().putDevice(id, null, c.contactPassword);
        String token = P2PManager.getInstance().encodeGuestKey(AppConstants.accountId, VISITOR_PWD, 128);
        ApiManager.getInstance().deviceBindMaster(new MasterDeviceSync(token, DeviceSyncUtil.toDeviceSync(c), "1", 0),
                new Listener<DeviceBindMasterResult>());
        idle();
        return c;
    }

    public static String shareLink(String deviceId) {
        Listener<GetInviteCodeResult> r = new Listener<GetInviteCodeResult>();
        ApiManager.getInstance().getInviteCode(deviceId, "13", r);
        idle();
        return r.results.get(0).getShareLink();
    }

    /** A visitor opens a fresh share link of the device; the owner is signed in again after. */
    public String addGuest(String deviceId, String unionId) throws Exception {
        String code = new ShareUrlEntity(shareLink(deviceId)).getInviteCode();
        String guest = signIn(unionId);
        ApiManager.getInstance().getSharedDeviceInfo(code, new Listener<GetSharedDeviceInfoResult>());
        idle();
        signIn(OWNER);
        return guest;
    }

    /** The signed-in account's device list at the cloud. */
    public static List<DeviceSync> cloudDevices() {
        Listener<LoadDeviceResult> r = new Listener<LoadDeviceResult>();
        ApiManager.getInstance().loadDevices("0", 200, 0, "1", r);
        idle();
        String info = r.results.get(0).getDeviceInfo();
        return info == null ? new ArrayList<DeviceSync>() : DeviceInfoCastUtils.getDevices(info);
    }

    public static DeviceSync cloudDevice(String id) {
        for (DeviceSync ds : cloudDevices()) {
            if (ds.getDeviceID().equals(id)) return ds;
        }
        return null;
    }

    /** What the device stand-in keeps of a device: the field of that name. */
    public static Object deviceState(String id, String name) throws Exception {
        Object device = ((Map<?, ?>) field(P2PManager.getInstance(), P2PManager.class, "devices")).get(id);
        return field(device, device.getClass(), name);
    }

    /** What the device stand-in keeps of the call: the field of that name. */
    public static Object managerState(String name) throws Exception {
        return field(P2PManager.getInstance(), P2PManager.class, name);
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field value = type.getDeclaredField(name);
        value.setAccessible(true);
        return value.get(owner);
    }

    // ---- the phone's Wi-Fi ----

    public static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** Networks in range: name, capabilities, name, capabilities, ... */
    public static void scan(String... nameCaps) {
        List<ScanResult> list = new ArrayList<ScanResult>();
        for (int i = 0; i < nameCaps.length; i += 2) {
            list.add(ShadowScanResult.newInstance(nameCaps[i], "02:00:00:00:00:0" + i, nameCaps[i + 1], -50, 2437));
        }
        shadowOf(wifi()).setScanResults(list);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1
        shadowOf(wifi()).setDhcpInfo(dhcp);
    }

    /** The phone leaves its network and joins ssid, with the broadcasts Android sends. */
    public static void join(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi()).setConnectionInfo(info);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    // ---- screens ----

    /** The intent the device list starts the live view with. */
    public Intent monitorIntent(Contact contact, int connectType) {
        Intent intent = new Intent();
        intent.putExtra("contact", contact);
        intent.putExtra("connectType", connectType);
        PlayerNavigator.getInstance().resolveMonitorIntent(app, contact, intent);
        return intent;
    }

    /** The intent a device's playback entry starts the playback with, over recordings the device holds. */
    public Intent playbackIntent(Contact contact, ArrayList<String> files, int current) {
        for (String file : files) {
            P2PManager.getInstance().addRecording(contact.contactId, file);
        }
        Intent intent = new Intent();
        intent.putExtra("contact", contact);
        intent.putStringArrayListExtra("playbacklist", files);
        intent.putExtra("currentFile", current);
        intent.putExtra("currentFileName", files.get(current));
        PlayerNavigator.getInstance().resolvePlayBackIntent(app, contact, intent);
        return intent;
    }

    /** The app's start over the stored account and devices (Robolectric made the app before the test stored them). */
    public static void restartApp() {
        AppConstants.accountId = "";
        MyApp.app.onCreate();
    }

    public MainActivity home() {
        return start(new Intent(app, MainActivity.class));
    }

    /** The app's start, then home. */
    public MainActivity startHome() {
        restartApp();
        return home();
    }

    /** Taps a button of a home list row, as the list binds it. */
    public static void tapRow(MainActivity home, int position, int buttonId) {
        ListView list = (ListView) home.findViewById(R.id.lv_devices);
        list.getAdapter().getView(position, null, list).findViewById(buttonId).performClick();
    }

    /** The live view of the first device, opened by a tap on its home list row (an account signed in). */
    public <T extends Activity> T liveView(Class<T> screen) throws Exception {
        signIn("live-view");
        shadowOf((ListView) home().findViewById(R.id.lv_devices)).performItemClick(0);
        return startNext(screen);
    }

    /** The settings of the first device, opened from its home list row. */
    public MainControlActivity deviceSettings() {
        tapRow(home(), 0, R.id.btn_device_settings);
        return startNext(MainControlActivity.class);
    }

    /** The share management of the first device, opened from its home list row. */
    public ShareAndVisitorListActivity openSharePage() {
        tapRow(home(), 0, R.id.btn_device_share);
        return startNext(ShareAndVisitorListActivity.class);
    }

    /** Starts the screen of the intent, as the system would; it is destroyed after the test. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        Class<T> cls;
        try {
            cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // a new task: the system ends the screens of the old one
            for (ActivityController<?> old : new ArrayList<ActivityController<?>>(started)) destroy(old.get());
        }
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        idle();
        return c.get();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controllerOf(T activity) {
        for (ActivityController<?> c : started) {
            if (c.get() == activity) return (ActivityController<T>) c;
        }
        return null;
    }

    public static void destroy(Activity activity) {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).get() == activity) {
                started.remove(i).pause().stop().destroy();
            }
        }
        idle();
    }

    /** Destroys the screens that finished, as Android does soon after finish(). */
    private static void reap() {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).get().isFinishing()) {
                started.remove(i).pause().stop().destroy();
            }
        }
    }

    /** The next screen started, waiting up to ms for the answers of background work. */
    public static Intent next(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            reap();
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null || System.currentTimeMillis() > end) {
                return i;
            }
            sleep(50);
        }
    }

    public static Intent next(Class<?> expected, long ms) {
        Intent i = next(ms);
        assertNotNull("nothing started, expected " + expected.getSimpleName(), i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The next screen the app started; it must be of the given class. */
    public static Intent nextStarted(Class<?> expected) {
        return next(expected, 0);
    }

    public static <T extends Activity> T startNext(Class<T> expected, long ms) {
        return start(next(expected, ms));
    }

    public static <T extends Activity> T startNext(Class<T> expected) {
        return startNext(expected, 0);
    }

    /** Waits until the app starts a screen. */
    public static void awaitStarted() throws Exception {
        await(new Check() {
            public boolean ok() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
    }

    /** A device answer or event, sent in the app as the device-answer bridge sends it. */
    public void deviceSays(Intent intent) {
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        idle();
    }

    // ---- the main looper and waiting ----

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the check holds (background threads and tasks included). */
    public static void await(Check check) throws Exception {
        for (int i = 0; i < 300 && !check.ok(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(check.ok());
    }

    /** Waits for the toast (background work's messages reach the main looper). */
    public static void awaitToast(final String text) throws Exception {
        await(new Check() {
            public boolean ok() {
                return text.equals(toast());
            }
        });
    }

    // ---- what the screens show ----

    public static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** Types text into the dialog's field and taps its button. */
    public static void type(Dialog dialog, int field, String text, int button) {
        ((EditText) dialog.findViewById(field)).setText(text);
        tap(dialog, button);
    }

    /** Row i of a list, as laid out now. */
    public static View row(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(i);
    }

    /** The first shown view of the given class under root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root) && root.isShown()) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts shown under the view, in layout order. */
    public static List<String> texts(View root) {
        idle();
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown()) return;
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /** Collects a cloud stand-in's answers. */
    public static class Listener<T> implements SubscriberListener<T> {
        public final List<T> results = new ArrayList<T>();

        @Override
        public void onStart() {
        }

        @Override
        public void onNext(T result) {
            results.add(result);
        }

        @Override
        public void onError(String errorCode, Throwable e) {
        }
    }
}
