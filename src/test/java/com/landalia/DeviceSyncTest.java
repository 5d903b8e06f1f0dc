/*
 * Tests the device sync between the local contact store and the cloud under Robolectric, and the
 * pushes made by the home edit dialog's rename and delete. Each scenario signs in, seeds devices
 * locally through ContactDao and in the cloud through ApiManager, then starts home or a
 * DeviceSyncManager. It then polls with await until both sides show the expected result. The
 * helpers all read the userId field, so a test must sign in before it stores or reads devices. The
 * last test checks the DeviceSyncUtil list helpers directly, with no sign-in.
 */
package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.EditText;

import com.landalia.activity.MainActivity;
import com.landalia.data.Contact;
import com.landalia.data.ContactDao;
import com.landalia.devicesync.DeviceSyncManager;
import com.landalia.global.AccountManager;
import com.landalia.global.AppConstants;
import com.landalia.listener.SyncCallback;
import com.landalia.util.DeviceSyncUtil;
import com.libhttp.entity.DeviceSync;
import com.libhttp.entity.OptionDeviceResult;
import com.p2p.core.network.ApiManager;
import com.soldedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * J8-J10: the cloud device sync that runs when home starts, and the single-device pushes of the
 * home screen's edit dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSyncTest extends TestSupport {

    /**
     * Account whose devices the helpers store and read; each test sets it from signIn before
     * calling any of them.
     */
    private String userId;

    /**
     * Each device's password is "pw" plus its id, so a test can tell that a device fetched from
     * the cloud brought its password along; modifyTime is the value the reconcile test varies to
     * pick which side wins.
     */
    private static Contact device(String id, String name, String modifyTime, int dropFlag) {
        Contact c = new Contact();
        c.contactId = id;
        c.contactName = name;
        c.userPassword = "pw" + id;
        c.setModifyTime(modifyTime);
        c.setDropFlag(dropFlag);
        return c;
    }

    private void storeLocally(Contact... contacts) {
        for (Contact c : contacts) {
            ContactDao.saveContact(app, userId, c);
        }
    }

    /**
     * Converts each device to the cloud's DeviceSync form and adds them all in one call; idle then
     * runs the queued work, so the devices are in the cloud before the test goes on.
     */
    private void storeInCloud(Contact... contacts) {
        List<DeviceSync> list = new ArrayList<DeviceSync>();
        for (Contact c : contacts) {
            list.add(DeviceSyncUtil.toDeviceSync(c));
        }
        ApiManager.getInstance().addDevices(list, new Listener<OptionDeviceResult>());
        idle();
    }

    /**
     * Linear scan of the account's stored devices; returns null when the id is absent, which the
     * checks use to test for presence.
     */
    private Contact local(String id) {
        for (Contact c : ContactDao.findAllByUser(app, userId)) {
            if (c.contactId.equals(id)) return c;
        }
        return null;
    }

    /**
     * Newer modifyTime wins. For 1000003, local 200 is older than cloud 250, so "Hall renamed"
     * comes down. For 1000005, local 400 is newer than cloud 350, so "Renamed here" goes up as the
     * remark name. 1000004 was dropped here at 300, newer than the cloud's 50, so it leaves the
     * cloud. 1000002 exists only locally and is uploaded. 1000001 exists only in the cloud and is
     * downloaded.
     */
    @Test
    public void homeStartReconcilesLocalAndCloudDevices() throws Exception {
        userId = signIn("wx-sync");
        storeLocally(device("1000002", "Local only", "100", 1),
                device("1000003", "Hall", "200", 1),
                device("1000004", "Dropped here", "300", 0),
                device("1000005", "Renamed here", "400", 1));
        storeInCloud(device("1000001", "Cloud only", "100", 1),
                device("1000003", "Hall renamed", "250", 1),
                device("1000004", "Dropped here", "50", 1),
                device("1000005", "Old name", "350", 1));

        startHome();

        // The sync runs in the background after home starts, so the test polls until all five
        // outcomes hold at once instead of asserting right after startHome.
        await(new Check() {
            public boolean ok() {
                return local("1000001") != null && "Hall renamed".equals(local("1000003").contactName)
                        && cloudDevice("1000002") != null && cloudDevice("1000004") == null
                        && "Renamed here".equals(cloudDevice("1000005").getRemarkName());
            }
        });
        // added: the cloud-only device came down with its password
        assertEquals("Cloud only", local("1000001").contactName);
        assertEquals("pw1000001", local("1000001").userPassword);
        // the device dropped here stays dropped here
        assertEquals(0, local("1000004").getDropFlag());
    }

    @Test
    public void sessionErrorOfTheSyncSignsOut() throws Exception {
        userId = signIn("wx-sync");
        // Reset after signing in, so the sync started by home meets a cloud without this session;
        // the test expects that to sign the user out.
        ApiManager.reset();

        startHome();

        await(new Check() {
            public boolean ok() {
                return AccountManager.getInstance().getActiveAccount(app) == null;
            }
        });
        // Signing out must also blank the global account id, not only the stored active account.
        assertEquals("", AppConstants.accountId);
    }

    @Test
    public void renameAndDeleteFromHomeGoToTheCloud() throws Exception {
        userId = signIn("wx-sync");
        storeLocally(device("1000001", "Porch", "100", 1), device("1000002", "Yard", "100", 1));
        storeInCloud(device("1000001", "Porch", "100", 1), device("1000002", "Yard", "100", 1));
        MainActivity home = startHome();

        // The first row's edit dialog renames 1000001, and the cloud's remark name must change
        // right after idle, with no full sync in between.
        tapRow(home, 0, R.id.btn_device_edit);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_name)).setText("Front door");
        edit.findViewById(R.id.rl_edit).performClick();
        idle();
        assertEquals("Front door", cloudDevice("1000001").getRemarkName());

        tapRow(home, 1, R.id.btn_device_edit);
        // Delete from the second row's dialog must remove only that device from the cloud.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_delete).performClick();
        idle();
        assertNull(cloudDevice("1000002"));
        assertNotNull(cloudDevice("1000001"));
    }

    @Test
    public void aSecondSyncSeesTheCloudAsItIsNow() throws Exception {
        userId = signIn("wx-sync");
        storeInCloud(device("1000001", "Porch", "100", 1));
        // The manager runs without home here, so the global account id is set by hand before
        // startSync.
        AppConstants.accountId = userId;
        DeviceSyncManager manager = new DeviceSyncManager(app);
        SyncCallback callback = new SyncCallback() {
            public void onStart() {
            }

            public void onError(String code, Throwable e) {
            }

            public void onFinish() {
            }
        };
        manager.startSync(callback);
        await(new Check() {
            public boolean ok() {
                return local("1000001") != null;
            }
        });

        // renamed on another phone
        storeInCloud(device("1000001", "Front door", "200", 1));
        // Same manager and callback run a second time; the cloud now holds modifyTime 200 against
        // the stored 100, so the new name must come down, which needs this run to read the cloud
        // afresh.
        manager.startSync(callback);

        await(new Check() {
            public boolean ok() {
                return "Front door".equals(local("1000001").contactName);
            }
        });
    }

    @Test
    public void aRenameAtTheCloudReachesTheOpenListOnAPull() throws Exception {
        userId = signIn("wx-sync");
        storeLocally(device("1000001", "Porch", "100", 1));
        storeInCloud(device("1000001", "Porch", "100", 1));
        final MainActivity home = startHome();

        // renamed on another phone
        storeInCloud(device("1000001", "Front door", "200", 1));
        // Refreshes by pulling down the device list instead of restarting home; the list already
        // on screen must show the new name.
        PtrFrameLayout pull = (PtrFrameLayout) home.findViewById(R.id.ptr_devices);
        pull.setDurationToCloseHeader(0); // the test's clock stands still
        pull.autoRefresh(true);

        await(new Check() {
            public boolean ok() {
                return texts(home).contains("Front door");
            }
        });
    }

    @Test
    public void changedDevicesAreTheLocalCopiesOfDevicesThatDiffer() {
        // b2 shares id 2 with b but has a different name, and c exists only in the second list.
        DeviceSync a = DeviceSyncUtil.toDeviceSync(device("1", "A", "1", 1));
        DeviceSync b = DeviceSyncUtil.toDeviceSync(device("2", "B", "1", 1));
        DeviceSync b2 = DeviceSyncUtil.toDeviceSync(device("2", "B2", "1", 1));
        DeviceSync c = DeviceSyncUtil.toDeviceSync(device("3", "C", "1", 1));

        // changedDevices(local, cloud) returns the local copy b because id 2 differs; a is equal
        // on both sides and c has no local copy, so neither is returned.
        assertEquals(Arrays.asList(b), DeviceSyncUtil.changedDevices(Arrays.asList(a, b), Arrays.asList(a, b2, c)));
        // excludeDevices keeps entries of the first list whose id is absent from the second: b2
        // drops out because id 2 is in [a, b], leaving c.
        assertEquals(Arrays.asList(c), DeviceSyncUtil.excludeDevices(Arrays.asList(a, b2, c), Arrays.asList(a, b)));
        // Ids are joined with "|" in list order; for a null list the expected result is "1".
        assertEquals("1|2", DeviceSyncUtil.joinDeviceIds(Arrays.asList(a, b)));
        assertEquals("1", DeviceSyncUtil.joinDeviceIds(null));
    }
}
