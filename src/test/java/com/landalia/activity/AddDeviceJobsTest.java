/*
 * Runs each add-device flow under Robolectric from the screen where the app starts it, and follows
 * the chain of started activities with next() and startNext(). The phone's Wi-Fi is prepared first
 * with scan() and join(). The device and cloud side is prepared with P2PManager.putDevice,
 * setReachable, and ApiManager binds made under another account, so each flow meets the state it
 * branches on. Results are checked in the contact cache, in the store through inStore(), in the
 * cloud through cloudDevice(), and in the home screen's device list. wifiSetup() and unable() open
 * the setup screen and the manual-connection guide the way the flows reach them.
 */
package com.landalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landalia.MonitorActivity;
import com.landalia.TestSupport;
import com.landalia.data.Contact;
import com.landalia.data.ContactDao;
import com.landalia.entity.ApDeviceNetwork;
import com.landalia.global.AppConstants;
import com.landalia.global.ContactCache;
import com.lele.menulibrary.AddMenuView;
import com.libhttp.entity.DeviceBindMasterResult;
import com.libhttp.entity.DeviceSync;
import com.libhttp.entity.LockDeviceBindMasterResult;
import com.libhttp.request.MasterDeviceSync;
import com.p2p.core.P2PManager;
import com.p2p.core.network.ApiManager;
import com.soldedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.List;

