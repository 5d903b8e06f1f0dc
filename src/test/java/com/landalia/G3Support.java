package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.landalia.activity.MainActivity;
import com.landalia.activity.ShareAndVisitorListActivity;
import com.landalia.data.Contact;
import com.landalia.entity.Account;
import com.landalia.entity.ShareUrlEntity;
import com.landalia.global.AccountManager;
import com.landalia.global.AppConstants2;
import com.landalia.global.ContactCache;
import com.landalia.util.DeviceSyncUtil;
import com.libhttp.entity.DeviceBindMasterResult;
import com.libhttp.entity.GetInviteCodeResult;
import com.libhttp.entity.GetSharedDeviceInfoResult;
import com.libhttp.entity.ThirdPartyLoginResult;
import com.libhttp.request.MasterDeviceSync;
import com.libhttp.subscribers.SubscriberListener;
import com.p2p.core.P2PManager;
import com.p2p.core.network.ApiManager;
import com.soldedex.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared steps of the sharing tests: accounts signed in at the cloud stand-in, a device bound by
 * the owner (known to the device stand-in, the cloud and the app), visitors who opened a share link,
 * the home screen and the screens the app starts, and what they show.
 */
abstract class G3Support {
    static final String OWNER = "wx-owner";
    static final String PWD = "13572468";
    static final String VISITOR_PWD = "97531864";

    protected Context app;

    @Before
    public void freshCloud() {
        app = RuntimeEnvironment.getApplication();
        ApiManager.reset();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs a WeChat identity in at the cloud (registering it) and makes its account the active one. */
    String signIn(String unionId) throws Exception {
        List<ThirdPartyLoginResult> r = new ArrayList<ThirdPartyLoginResult>();
        ApiManager.getInstance().thirdPartyLogin("3", unionId, "", "", new Listener<ThirdPartyLoginResult>(r));
        idle();
        Account account = new Account();
        account.three_number = r.get(0).getUserID();
        AccountManager.getInstance().setActiveAccount(app, account);
        return account.three_number;
    }

    /** The owner signs in and binds a device, as the add-device flow leaves it: in the app too. */
    Contact ownDevice(String id, String name) throws Exception {
        Contact c = bindAtCloud(id, name);
        ContactCache.getInstance().addContact(c);
        return c;
    }

    /** The owner signs in and binds a device at the device and the cloud stand-ins. */
    Contact bindAtCloud(String id, String name) throws Exception {
        signIn(OWNER);
        Contact c = new Contact();
        c.contactId = id;
        c.contactName = name;
        c.userPassword = PWD;
        c.contactPassword = P2PManager.getInstance().encryptPassword(PWD);
        c.setModifyTime("1");
        P2PManager.getInstance().putDevice(id, null, c.contactPassword);
        String token = P2PManager.getInstance().encodeGuestKey(AppConstants2.accountId, VISITOR_PWD, 128);
        ApiManager.getInstance().deviceBindMaster(new MasterDeviceSync(token, DeviceSyncUtil.toDeviceSync(c), "1", 0),
                new Listener<DeviceBindMasterResult>(new ArrayList<DeviceBindMasterResult>()));
        idle();
        return c;
    }

    String shareLink(String deviceId) {
        List<GetInviteCodeResult> r = new ArrayList<GetInviteCodeResult>();
        ApiManager.getInstance().getInviteCode(deviceId, "13", new Listener<GetInviteCodeResult>(r));
        idle();
        return r.get(0).getShareLink();
    }

    /** A visitor opens a fresh share link of the device; the owner is signed in again after. */
    String addGuest(String deviceId, String unionId) throws Exception {
        String code = new ShareUrlEntity(shareLink(deviceId)).getInviteCode();
        String guest = signIn(unionId);
        ApiManager.getInstance().getSharedDeviceInfo(code,
                new Listener<GetSharedDeviceInfoResult>(new ArrayList<GetSharedDeviceInfoResult>()));
        idle();
        signIn(OWNER);
        return guest;
    }

    MainActivity home() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return home;
    }

    /** The share management of the first device, opened from its home list row. */
    ShareAndVisitorListActivity openSharePage() {
        tapRow(home(), 0, R.id.btn_device_share);
        return startNext(ShareAndVisitorListActivity.class);
    }

    /** Taps a button of a home list row, as the list binds it. */
    static void tapRow(MainActivity home, int position, int buttonId) {
        ListView list = (ListView) home.findViewById(R.id.lv_devices);
        list.getAdapter().getView(position, null, list).findViewById(buttonId).performClick();
    }

    /** Starts the next activity the app started, as the system would. */
    <T extends Activity> T startNext(Class<T> type) {
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Row i of a list, as laid out now. */
    static View row(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(i);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String text(int res, Object... args) {
        return app.getString(res, args);
    }

    static class Listener<T> implements SubscriberListener<T> {
        final List<T> results;

        Listener(List<T> results) {
            this.results = results;
        }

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
