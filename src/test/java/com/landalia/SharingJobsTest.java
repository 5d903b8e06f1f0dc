/*
 * Runs the sharing screens under Robolectric, opening each screen from the intent the app itself
 * would send. Each test sets up a device (owned, bound at the cloud, or saved as a screenshot),
 * performs clicks and text input, and checks fragments, list counts, stored preferences, the
 * contact cache, toasts and started activities. Most flows move between screens through the intent
 * the previous screen recorded, either via startNext or by building the next activity from that
 * intent. Every test uses a distinct device id, so guests, permissions and rtsp flags stored by
 * one test don't reach another's assertions.
 */
package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.landalia.activity.AddShareDeviceActivity;
import com.landalia.activity.ChooseAddDeviceWayActivity;
import com.landalia.activity.DeviceBindMasterAndAddVisitorActivity;
import com.landalia.activity.ImageSeeActivity;
import com.landalia.activity.MainActivity;
import com.landalia.activity.ModifyRTSPPasswordActivity;
import com.landalia.activity.ShareAndVisitorListActivity;
import com.landalia.activity.VisitorPermissionSetActivity;
import com.landalia.data.Contact;
import com.landalia.data.ContactDao;
import com.landalia.data.PreferenceStore;
import com.landalia.entity.LocalRec;
import com.landalia.entity.ShareUrlEntity;
import com.landalia.fragment.ShareFrag;
import com.landalia.fragment.VisitorListFrag;
import com.landalia.global.AppConstants;
import com.landalia.global.ContactCache;
import com.landalia.util.LocalRecLoader;
import com.landalia.widget.SwitchView;
import com.lele.menulibrary.AddMenuView;
import com.p2p.core.P2PManager;
import com.soldedex.R;
import com.soldedex.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * J1-J10 of the sharing area, each started the way the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest extends TestSupport {

    @Test
    public void j1ShareManagementListsTheGuests() throws Exception {
        // With one guest, the page shows 1 shared and 4 still shareable, so a device has five
        // slots in all.
        Contact c = ownDevice("3100001", "Porch");
        addGuest(c.contactId, "wx-guest1");
        ShareAndVisitorListActivity page = openSharePage();

        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.fragContainer) instanceof VisitorListFrag);
        assertEquals(app.getString(R.string.share_management), text(page.getWindow().getDecorView(), R.id.tx_title));
        assertEquals("1", text(page.getWindow().getDecorView(), R.id.bt_shared_number));
        assertEquals("4", text(page.getWindow().getDecorView(), R.id.bt_can_share_number));
        assertEquals(app.getString(R.string.tab_device) + ":Porch", text(page.getWindow().getDecorView(), R.id.tx_deviceName));
    }

    @Test
    public void j2DeletingAGuestFreesASlotAndAFullDeviceRefusesMore() throws Exception {
        Contact c = ownDevice("3100002", "Hall");
        // Five guests fill every slot, so pressing share must show the limit dialog and keep
        // VisitorListFrag instead of switching to the share fragment.
        for (int i = 0; i < 5; i++) {
            addGuest(c.contactId, "wx-g" + i);
        }
        ShareAndVisitorListActivity page = openSharePage();
        page.findViewById(R.id.bt_share).performClick();
        idle();
        assertEquals(app.getString(R.string.most_add_visitor), text(dialog().getWindow().getDecorView(), R.id.tv_confirm_content));
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.fragContainer) instanceof VisitorListFrag);

        RecyclerView list = (RecyclerView) page.findViewById(R.id.recyclerView);
        // Deleting the first guest and confirming leaves four rows and one free slot (4 + 1 = 5),
        // and the confirmation dialog closes.
        row(list, 0).findViewById(R.id.bt_delete).performClick();
        tap(dialog(), R.id.tv_confirm2_confirm);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("1", text(page.getWindow().getDecorView(), R.id.bt_can_share_number));
        assertFalse(dialog().isShowing());

        // With a slot free, share swaps in ShareFrag. The looper is drained twice so that work
        // queued during the first pass also runs before the check.
        page.findViewById(R.id.bt_share).performClick();
        idle();
        idle();
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.fragContainer) instanceof ShareFrag);
    }

    @Test
    public void j3SharePageShowsTheLinkAndSharesIt() throws Exception {
        // A device with no guests opens straight on ShareFrag instead of the guest list.
        Contact c = ownDevice("3100003", "Gate");
        ShareAndVisitorListActivity page = openSharePage();
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.fragContainer) instanceof ShareFrag);
        String link = text(page.getWindow().getDecorView(), R.id.tx_link);
        // The shown link must parse back through ShareUrlEntity to this device id, and the QR code
        // must be a rendered bitmap.
        assertEquals(c.contactId, new ShareUrlEntity(link).getDeviceId());
        assertTrue(((ImageView) page.findViewById(R.id.iv_qrcode)).getDrawable() instanceof BitmapDrawable);

        // Without the com.tencent.mm package, the share button only toasts. Once the package is
        // installed through the shadow package manager, the same click starts WXEntryActivity,
        // which reports success.
        page.findViewById(R.id.iv_wechat).performClick();
        assertEquals(app.getString(R.string.wechat_not_install), toast());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
        page.findViewById(R.id.iv_wechat).performClick();
        startNext(WXEntryActivity.class);
        assertEquals(app.getString(R.string.wechat_share_success), toast());

        // Copy must place exactly the displayed link on the clipboard and relabel the button with
        // the copy-success text.
        page.findViewById(R.id.bt_copy).performClick();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copy_success), text(page.getWindow().getDecorView(), R.id.bt_copy));
    }

    @Test
    public void j4GuestPermissionReachesDeviceAndCloudAndDeleteUpdatesTheList() throws Exception {
        Contact c = ownDevice("3100004", "Shed");
        String guest = addGuest(c.contactId, "wx-guest4");
        ShareAndVisitorListActivity page = openSharePage();
        RecyclerView guests = (RecyclerView) page.findViewById(R.id.recyclerView);
        // Tapping a guest row starts the permission screen for a result. The test builds that
        // screen from the recorded intent so that its result can later be delivered back to the
        // list page.
        row(guests, 0).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(page).getNextStartedActivityForResult();
        VisitorPermissionSetActivity perm = Robolectric.buildActivity(VisitorPermissionSetActivity.class, opened.intent).setup().get();
        idle();

        RecyclerView rows = (RecyclerView) perm.findViewById(R.id.recyclerView);
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.alarm_switch), text(row(rows, 0), R.id.tx_name));
        SwitchView alarm = (SwitchView) row(rows, 0).findViewById(R.id.switch_permission);
        // The alarm switch reads 2 on entry. A click sets it to 0 at once, and after two looper
        // drains it reads 1, while the stored permission for this guest and device becomes 1 << 4,
        // which is 16.
        assertEquals(2, alarm.getModeStatde());
        alarm.performClick();
        assertEquals(0, alarm.getModeStatde());
        idle();
        idle();
        assertEquals(1, ((SwitchView) row(rows, 0).findViewById(R.id.switch_permission)).getModeStatde());
        assertEquals(1 << 4, PreferenceStore.getInstance().getVisitorPermission(perm, guest, c.contactId));

        // Deleting the guest here finishes the screen. Its result code and intent are passed to
        // the list page by hand, after which the list is empty and the shared count reads 0.
        perm.findViewById(R.id.btn_delete).performClick();
        tap(dialog(), R.id.tv_confirm2_confirm);
        assertTrue(perm.isFinishing());
        shadowOf(page).receiveResult(opened.intent, shadowOf(perm).getResultCode(), shadowOf(perm).getResultIntent());
        assertEquals(0, guests.getAdapter().getItemCount());
        assertEquals("0", text(page.getWindow().getDecorView(), R.id.bt_shared_number));
    }

    @Test
    public void j4OutdatedDevicePasswordIsAskedForAndKept() throws Exception {
        Contact c = ownDevice("3100011", "Barn");
        addGuest(c.contactId, "wx-guest11");
        // The device is registered with P2PManager under the encrypted form of 24681357, so
        // opening the permission screen first brings up a password dialog.
        String changed = P2PManager.getInstance().encryptPassword("24681357");
        P2PManager.getInstance().putDevice(c.contactId, null, changed);
        ShareAndVisitorListActivity page = openSharePage();
        row((RecyclerView) page.findViewById(R.id.recyclerView), 0).performClick();
        VisitorPermissionSetActivity perm = start(shadowOf(page).getNextStartedActivityForResult().intent);

        // A wrong password leaves the dialog open. The right one finishes the screen, stores the
        // encrypted value in the contact row read back through ContactDao, and keeps the plain
        // text as the cached contact's user password.
        type(dialog(), R.id.et_pwd, "11112222", R.id.tx_ok);
        assertTrue(dialog().isShowing());
        type(dialog(), R.id.et_pwd, "24681357", R.id.tx_ok);

        assertTrue(perm.isFinishing());
        assertEquals(changed, ContactDao.findAllByUser(app, AppConstants.accountId).get(0).contactPassword);
        assertEquals("24681357", ContactCache.getInstance().getContact(c.contactId).userPassword);
    }

    @Test
    public void j5j7VisitorAddsASharedDeviceByItsLink() throws Exception {
        // The device is bound at the cloud and its share link is taken. Then another account signs
        // in and reaches the add-by-link screen through the third item of the add menu.
        Contact c = bindAtCloud("3100005", "Garden");
        String link = shareLink(c.contactId);
        signIn("wx-visitor");
        MainActivity home = home();
        home.findViewById(R.id.btn_add_device).performClick();
        ChooseAddDeviceWayActivity menu = startNext(ChooseAddDeviceWayActivity.class);
        find(menu.getWindow().getDecorView(), AddMenuView.class).getChildAt(2).performClick();
        AddShareDeviceActivity add = startNext(AddShareDeviceActivity.class);

        EditText field = (EditText) add.findViewById(R.id.et_link);
        View connect = add.findViewById(R.id.bt_connect);
        // Connect stays disabled for an empty field and for a hand-made link carrying only a
        // deviceId parameter. The real link enables it, shows the device id and hides l_line1, and
        // clearing the field reverses both.
        assertFalse(connect.isEnabled());
        field.setText("http://127.0.0.1:8080/share?deviceId=3100005");
        assertFalse(connect.isEnabled());
        field.setText(link);
        assertTrue(connect.isEnabled());
        assertEquals("3100005", text(add.getWindow().getDecorView(), R.id.tx_device_id));
        assertEquals(View.GONE, add.findViewById(R.id.l_line1).getVisibility());
        field.setText("");
        assertFalse(connect.isEnabled());
        assertEquals(View.VISIBLE, add.findViewById(R.id.l_line1).getVisibility());
        field.setText(link);
        connect.performClick();

        // The bind screen offers the shared name, and the visitor password is already cached for
        // the device. Adding finishes the screen and puts the device first in the cache and in the
        // home list.
        DeviceBindMasterAndAddVisitorActivity bind = startNext(DeviceBindMasterAndAddVisitorActivity.class);
        idle();
        assertEquals("Garden", ((EditText) bind.findViewById(R.id.et_name)).getText().toString());
        assertEquals(VISITOR_PWD, ContactCache.getInstance().getContact("3100005").userPassword);
        bind.findViewById(R.id.bt_add).performClick();
        idle();
        assertTrue(bind.isFinishing());
        assertEquals("Garden", ContactCache.getInstance().getContacts().get(0).contactName);
        View row = ((android.widget.ListView) home.findViewById(R.id.lv_devices)).getAdapter().getView(0, null, null);
        assertEquals("3100005", text(row, R.id.tv_device_id));
    }

    @Test
    public void j6OwnerNamesANewlyBoundDevice() throws Exception {
        Contact c = ownDevice("3100006", "IPC");
        MainActivity home = home();
        // The bind screen is built directly from the contact plus both visitor passwords; it shows
        // the current name and the labelled device id.
        Intent intent = new Intent(app, DeviceBindMasterAndAddVisitorActivity.class)
                .putExtra("contact", c).putExtra("visitorPwd", VISITOR_PWD).putExtra("visitorUserPwd", VISITOR_PWD);
        DeviceBindMasterAndAddVisitorActivity bind = Robolectric.buildActivity(DeviceBindMasterAndAddVisitorActivity.class, intent).setup().get();
        EditText name = (EditText) bind.findViewById(R.id.et_name);
        assertEquals("IPC", name.getText().toString());
        assertEquals(app.getString(R.string.device_id) + ":3100006", text(bind.getWindow().getDecorView(), R.id.tx_device_id));

        // A blank name is refused with a toast and the screen stays open. A real name is saved to
        // the cache and appears in the home list row.
        name.setText(" ");
        bind.findViewById(R.id.bt_add).performClick();
        assertEquals(app.getString(R.string.input_contact_name), toast());
        assertFalse(bind.isFinishing());
        name.setText("Front door");
        bind.findViewById(R.id.bt_add).performClick();
        idle();
        assertTrue(bind.isFinishing());
        assertEquals("Front door", ContactCache.getInstance().getContact("3100006").contactName);
        View row = ((android.widget.ListView) home.findViewById(R.id.lv_devices)).getAdapter().getView(0, null, null);
        assertEquals("Front door", text(row, R.id.tv_device_name));
    }

    @Test
    public void j8RtspSwitchAndPassword() throws Exception {
        // The RTSP switch reads 2 on entry and the open hint is visible. A click followed by a
        // drain sets it to 1 and reveals the password section.
        ownDevice("3100008", "Yard");
        deviceSettings().findViewById(R.id.btn_ctl_rtsp).performClick();
        ModifyRTSPPasswordActivity rtsp = startNext(ModifyRTSPPasswordActivity.class);
        SwitchView sw = (SwitchView) rtsp.findViewById(R.id.switch_rtsp);
        assertEquals(2, sw.getModeStatde());
        assertEquals(View.VISIBLE, rtsp.findViewById(R.id.tx_open_rtsp).getVisibility());

        sw.performClick();
        idle();
        assertEquals(1, sw.getModeStatde());
        assertEquals(View.VISIBLE, rtsp.findViewById(R.id.ll_modify_psw).getVisibility());

        rtsp.findViewById(R.id.bt_modify_psw).performClick();
        EditText pwd = (EditText) dialog().findViewById(R.id.et_pwd);
        View ok = dialog().findViewById(R.id.tx_ok);
        // The password dialog rejects inputs in this order: empty, invalid (six characters here),
        // and too simple (eight digits). Only the mixed letters-and-digits value gets through to
        // the success toast.
        ok.performClick();
        assertEquals(app.getString(R.string.not_empty), toast());
        pwd.setText("short1");
        ok.performClick();
        assertEquals(app.getString(R.string.device_password_invalid), toast());
        pwd.setText("12345678");
        ok.performClick();
        assertEquals(app.getString(R.string.simple_password), toast());
        pwd.setText("Rtsp2468x");
        ok.performClick();
        idle();
        assertEquals(app.getString(R.string.set_wifi_success), toast());
    }

    @Test
    public void j9RtspForcedCloseFlagIsClearedOnceAPasswordIsSet() throws Exception {
        Contact c = ownDevice("3100009", "Dock");
        // A stored rtsp flag of 1 with rtspState 2 shows the open hint. Switching on asks for a
        // password at once, and setting one resets the flag to 0 and shows the modify section.
        PreferenceStore.getInstance().putString(app, "rtsp", c.contactId, "1");
        ModifyRTSPPasswordActivity rtsp = Robolectric.buildActivity(ModifyRTSPPasswordActivity.class,
                new Intent(app, ModifyRTSPPasswordActivity.class).putExtra("contact", c).putExtra("rtspState", 2)).setup().get();
        idle();
        assertEquals(View.VISIBLE, rtsp.findViewById(R.id.tx_open_rtsp).getVisibility());
        rtsp.findViewById(R.id.switch_rtsp).performClick();
        idle();
        ((EditText) dialog().findViewById(R.id.et_pwd)).setText("Rtsp2468x");
        dialog().findViewById(R.id.tx_ok).performClick();
        idle();
        assertEquals("0", PreferenceStore.getInstance().getString(app, "rtsp", c.contactId));
        assertEquals(View.VISIBLE, rtsp.findViewById(R.id.ll_modify_psw).getVisibility());
    }

    @Test
    public void j10PictureIsSharedToFacebook() throws Exception {
        // A three-byte file in the screenshot folder, named from the device id and a suffix, is
        // turned into an image record by LocalRecLoader for the viewer.
        File dir = new File(AppConstants.StoragePaths.SCREENSHOT_DIR);
        dir.mkdirs();
        File picture = new File(dir, "3100010_1.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[]{1, 2, 3});
        out.close();
        LocalRec rec = LocalRecLoader.toLocalRec(picture, LocalRec.Type.TypeImage);
        ImageSeeActivity viewer = Robolectric.buildActivity(ImageSeeActivity.class,
                new Intent(app, ImageSeeActivity.class).putExtra("localrec", rec)).setup().get();
        shadowOf(viewer).callOnActivityResult(1, 0, null);

        // Share opens a popup window whose Facebook entry posts through ShareDialog; the last
        // content in its posted list must carry this picture's path.
        viewer.findViewById(R.id.iv_share).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.tx_facebook).performClick();
        idle();
        assertEquals(app.getString(R.string.share_success), toast());
        SharePhotoContent posted = ShareDialog.posted.get(ShareDialog.posted.size() - 1);
        assertEquals(picture.getPath(), posted.getPhotos().get(0).getImageUri().getPath());
    }
}
