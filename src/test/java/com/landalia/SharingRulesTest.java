/*
 * Checks how the device-sharing screens react to device answers and cloud replies. Each test binds
 * a device for the owner account through the helpers in TestSupport, sometimes adds a guest
 * through a share link, and then opens one screen: the visitor permission page, the share and
 * visitor list, or the accept-share page. Device answers arrive as package-scoped broadcasts, and
 * the main looper is idled after each step. The test then reads the toast, the latest dialog, the
 * switch modes or whether the screen is finishing.
 */
package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.landalia.activity.DeviceBindMasterAndAddVisitorActivity;
import com.landalia.activity.ShareAndVisitorListActivity;
import com.landalia.activity.VisitorPermissionSetActivity;
import com.landalia.data.Contact;
import com.landalia.data.PreferenceStore;
import com.landalia.entity.ShareUrlEntity;
import com.landalia.global.AppConstants;
import com.landalia.widget.SwitchView;
import com.libhttp.entity.GetGuestListResult;
import com.libhttp.entity.HttpResult;
import com.p2p.core.P2PManager;
import com.p2p.core.entity.VisitorAuthData;
import com.p2p.core.network.ApiManager;
import com.soldedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The rules the sharing jobs rest on: the share link, the device's permission answers, and the
 * cloud error codes each screen handles.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingRulesTest extends TestSupport {

    /**
     * Builds the permission page for one guest. The guest row carries the guest id and a fixed
     * time string, and setup() runs the page's lifecycle. The idle afterwards runs whatever the
     * page posted on start, so later checks see its first state.
     */
    private VisitorPermissionSetActivity permissions(Contact c, String guest) {
        Intent intent = new Intent(app, VisitorPermissionSetActivity.class).putExtra("contact", c)
                .putExtra("visitor", new GetGuestListResult.GuestListBean(guest, "2026-12-16 10:00:00"));
        VisitorPermissionSetActivity perm = Robolectric.buildActivity(VisitorPermissionSetActivity.class, intent).setup().get();
        idle();
        return perm;
    }

    /** A device answer, as the app's P2P bridge hands it on. */
    private void deviceSays(String action, String deviceId, byte[] data) {
        // The action is prefixed with the app package, and setPackage keeps the broadcast inside
        // the app. The idle is needed because a Robolectric broadcast only reaches its receivers
        // when the main looper runs.
        app.sendBroadcast(new Intent("com.soldedex." + action).setPackage(app.getPackageName())
                .putExtra("deviceId", deviceId).putExtra("data", data));
        idle();
    }

    @Test
    public void deviceRefusalsAndPushLimitAreShown() throws Exception {
        Contact c = ownDevice("3200001", "Porch");
        String guest = addGuest(c.contactId, "wx-r1");
        VisitorPermissionSetActivity perm = permissions(c, guest);
        RecyclerView rows = (RecyclerView) perm.findViewById(R.id.recyclerView);
        // Bits 4, 5 and 6 are offered, which is 16 + 32 + 64 = 112.
        int offered = (1 << 4) | (1 << 5) | (1 << 6);

        deviceSays("RET_SET_VISITOR_AUTHORITY", c.contactId,
                VisitorAuthData.build(4, 1 << 6, offered, Collections.singletonMap(guest, (long) (1 << 6))));
        assertEquals(app.getString(R.string.alarm_push_limit), toast());
        assertEquals(1, ((SwitchView) row(rows, 2).findViewById(R.id.switch_permission)).getModeStatde());

        // An answer with first value 1 and an empty guest map must give the failure toast.
        deviceSays("RET_SET_VISITOR_AUTHORITY", c.contactId, VisitorAuthData.build(1, 0, offered, Collections.<String, Long>emptyMap()));
        assertEquals(app.getString(R.string.set_wifi_pwd_fail), toast());

        // The not-supported answer carries no data. It must open the confirm dialog, leave the
        // first switch in mode 2, and make a tap on that switch toast the retry text instead of
        // changing it.
        deviceSays("RET_DEVICE_NOT_SUPPORT", c.contactId, null);
        assertEquals(app.getString(R.string.not_support_authority_update),
                ((TextView) dialog().findViewById(R.id.tv_confirm_content)).getText().toString());
        SwitchView first = (SwitchView) row(rows, 0).findViewById(R.id.switch_permission);
        assertEquals(2, first.getModeStatde());
        first.performClick();
        assertEquals(app.getString(R.string.update_device_retry), toast());
    }

    @Test
    public void setRetryAskedByTheDeviceIsSentAgain() throws Exception {
        Contact c = ownDevice("3200007", "Loft");
        String guest = addGuest(c.contactId, "wx-r7");
        permissions(c, guest);
        // Stores 7 as the guest's permission, so the check below can show that the ack reset it to
        // 0.
        PreferenceStore.getInstance().setVisitorPermission(app, guest, c.contactId, 7);
        app.sendBroadcast(new Intent("com.soldedex.ACK_RET_SET_VISITOR_AUTHORITY").setPackage(app.getPackageName())
                .putExtra("deviceId", c.contactId).putExtra("result", 9998));
        idle();
        // A second idle lets work posted during the first pass run before the stored value is
        // read.
        idle();
        assertEquals(0, PreferenceStore.getInstance().getVisitorPermission(app, guest, c.contactId));
    }

    @Test
    public void wrongDevicePasswordAsksForItAndCancelClosesThePage() throws Exception {
        Contact c = ownDevice("3200002", "Hall");
        // The device now holds a password other than the contact's encrypted one, so the page asks
        // for a password on start.
        P2PManager.getInstance().putDevice(c.contactId, null, "11112222");
        VisitorPermissionSetActivity perm = permissions(c, "1000009");
        // A lone space counts as no password: the hint toast shows and the dialog stays open.
        type(dialog(), R.id.et_pwd, " ", R.id.tx_ok);
        assertEquals(app.getString(R.string.input_device_pwd), toast());
        assertTrue(dialog().isShowing());
        tap(dialog(), R.id.tx_cancel);
        assertTrue(perm.isFinishing());
    }

    @Test
    public void sharePageOfAnotherOwnersDeviceShowsTheCodeAndCloses() throws Exception {
        Contact c = ownDevice("3200003", "Gate");
        // Signing in another account leaves the device owned by an account that is not the active
        // one. The page must toast the cloud code and finish.
        signIn("wx-someone-else");
        ShareAndVisitorListActivity page = Robolectric.buildActivity(ShareAndVisitorListActivity.class,
                new Intent(app, ShareAndVisitorListActivity.class).putExtra("contact", c)).setup().get();
        idle();
        assertEquals(app.getString(R.string.operator_error, "10905001"), toast());
        assertTrue(page.isFinishing());
    }

    @Test
    public void lostSessionSignsOut() throws Exception {
        Contact c = ownDevice("3200004", "Shed");
        // Resetting ApiManager after the owner signed in empties the cloud state. The page must
        // then finish and clear AppConstants.accountId.
        ApiManager.reset();
        ShareAndVisitorListActivity page = Robolectric.buildActivity(ShareAndVisitorListActivity.class,
                new Intent(app, ShareAndVisitorListActivity.class).putExtra("contact", c)).setup().get();
        idle();
        assertTrue(page.isFinishing());
        assertEquals("", AppConstants.accountId);
    }

    @Test
    public void guestDeletedElsewhereStaysListedWithTheCode() throws Exception {
        Contact c = ownDevice("3200005", "Dock");
        String guest = addGuest(c.contactId, "wx-r5");
        ShareAndVisitorListActivity page = openSharePage();
        // The guest is deleted behind the open page, so its list still shows the guest. The page's
        // own delete then gets the error code, and the row count stays 1.
        ApiManager.getInstance().deleteGuest(c.contactId, guest, new Listener<HttpResult>());
        idle();
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recyclerView);
        row(list, 0).findViewById(R.id.bt_delete).performClick();
        tap(dialog(), R.id.tv_confirm2_confirm);
        assertEquals(app.getString(R.string.operator_error, "10901004"), toast());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    private DeviceBindMasterAndAddVisitorActivity accept(String link) {
        // isMaster false takes the visitor path, and the share entity is parsed from the link.
        Intent intent = new Intent(app, DeviceBindMasterAndAddVisitorActivity.class)
                .putExtra("isMaster", false).putExtra("shareEntity", new ShareUrlEntity(link));
        DeviceBindMasterAndAddVisitorActivity bind = Robolectric.buildActivity(DeviceBindMasterAndAddVisitorActivity.class, intent).setup().get();
        idle();
        return bind;
    }

    @Test
    public void invalidLinkIsRefusedWithADialogAndOwnLinkWithAToast() throws Exception {
        // bindAtCloud does not add the device to ContactCache, so the final null check shows that
        // accepting the link added nothing.
        Contact c = bindAtCloud("3200006", "Yard");
        String link = shareLink(c.contactId);
        DeviceBindMasterAndAddVisitorActivity own = accept(link);
        assertEquals(app.getString(R.string.already_master), toast());
        assertTrue(own.isFinishing());

        signIn("wx-r6");
        // The regex replaces everything from the parameter to the end. For example,
        // "...?inviteCode=abc&x=1" becomes "...?inviteCode=gone".
        DeviceBindMasterAndAddVisitorActivity expired = accept(link.replaceAll("inviteCode=.*", "inviteCode=gone"));
        assertEquals(app.getString(R.string.share_link_invalid),
                ((TextView) dialog().findViewById(R.id.tv_confirm_content)).getText().toString());
        // The page stays open until the dialog's button is tapped.
        assertFalse(expired.isFinishing());
        tap(dialog(), R.id.tv_confirm_button);
        assertTrue(expired.isFinishing());
        assertNull(com.landalia.global.ContactCache.getInstance().getContact(c.contactId));
    }
}
