/*
 * Drives the update jobs end to end under Robolectric. Each test seeds devices and cloud answers
 * through the P2PManager and ApiManager singletons, opens the home or settings screen, and asserts
 * on dialogs, toasts, stored preferences and cloud-side records. setUp signs in a fresh account
 * before every test. tearDown stops any local HTTP server and clears the cloud.url property that
 * serve sets, so a later test never points at a stopped port. Firmware tests give each device a
 * current and a newer version, app-update tests publish a release and serve its bytes locally, and
 * location tests fake a GPS fix and a LAN search result.
 */
package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.EditText;

import com.landalia.activity.AboutActivity;
import com.landalia.activity.MainActivity;
import com.landalia.activity.MainControlActivity;
import com.landalia.data.Contact;
import com.landalia.data.ContactDao;
import com.landalia.data.PreferenceStore;
import com.landalia.global.CheckDeviceUpdateService;
import com.landalia.global.ContactCache;
import com.landalia.util.DeviceUpdateChecker;
import com.p2p.core.P2PManager;
import com.p2p.core.network.ApiManager;
import com.soldedex.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The update jobs started from the app's start: the firmware check (J1), the firmware update of a
 * device's settings (J5), the app self-update (J2), the location report (J3) and the edit dialog
 * of the home device list (J6).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatesJobsTest extends TestSupport {

    /**
     * Id of the account signed in by setUp; the edit test scopes its ContactDao lookups with it.
     */
    private String userId;
    /**
     * Set only by serve and null in tests that never download, which is why tearDown checks it
     * before stopping.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        userId = signIn("wx-update");
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once without waiting for open exchanges.
        if (server != null) server.stop(0);
        System.clearProperty("cloud.url");
    }

    /**
     * Builds a contact with the fixed third value "1234567" and stores it, so it is in place
     * before any screen reads the device list.
     */
    private Contact device(String id, String name) {
        Contact c = contact(id, name, "1234567");
        store(c);
        return c;
    }

    @Test
    public void homeStartChecksFirmwareAndMarksTheDeviceWithANewerOne() throws Exception {
        device("1000001", "Porch");
        device("1000002", "Yard");
        P2PManager.getInstance().setFirmware("1000001", "13.0.0.1", "13.0.0.2", false);
        P2PManager.getInstance().setFirmware("1000002", "13.0.0.2", null, false);
        startHome();

        // Starting home must have queued the check service with both stored ids, in storage order.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CheckDeviceUpdateService.class.getName(), started.getComponent().getClassName());
        assertEquals(Arrays.asList("1000001", "1000002"), Arrays.asList(started.getStringArrayExtra("contactIDs")));
        // onHandleIntent is not public, so the test builds the service and calls that method
        // directly through reflection on the test thread.
        CheckDeviceUpdateService service = Robolectric.buildService(CheckDeviceUpdateService.class, started).create().get();
        Method work = CheckDeviceUpdateService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        // the code lets an interrupt cut its 40 s wait short
        Thread.currentThread().interrupt();
        work.invoke(service, started);
        idle();

        // The stored value joins the current and newer versions with "|"; a device with nothing
        // newer stores an empty string.
        assertEquals("13.0.0.1|13.0.0.2", PreferenceStore.getInstance().getDeviceVersionUpdateInfo(app, "1000001"));
        assertEquals("", PreferenceStore.getInstance().getDeviceVersionUpdateInfo(app, "1000002"));
    }

    private MainControlActivity openSettings(Contact c) {
        // The settings screen takes its device from the "contact" extra.
        Intent intent = new Intent(app, MainControlActivity.class);
        intent.putExtra("contact", c);
        return start(intent);
    }

    @Test
    public void deviceSettingsUpdateTheFirmwareToTheEnd() {
        Contact c = device("1000003", "Hall");
        // The last argument false lets the update succeed; the failure test passes true.
        P2PManager.getInstance().setFirmware("1000003", "13.0.0.1", "13.0.0.2", false);
        MainControlActivity settings = openSettings(c);

        // With a newer firmware on offer, the first tap opens the version page rather than the
        // newest-firmware notice.
        settings.findViewById(R.id.btn_ctl_update).performClick();
        idle();
        Dialog dialog = dialog();
        assertTrue(texts(dialog).containsAll(Arrays.asList(app.getString(R.string.device_update),
                app.getString(R.string.version) + "13.0.0.2")));
        // the version page opens the detail page with the current firmware
        dialog.findViewById(R.id.rl_content).performClick();
        assertTrue(texts(dialog).toString().contains("Current firmware: 13.0.0.1"));

        // Starting the update swaps in the load_update progress view.
        dialog.findViewById(R.id.btn_update).performClick();
        assertNotNull(dialog.findViewById(R.id.load_update));
        // After one second of main-looper time the progress must be strictly between 0 and 100, so
        // it advances step by step. Two more seconds must reach update_success.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int progress = ((com.example.libconfigprogress.ConfigProgress) dialog.findViewById(R.id.load_update)).getProgress();
        assertTrue(String.valueOf(progress), progress > 0 && progress < 100);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(texts(dialog).contains(app.getString(R.string.update_success)));
        dialog.findViewById(R.id.tx_update_cancel).performClick();
        idle();
        assertFalse(dialog.isShowing());

        // the device now runs the newest firmware
        settings.findViewById(R.id.btn_ctl_update).performClick();
        idle();
        Dialog newest = dialog();
        assertTrue(texts(newest).contains(app.getString(R.string.device_newest)));
        // tx_next dismisses the newest-firmware notice.
        newest.findViewById(R.id.tx_next).performClick();
        idle();
        assertFalse(newest.isShowing());
    }

    @Test
    public void aFailedFirmwareUpdateClosesTheDialogAndTellsSo() {
        Contact c = device("1000004", "Shed");
        // true makes the update fail. Three seconds of looper time cover the whole run, after
        // which the dialog is gone and the failure toast is the latest one.
        P2PManager.getInstance().setFirmware("1000004", "13.0.0.1", "13.0.0.2", true);
        MainControlActivity settings = openSettings(c);
        settings.findViewById(R.id.btn_ctl_update).performClick();
        idle();
        Dialog dialog = dialog();
        dialog.findViewById(R.id.btn_update).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.device_update_failed), ShadowToast.getTextOfLatestToast());
    }

    /** Serves the given bytes at /static/app/<name> on 127.0.0.1, the cloud's download address. */
    private void serve(String name, final byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for cloud.url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/static/app/" + name, new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The content length is the exact body size, so the response is sent with a fixed
                // length.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // cloud.url points the cloud address at this server, so a request for /static/app/<name>
        // is answered here.
        System.setProperty("cloud.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Test
    public void homeStartOffersANewerAppDownloadsItAndTheSignatureCheckRefusesIt() throws Exception {
        // The body is plain text, not an archive. The test expects it to be saved byte for byte
        // and then refused by the signature check.
        byte[] apk = "not an archive signed like this app".getBytes("UTF-8");
        serve("soldedex-2.apk", apk);
        // Release 2.0 is newer than the running app, and its notes "Fix A|Fix B" must appear split
        // on "|" into separate lines.
        ApiManager.getInstance().publishAppUpdate("2.0", "Fix A|Fix B", "soldedex-2.apk");

        startHome();
        Dialog dialog = dialog();
        List<String> shown = texts(dialog);
        assertTrue(shown.contains(app.getString(R.string.new_app_version)));
        assertTrue(shown.toString(), shown.toString().contains("Fix A\nFix B"));
        dialog.findViewById(R.id.btn_update).performClick();
        // Tapping update closes the offer at once; the download goes on in the background,
        // announced by the start_down toast.
        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.start_down), ShadowToast.getTextOfLatestToast());

        // Waits for the background download to end with operator_error filled with 18.
        awaitToast(app.getString(R.string.operator_error, 18));
        // The download is saved under a fixed name in external storage, whatever name it was
        // served under.
        File file = new File(Environment.getExternalStorageDirectory(), "soldedex/apk/soldedex.apk");
        assertTrue(Arrays.equals(apk, Files.readAllBytes(file.toPath())));
        // refused: no installer opened
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aFailedAppDownloadShowsItsCode() throws Exception {
        // Only other.apk is served while the release names soldedex-2.apk, so the download gets
        // HTTP 404, and that code fills the toast.
        serve("other.apk", new byte[1]);
        ApiManager.getInstance().publishAppUpdate("2.0", "Fix A", "soldedex-2.apk");
        startHome();
        dialog().findViewById(R.id.btn_update).performClick();

        awaitToast(String.format(app.getString(R.string.operator_error), 404));
    }

    @Test
    public void aboutTellsTheAppIsTheNewest() {
        // Publishing 1.0 means nothing newer is on offer, so the about screen says the app is the
        // latest and no offer dialog is shown.
        ApiManager.getInstance().publishAppUpdate("1.0", "", "soldedex-1.apk");
        startHome().findViewById(R.id.btn_about).performClick();

        assertTrue(texts(startNext(AboutActivity.class)).contains(app.getString(R.string.is_latest_version)));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFirmwareAnswerToClosedSettingsLeavesAboutItsOwnAppOffer() {
        device("1000005", "Gate");
        // Nothing newer is on offer, so the check the settings screen starts would answer with the
        // newest-firmware notice.
        P2PManager.getInstance().setFirmware("1000005", "13.0.0.2", null, false);
        MainActivity home = startHome();
        tapRow(home, 0, R.id.btn_device_settings);
        MainControlActivity settings = startNext(MainControlActivity.class);
        // back before the device answers the check
        settings.findViewById(R.id.btn_ctl_update).performClick();
        click(settings, R.id.back_btn);
        // The settings screen is destroyed and its reference dropped before the app offer is
        // requested, so a late firmware answer can only reach a closed screen.
        destroy(settings);
        settings = null;
        System.gc();

        ApiManager.getInstance().publishAppUpdate("2.0", "Fix A", "soldedex-2.apk");
        click(home, R.id.btn_about);
        AboutActivity about = startNext(AboutActivity.class);
        click(about, R.id.check_update);
        assertTrue(dialog().isShowing());
        // The offer must be built on the about screen, not on the destroyed settings screen;
        // getBaseContext unwraps the dialog's themed context.
        assertEquals(about, ((ContextWrapper) dialog().getContext()).getBaseContext());
        tap(dialog(), R.id.tx_next);
    }

    private void setPosition(double lat, double lon) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enables GPS and installs a last known fix stamped with the current time; only the
        // latitude changes between calls in the location test.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** A LAN search found these devices (and no others of the stand-in). */
    private static void onLan(String... ids) {
        // Each listed id gets the loopback address, and the first search and refresh show which
        // devices are currently found.
        for (String id : ids) P2PManager.getInstance().putDevice(id, "127.0.0.1", null);
        P2PManager.getInstance().searchLocalDevices();
        ContactCache.refreshLocalDevices();
        List<String> found = new ArrayList<String>();
        for (com.landalia.entity.LocalDevice d : ContactCache.getInstance().getLocalDevices()) found.add(d.getContactId());
        for (String id : found) {
            // Any found id not in the list has its address cleared, and the second search and
            // refresh leave only the listed ids.
            if (!Arrays.asList(ids).contains(id)) P2PManager.getInstance().putDevice(id, null, null);
        }
        P2PManager.getInstance().searchLocalDevices();
        ContactCache.refreshLocalDevices();
    }

    private static double cloudLatitude(String id) {
        double[] at = ApiManager.getInstance().getDeviceLocation(id);
        // Returns 0 when the cloud holds no location for the id, so a device that was never sent
        // reads as latitude 0.
        return at == null ? 0 : at[0];
    }

    @Test
    public void homeStartReportsTheDeviceLocationsOnlyWhenTheyChanged() {
        // Grants fine location so the job can read the GPS fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        onLan("2000001");
        setPosition(31.2, 121.5);
        startHome();
        // The first start sends the fix and stores both the reported device set and the position
        // as the baseline for later checks.
        assertEquals(31.2, cloudLatitude("2000001"), 1e-9);
        assertEquals(Arrays.asList("2000001"), PreferenceStore.getInstance().getLocationDevices(app));
        assertEquals(31.2, PreferenceStore.getInstance().getLocation(app).getLatitude(), 1e-9);

        // about 550 m away with the same devices: nothing is sent
        setPosition(31.205, 121.5);
        // The check is rerun directly instead of restarting home, and idle lets its work finish.
        DeviceUpdateChecker.getInstance().checkDeviceUpdate();
        idle();
        assertEquals(31.2, cloudLatitude("2000001"), 1e-9);

        // a new device near by: only it is sent
        onLan("2000001", "2000002");
        DeviceUpdateChecker.getInstance().checkDeviceUpdate();
        idle();
        // The new device gets the current 31.205 fix while 2000001 keeps its old 31.2, so only the
        // added id was sent.
        assertEquals(31.205, cloudLatitude("2000002"), 1e-9);
        assertEquals(31.2, cloudLatitude("2000001"), 1e-9);

        // a device gone near by: no report (the stored set stays)
        onLan("2000001");
        DeviceUpdateChecker.getInstance().checkDeviceUpdate();
        idle();
        // The stored set still holds both ids after 2000002 leaves the LAN.
        assertEquals(2, PreferenceStore.getInstance().getLocationDevices(app).size());

        // moved 11 km: every device is sent again
        setPosition(31.3, 121.5);
        DeviceUpdateChecker.getInstance().checkDeviceUpdate();
        idle();
        // A move from 31.2 to 31.3 sends the present device again and replaces the stored set with
        // the present ids only.
        assertEquals(31.3, cloudLatitude("2000001"), 1e-9);
        assertEquals(Arrays.asList("2000001"), PreferenceStore.getInstance().getLocationDevices(app));
    }

    private static Contact stored(Context app, String userId, String id) {
        // Reads through ContactDao rather than the cache, so the assertions see what was written
        // to the database; returns null when no contact has the id.
        for (Contact c : ContactDao.findAllByUser(app, userId)) {
            if (c.contactId.equals(id)) return c;
        }
        return null;
    }

    @Test
    public void homeEditDialogRenamesRefusesAnEmptyNameAndDeletes() {
        device("1000001", "Porch");
        device("1000002", "Yard");
        MainActivity home = startHome();

        // Row 0 is the first stored device, which the dialog's id line confirms.
        tapRow(home, 0, R.id.btn_device_edit);
        Dialog edit = dialog();
        assertTrue(texts(edit).contains(app.getString(R.string.device_id) + ":1000001"));
        EditText name = (EditText) edit.findViewById(R.id.et_name);
        // Save is clickable only for a trimmed name that is non-empty and differs from the current
        // one: blank and unchanged "Porch" stay disabled, while " Front door " enables it and is
        // saved trimmed.
        name.setText("  ");
        assertFalse(edit.findViewById(R.id.rl_edit).isClickable());
        name.setText("Porch");
        assertFalse(edit.findViewById(R.id.rl_edit).isClickable());
        name.setText(" Front door ");
        assertTrue(edit.findViewById(R.id.rl_edit).isClickable());
        edit.findViewById(R.id.rl_edit).performClick();
        idle();
        assertFalse(edit.isShowing());
        assertEquals("Front door", stored(app, userId, "1000001").contactName);
        assertTrue(texts(home).contains("Front door"));

        tapRow(home, 1, R.id.btn_device_edit);
        // Deleting keeps the row in the database with drop flag 0 and removes the device from the
        // contact cache.
        dialog().findViewById(R.id.rl_delete).performClick();
        idle();
        assertEquals(0, stored(app, userId, "1000002").getDropFlag());
        assertNull(ContactCache.getInstance().getContact("1000002"));
    }
}