/** Each add-device job, started as the app starts it, against the device and cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceJobsTest extends TestSupport {
    /**
     * The home network's name; in every scan here it is paired with WPA as a secured network,
     * while "[ESS]" alone marks open networks and camera hotspots.
     */
    private static final String HOME = "HomeNet";
    private static final String WPA = "[WPA2-PSK-CCMP][ESS]";

    /**
     * Resolves a string resource, so assertions follow the app's own text rather than copied
     * literals.
     */
    private String str(int res) {
        return app.getString(res);
    }

    /**
     * Walks all contacts saved for the signed-in account and matches by id; an empty store gives
     * false.
     */
    private boolean inStore(String id) {
        for (Contact c : ContactDao.findAllByUser(app, AppConstants.accountId)) {
            if (id.equals(c.contactId)) return true;
        }
        return false;
    }

    /** The Wi-Fi setup screen in a mode, reached from the network-mode choice. */
    private ConfigureDeviceWiFiActivity wifiSetup(int button) {
        // The button clicked on NetworkModeActivity decides which mode the setup screen opens in.
        NetworkModeActivity mode = start(new Intent(app, NetworkModeActivity.class));
        click(mode, button);
        return startNext(ConfigureDeviceWiFiActivity.class, 0);
    }

    private void typeAndNext(ConfigureDeviceWiFiActivity cfg, String pwd) {
        ((EditText) cfg.findViewById(R.id.edit_pwdeditext)).setText(pwd);
        click(cfg, R.id.next);
    }

    @Test
    public void addMenuLeadsToEachWay() throws Exception {
        MainActivity home = start(new Intent(app, MainActivity.class));
        click(home, R.id.btn_add_device);
        // The menu's intent is kept and restarted for each way, so every click happens on a fresh
        // menu.
        Intent menuIntent = next(ChooseAddDeviceWayActivity.class, 0);
        Class<?>[] ways = {NetworkModeActivity.class, AddContactActivity.class, AddShareDeviceActivity.class};
        for (int i = 0; i < ways.length; i++) {
            ChooseAddDeviceWayActivity menu = start(menuIntent);
            LinearLayout holder = (LinearLayout) menu.findViewById(R.id.ll_add);
            // The AddMenuView is the last child of ll_add; its child i is expected to lead to
            // ways[i]: network mode, add by id, then shared device.
            AddMenuView addMenu = (AddMenuView) holder.getChildAt(holder.getChildCount() - 1);
            addMenu.getChildAt(i).performClick();
            next(ways[i], 0);
            assertTrue(menu.isFinishing());
        }
    }

    @Test
    public void smartLinkFindsTheCameraAndBindsIt() throws Exception {
        signIn("wx-add-device");
        MainActivity home = start(new Intent(app, MainActivity.class));
        // Device 7100001 is known to P2PManager before the flow starts, with no address and no
        // password given.
        P2PManager.getInstance().putDevice("7100001", null, null);
        scan(HOME, WPA);
        // a dual-band router: the same name on 5 GHz too; the phone is on the 2.4 GHz side
        List<ScanResult> bands = new ArrayList<ScanResult>(wifi().getScanResults());
        bands.add(ShadowScanResult.newInstance(HOME, "02:00:00:00:00:05", WPA, -50, 5180));
        shadowOf(wifi()).setScanResults(bands);
        join(HOME);
        shadowOf(wifi().getConnectionInfo()).setBSSID("02:00:00:00:00:00");
        ConfigureDeviceWiFiActivity cfg = wifiSetup(R.id.bt_smart_link);
        assertEquals(HOME, ((TextView) cfg.findViewById(R.id.tx_wifi_name)).getText().toString());
        typeAndNext(cfg, "secret88");
        Intent ready = next(DeviceReadyActivity.class, 0);
        assertEquals("secret88", ready.getStringExtra("wifiPwd"));
        // For this WPA network the type byte is 0x07; the open network in the next test gives
        // 0x01.
        assertEquals(0x07, ready.getByteExtra("type", (byte) 0));
        start(ready);
        // The ready screen leads on to the bind screen, and the Wi-Fi setup screen left behind is
        // finished.
        ConfigurationDeviceActivity bind = startNext(ConfigurationDeviceActivity.class, 5000);
        assertTrue(cfg.isFinishing());
        // The camera was registered with no address and is handed on as found at 127.0.0.1.
        assertEquals("127.0.0.1", bind.getIntent().getStringExtra("ipAddress"));
        next(DeviceBindMasterAndAddVisitorActivity.class, 3000);
        // Binding leaves the camera in the cache, the store, and the cloud, and the home screen
        // started earlier now lists it.
        assertNotNull(ContactCache.getInstance().getContact("7100001"));
        assertTrue(inStore("7100001"));
        assertTrue(cloudDevice("7100001") != null);
        assertEquals(1, ((ListView) home.findViewById(R.id.lv_devices)).getAdapter().getCount());
    }

    @Test
    public void wifiSetupConfirmsAnOpenNetworkAndListsNetworks() throws Exception {
        scan("Cafe", "[ESS]", HOME, WPA);
        join("Cafe");
        ConfigureDeviceWiFiActivity cfg = wifiSetup(R.id.bt_smart_link);
        // An empty password on an open network first asks for confirmation, so nothing starts
        // until the dialog is confirmed; the password is then passed on empty.
        typeAndNext(cfg, "");
        assertEquals(null, next(0));
        tap(dialog(), R.id.tv_confirm2_confirm);
        Intent ready = next(DeviceReadyActivity.class, 0);
        assertEquals("", ready.getStringExtra("wifiPwd"));
        assertEquals(0x01, ready.getByteExtra("type", (byte) 0));

        ConfigureDeviceWiFiActivity list = wifiSetup(R.id.bt_ap_list);
        // In AP-list mode the network row opens a dialog listing both scanned networks, and item 1
        // is expected to be HOME.
        click(list, R.id.rl_wifi);
        ListView networks = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_wifi);
        assertEquals(2, networks.getAdapter().getCount());
        networks.getAdapter().getView(1, null, networks).performClick();
        idle();
        assertEquals(HOME, ((TextView) list.findViewById(R.id.tx_wifi)).getText().toString());
    }

    @Test
    public void knownHotspotCameraJoinsTheWifiAndIsBound() throws Exception {
        signIn("wx-add-device");
        scan(HOME, WPA, "AP_7100002", "[ESS]");
        join(HOME);
        ContactCache.getInstance().searchApDevices();
        // Polls up to 40 times at 50 ms, about 2 s, for the hotspot search to count AP_7100002,
        // and goes on either way; the setup screen's extra then shows whether the hotspot was
        // found.
        for (int i = 0; i < 40 && ContactCache.getInstance().getApDeviceCount() == 0; i++) sleep(50);
        ConfigureDeviceWiFiActivity cfg = wifiSetup(R.id.bt_ap_device);
        // The id is the hotspot name without its AP_ prefix.
        assertEquals("7100002", cfg.getIntent().getStringExtra("apDeciceid"));
        typeAndNext(cfg, "secret88");
        // The phone joins the camera's hotspot after the password is entered, and the wait screen
        // is expected next.
        join("AP_7100002");
        WaitApConnectWifiActivity wait = startNext(WaitApConnectWifiActivity.class, 5000);
        ApDeviceNetwork net = (ApDeviceNetwork) wait.getIntent().getSerializableExtra("apDeviceNetwork");
        assertEquals("secret88", net.getSsidPwd());
        ConfigurationDeviceActivity bind = startNext(ConfigurationDeviceActivity.class, 5000);
        assertTrue(bind.getIntent().getBooleanExtra("isAp", false));
        assertEquals(str(R.string.bind_device), ((TextView) bind.findViewById(R.id.tx_title)).getText().toString());
        next(DeviceBindMasterAndAddVisitorActivity.class, 3000);
        assertTrue(inStore("7100002"));
        // After binding, the hotspot is no longer counted among AP devices.
        assertEquals(0, ContactCache.getInstance().getApDeviceCount());
    }

    @Test
    public void singleModeOpensTheLiveViewOverTheHotspot() throws Exception {
        scan(HOME, WPA, "AP_7100007", "[ESS]");
        join(HOME);
        ContactCache.getInstance().searchApDevices();
        for (int i = 0; i < 40 && ContactCache.getInstance().getApDeviceCount() == 0; i++) sleep(50);
        ConfigureDeviceWiFiActivity cfg = wifiSetup(R.id.bt_ap_device);
        // Single mode needs no password: after the confirm dialog and the hotspot join, the live
        // view starts with connectType 1.
        click(cfg, R.id.tx_ap_mode);
        tap(dialog(), R.id.tv_confirm2_confirm);
        join("AP_7100007");
        idleFor(3000);
        Intent live = next(MonitorActivity.class, 2000);
        assertEquals(1, live.getIntExtra("connectType", 0));
        assertEquals("7100007", ((Contact) live.getSerializableExtra("contact")).contactId);
        // The contact for this hotspot camera is stored under the hotspot name, not under its id.
        assertNotNull(ContactDao.findContact(app, AppConstants.accountId, "AP_7100007"));
        // the camera drops out of reach: the live view waits for the network, then leaves
        P2PManager.getInstance().setReachable("7100007", false);
        MonitorActivity monitor = start(live);
        // The password dialog is answered first; only then does the live view show the
        // wait-for-network message.
        type(dialog(), R.id.et_pwd, PASSWORD, R.id.tx_ok);
        assertTrue(texts(dialog()).contains(str(R.string.device_wait_network)));
        tap(dialog(), R.id.tv_confirm_button);
        assertTrue(monitor.isFinishing());
    }

    @Test
    public void apListBindsThePickedCameraAndRefusesOneBoundElsewhere() throws Exception {
        // Another account binds 7100008 and locks 7100012 in the cloud before this account signs
        // in, so those two hotspots meet refusals.
        signIn("wx-other");
        DeviceSync bound = new DeviceSync();
        bound.setDeviceID("7100008");
        ApiManager.getInstance().deviceBindMaster(new MasterDeviceSync("t", bound, "1", 0), new Listener<DeviceBindMasterResult>());
        ApiManager.getInstance().lockDeviceBindMaster("7100012", new Listener<LockDeviceBindMasterResult>());
        idle();
        signIn("wx-add-device");
        scan(HOME, WPA, "AP_7100008", "[ESS]", "AP_7100009", "[ESS]");
        join(HOME);
        ConfigureDeviceWiFiActivity cfg = wifiSetup(R.id.bt_ap_list);
        typeAndNext(cfg, "secret88");
        ApModeListActivity list = startNext(ApModeListActivity.class, 0);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.list_ap);
        awaitRows(rows, 2);
        // A rescan adds AP_7100012, and onRefreshBegin is called directly, as a pull would call
        // it, so the list grows to three rows.
        scan(HOME, WPA, "AP_7100008", "[ESS]", "AP_7100009", "[ESS]", "AP_7100012", "[ESS]");
        list.pullHandler.onRefreshBegin(list.ptrFrame);
        awaitRows(rows, 3);
        // Row 0 is expected to be 7100008, which is already bound and so brings up the has-bound
        // prompt.
        rows.getChildAt(0).performClick();
        idle();
        TextView prompt = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_content);
        assertEquals(str(R.string.has_bound), prompt.getText().toString());
        // a camera another account is binding: the refusal ends the attempt, no later timeout
        rows.getChildAt(2).performClick();
        assertEquals(str(R.string.device_lock), toast());
        idleFor(40000);
        assertEquals(null, next(0));
        // Row 1, 7100009, is free: once the phone joins its hotspot, the wait screen gets
        // connectType 1 and that camera's id.
        rows.getChildAt(1).performClick();
        idle();
        join("AP_7100009");
        Intent wait = next(WaitApConnectWifiActivity.class, 5000);
        assertEquals(1, wait.getIntExtra("connectType", 0));
        assertEquals("7100009", ((ApDeviceNetwork) wait.getSerializableExtra("apDeviceNetwork")).getDeviceId());
    }

    /**
     * Polls up to 60 times at 50 ms, about 3 s, idling the main looper on each pass so results
     * posted from the scan reach the adapter, then asserts the count. The RecyclerView is then
     * measured and laid out at 1080 by 1920, because it creates row views only during layout and
     * getChildAt would otherwise return null.
     */
    private void awaitRows(RecyclerView rows, int count) {
        for (int i = 0; i < 60 && rows.getAdapter().getItemCount() != count; i++) {
            sleep(50);
            idle();
        }
        assertEquals(count, rows.getAdapter().getItemCount());
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
    }

    @Test
    public void waitingEndsAfterTheCountdownButNotAfterClosing() throws Exception {
        Intent intent = new Intent(app, WaitApConnectWifiActivity.class);
        intent.putExtra("apDeviceNetwork", new ApDeviceNetwork("7100010", "AP_7100010", HOME, "secret88", 2, "12345678", "87654321"));
        intent.putExtra("connectType", 2);
        // Closing the wait screen after 1 s must cancel its countdown, so 120 s later nothing has
        // started.
        Activity closed = start(intent);
        idleFor(1000);
        destroy(closed);
        idleFor(120000);
        assertEquals(null, next(0));

        // Left open, the wait screen runs out within 120 s, returns to NetworkModeActivity with
        // the same connectType 2, and finishes.
        Activity wait = start(intent);
        idleFor(120000);
        assertEquals(2, next(NetworkModeActivity.class, 0).getIntExtra("connectType", 0));
        assertTrue(wait.isFinishing());
    }

    @Test
    public void devicePasswordIsCheckedByTheCamera() throws Exception {
        signIn("wx-add-device");
        P2PManager.getInstance().putDevice("7100003", "127.0.0.1", P2PManager.getInstance().encryptPassword("cam123"));
        Contact found = new Contact();
        found.contactId = "7100003";
        Intent intent = new Intent(app, ConfigurationDeviceActivity.class);
        intent.putExtra("contact", found);
        intent.putExtra("isCreatePassword", false);
        intent.putExtra("ipAddress", "127.0.0.1");
        start(intent);
        // With isCreatePassword false, the bind screen goes on to SetDevicePwdActivity.
        SetDevicePwdActivity pwd = startNext(SetDevicePwdActivity.class, 0);
        EditText field = (EditText) pwd.findViewById(R.id.et_pwd);
        click(pwd, R.id.bt_confirm);
        assertEquals(str(R.string.input_pwd), toast());
        field.setText("nope");
        // msgId is read before the wrong attempt, so the assertion below can count the messages
        // that attempt sends.
        int acks = (Integer) managerState("msgId");
        click(pwd, R.id.bt_confirm);
        awaitToast(str(R.string.password_error));
        assertEquals("a refused password sends no visitor password", acks + 1, managerState("msgId"));
        field.setText("cam123");
        click(pwd, R.id.bt_confirm);
        // The right password returns to the bind screen with isSetPwd true.
        assertTrue(next(ConfigurationDeviceActivity.class, 2000).getBooleanExtra("isSetPwd", false));
    }

    @Test
    public void homeWifiIsSentToAnAddedCamera() throws Exception {
        P2PManager.getInstance().putDevice("7100004", null, P2PManager.getInstance().encryptPassword("cam123"));
        Contact c = new Contact();
        c.contactId = "7100004";
        c.contactName = "Porch";
        // The contact carries the same encrypted password the device was registered with.
        c.contactPassword = P2PManager.getInstance().encryptPassword("cam123");
        Intent settings = new Intent(app, MainControlActivity.class);
        settings.putExtra("contact", c);
        Activity control = start(settings);
        click(control, R.id.btn_ctl_ap_wifi);
        ApToSettingWifiActivity send = startNext(ApToSettingWifiActivity.class, 0);
        click(send, R.id.bt_setting);
        // Empty fields are refused with a toast.
        assertEquals(str(R.string.not_empty), toast());
        ((EditText) send.findViewById(R.id.edt_wifi)).setText(HOME);
        ((EditText) send.findViewById(R.id.edt_wifi_pwd)).setText("secret88");
        click(send, R.id.bt_setting);
        // With both fields filled, the screen finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        assertTrue(send.isFinishing());
    }

    private UnableConnectWifiActivity unable(String ap, boolean single) {
        Intent intent = new Intent(app, UnableConnectWifiActivity.class);
        // substring(3) drops the three-character AP_ prefix, so AP_7100005 gives device id
        // 7100005.
        intent.putExtra("apDeviceNetwork", new ApDeviceNetwork(ap.substring(3), ap, HOME, "secret88", 2, "12345678", "87654321"));
        intent.putExtra("connectType", 2);
        intent.putExtra("isSwitchSingle", single);
        return start(intent);
    }

    @Test
    public void manualHotspotJoinHandsOverToTheWaitScreen() throws Exception {
        scan(HOME, WPA, "AP_7100005", "[ESS]");
        join(HOME);
        UnableConnectWifiActivity guide = unable("AP_7100005", false);
        assertEquals(str(R.string.connecting_to), ((TextView) guide.findViewById(R.id.tv_title)).getText().toString());
        // Manual connect switches the guide's title to the step for choosing the device's Wi-Fi.
        click(guide, R.id.bt_try_manual_connect);
        assertEquals(str(R.string.choosee_device_wifi), ((TextView) guide.findViewById(R.id.tv_title)).getText().toString());
        // While the phone is still on HOME, the button opens the system Wi-Fi settings; once the
        // phone is on the hotspot, the same button leads on to the wait screen.
        click(guide, R.id.bt_set_wifi);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next(0).getAction());
        join("AP_7100005");
        click(guide, R.id.bt_set_wifi);
        assertEquals(2, next(WaitApConnectWifiActivity.class, 5000).getIntExtra("connectType", 0));
        // a closed guide no longer hears network changes
        destroy(guide);
        join(HOME);
    }

    @Test
    public void manualSingleModeOpensTheLiveView() throws Exception {
        scan(HOME, WPA, "AP_7100006", "[ESS]");
        // The phone is on the hotspot before the guide opens, so manual connect goes straight to
        // the live view and sets result code 2 on the guide.
        join("AP_7100006");
        UnableConnectWifiActivity guide = unable("AP_7100006", true);
        click(guide, R.id.bt_try_manual_connect);
        Intent live = next(MonitorActivity.class, 2000);
        assertEquals(1, live.getIntExtra("connectType", 0));
        assertEquals(2, shadowOf(guide).getResultCode());
    }

    @Test
    public void onlineCameraIsAddedByIdAndPassword() throws Exception {
        signIn("wx-add-device");
        MainActivity home = start(new Intent(app, MainActivity.class));
        AddContactActivity add = start(new Intent(app, AddContactActivity.class));
        // An empty id is refused with a toast before anything is sent.
        click(add, R.id.bt_save);
        assertEquals(str(R.string.input_device_id), toast());
        ((EditText) add.findViewById(R.id.et_device_id)).setText("7100011");
        ((EditText) add.findViewById(R.id.et_device_pwd)).setText("cam123");
        click(add, R.id.bt_save);
        Contact added = ContactCache.getInstance().getContact("7100011");
        // The password is stored in the form encryptPassword gives for cam123, not as typed.
        assertEquals(P2PManager.getInstance().encryptPassword("cam123"), added.contactPassword);
        assertTrue(inStore("7100011"));
        assertTrue(cloudDevice("7100011") != null);
        assertTrue(add.isFinishing());
        assertEquals(1, ((ListView) home.findViewById(R.id.lv_devices)).getAdapter().getCount());
    }
}
