/*
 * Drives WeChat and Facebook sign-in through the app's screens under Robolectric. signInWithWeChat
 * taps the home screen's WeChat button and starts WXEntryActivity, which receives the answer
 * WeChatStandIn is set to give: a bound union id leads to home, and an unbound one leads to
 * WXBindActivity. openBindStep chains these steps and switches the bind screen to its bind step,
 * after which bindWith fills in the account and password and submits them. Accounts and bindings
 * are set up on the cloud side through ApiManager and NetManager before each flow, and accountOf
 * asks the cloud which user a union id is bound to.
 */
package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.landalia.activity.MainActivity;
import com.landalia.activity.RetPwdActivity;
import com.landalia.activity.SearchListActivity;
import com.landalia.activity.WXBindActivity;
import com.landalia.data.WechatLoginDao;
import com.landalia.data.WechatLoginInfo;
import com.landalia.entity.Account;
import com.landalia.entity.FBLoginResult;
import com.landalia.entity.WXUserInfo;
import com.landalia.global.AccountManager;
import com.landalia.global.AppConstants;
import com.p2p.core.network.ApiManager;
import com.p2p.core.network.NetManager;
import com.soldedex.R;
import com.soldedex.wxapi.WXEntryActivity;
import com.social.login.FacebookLoginManager;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WeChatStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J1-J6: WeChat sign-in from the home screen through the WeChat stand-in, the binding screens, and
 * the binding of a Facebook user.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatSignInTest extends TestSupport {

    /**
     * Set by signInWithWeChat so a test can check that this home finishes once signed in.
     */
    private MainActivity home;

    /** The home screen's sign-in entry; WeChat answers through the app's entry activity. */
    private void signInWithWeChat() {
        home = home();
        home.findViewById(R.id.btn_login_wechat).performClick();
        // Starting the entry activity delivers WeChat's answer to the app.
        startNext(WXEntryActivity.class);
    }

    /** An unbound WeChat user signs in: the binding screen opens, and its bind step is shown. */
    private WXBindActivity openBindStep() throws Exception {
        signInWithWeChat();
        // Waits until the login answer has started the next screen.
        awaitStarted();
        WXBindActivity bind = startNext(WXBindActivity.class);
        // This first tap switches to the bind step; the later taps in bindWith submit the form.
        bind.findViewById(R.id.btn_bind).performClick();
        idle();
        return bind;
    }

    private void bindWith(WXBindActivity bind, String account, String password) {
        ((EditText) bind.findViewById(R.id.et_account)).setText(account);
        ((EditText) bind.findViewById(R.id.et_pwd)).setText(password);
        bind.findViewById(R.id.btn_bind).performClick();
    }

    private String accountOf(String unionId) throws Exception {
        // Logs in with type "1" and the union id alone; optString yields the bound UserID, or an
        // empty string if none is returned.
        return NetManager.getInstance(app).thirdPartyLogin("1", unionId, "", "", "", "1").optString("UserID");
    }

    @Test
    public void boundUserSignsInAndHomeOpens() throws Exception {
        final String userId = ApiManager.getInstance().registerAccount("ann@example.com", "secret1");
        // Type "2" binds the union id to the registered account with its password, so the sign-in
        // below finds it bound.
        NetManager.getInstance(app).thirdPartyLogin("2", WeChatStandIn.unionid, "ann@example.com", "secret1", "", "1");

        signInWithWeChat();

        // Sign-in runs asynchronously, so the test polls until the active account id matches.
        await(new Check() {
            public boolean ok() {
                return userId.equals(AppConstants.accountId);
            }
        });
        Account account = AccountManager.getInstance().getActiveAccount(app);
        assertEquals("ann@example.com", account.email);
        assertEquals(WeChatStandIn.nickname, account.wxnickname);
        assertNotNull(account.sessionId);
        // The local database must hold the union id with the account id and the WeChat nickname.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("landalia.db").getPath(), null, 0);
        WechatLoginInfo record = new WechatLoginDao(db).findByUnionId(WeChatStandIn.unionid);
        db.close();
        assertEquals(userId, record.contactId);
        assertEquals(WeChatStandIn.nickname, record.wxName);
        assertNotNull(record.autoId);
        nextStarted(MainActivity.class);
        assertTrue(home.isFinishing());
    }

    @Test
    public void aReturningAccountFindsItsDevicesAtHome() throws Exception {
        signIn(WeChatStandIn.unionid);
        store(contact("1000001", "Porch", "1"));
        // The session-error broadcast ends the session and restarts home; the device stored before
        // must show again after signing back in with the same union id.
        app.sendBroadcast(new Intent("com.soldedex.SESSION_ID_ERROR"));
        nextStarted(MainActivity.class);

        signInWithWeChat();
        awaitStarted();

        assertTrue(texts(startNext(MainActivity.class)).contains("Porch"));
    }

    @Test
    public void unboundUserCreatesANewAccount() throws Exception {
        signInWithWeChat();
        awaitStarted();
        Intent bindIntent = nextStarted(WXBindActivity.class);
        assertEquals(WeChatStandIn.unionid, ((WXUserInfo) bindIntent.getSerializableExtra("wxUserInfo")).unionid);
        // Built from the captured intent so the screen gets the wxUserInfo extra.
        final WXBindActivity bind = Robolectric.buildActivity(WXBindActivity.class, bindIntent).setup().get();

        // tv_newuser creates a fresh account. It must become the active account, be bound on the
        // cloud, and leave the progress dialog closed.
        bind.findViewById(R.id.tv_newuser).performClick();

        await(new Check() {
            public boolean ok() {
                return bind.isFinishing();
            }
        });
        assertEquals(accountOf(WeChatStandIn.unionid), AppConstants.accountId);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bindsAnExistingPhoneAccountOfTheChosenCountry() throws Exception {
        String userId = ApiManager.getInstance().registerAccount("+86-13800000000", "secret1");
        final WXBindActivity bind = openBindStep();
        // Empty fields are refused with not_empty.
        bindWith(bind, "", "");
        assertEquals(app.getString(R.string.not_empty), ShadowToast.getTextOfLatestToast());

        bind.findViewById(R.id.ll_countrycode).performClick();
        SearchListActivity countries = startNext(SearchListActivity.class);
        ListView list = (ListView) countries.findViewById(R.id.lv_country);
        for (int i = 0; i < list.getCount(); i++) {
            // Country rows read as name, two spaces, then code; clicking the "+86" row must set
            // the bind screen's country code.
            if ("China  +86".equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        }
        idle();
        assertEquals("+86", ((TextView) bind.findViewById(R.id.tv_countrycode)).getText().toString());

        // A wrong password must show password_error and close the progress dialog.
        bindWith(bind, "13800000000", "wrong");
        awaitToast(app.getString(R.string.password_error));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        bindWith(bind, "13800000000", "secret1");
        await(new Check() {
            public boolean ok() {
                return bind.isFinishing();
            }
        });
        assertEquals(userId, AppConstants.accountId);
        assertEquals(userId, accountOf(WeChatStandIn.unionid));
        // one home is left, and it alone takes WeChat's answers
        startNext(MainActivity.class);
        int homes = 0;
        // Counts the registered receivers for the GetAccessTokenTask action, which must come to
        // exactly one.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction("com.soldedex.GetAccessTokenTask")) homes++;
        }
        assertEquals(1, homes);
    }

    @Test
    public void loginResultCodesShowTheirMessages() throws Exception {
        ApiManager.getInstance().registerAccount("ann@example.com", "secret1");
        WXBindActivity bind = openBindStep();

        bindWith(bind, "bob@example.com", "secret1");
        awaitToast(app.getString(R.string.account_no_exist));
        // A number with a leading 0 and no country code gets please_add_countrycode; neither error
        // signs anyone in.
        bindWith(bind, "013800000000", "secret1");
        awaitToast(app.getString(R.string.please_add_countrycode));
        assertEquals("", AppConstants.accountId);
    }

    @Test
    public void aRotationKeepsTheBindStepAndWhatWasTyped() throws Exception {
        WXBindActivity bind = openBindStep();
        ((EditText) bind.findViewById(R.id.et_account)).setText("bob@example.com");
        // recreate runs the configuration-change path, and the typed account and the bind-step
        // title must survive it.
        bind = controllerOf(bind).recreate().get();
        assertEquals("bob@example.com", ((EditText) bind.findViewById(R.id.et_account)).getText().toString());
        assertEquals(app.getString(R.string.ver_wx_account), ((TextView) bind.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void refusedAndFailedAnswersShowTheirMessageAndCloseTheDialog() {
        // Each setNextAnswer decides the next sign-in result. A denial shows auth_reject, and a
        // send failure shows auth_cancle filled with -3.
        WeChatStandIn.setNextAnswer(BaseResp.ErrCode.ERR_AUTH_DENIED);
        signInWithWeChat();
        assertEquals(app.getString(R.string.auth_reject), ShadowToast.getTextOfLatestToast());

        WeChatStandIn.setNextAnswer(BaseResp.ErrCode.ERR_SENT_FAILED);
        signInWithWeChat();
        assertEquals(String.format(app.getString(R.string.auth_cancle), -3), ShadowToast.getTextOfLatestToast());

        // Each of the two failures must broadcast CLOSE_WXBIND_NETDIALOG exactly once.
        int closes = 0;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.soldedex.CLOSE_WXBIND_NETDIALOG".equals(sent.getAction())) closes++;
        }
        assertEquals(2, closes);
        assertEquals("", AppConstants.accountId);
    }

    @Test
    public void forgottenPasswordAsksTheCloudForAReset() throws Exception {
        ApiManager.getInstance().registerAccount("ann@example.com", "secret1");
        WXBindActivity bind = openBindStep();

        // The reset screen shows account_no_exist for an unknown address. For a registered one it
        // shows reset_sent and then finishes.
        bind.findViewById(R.id.tv_forgetpwd).performClick();
        RetPwdActivity reset = startNext(RetPwdActivity.class);
        ((EditText) reset.findViewById(R.id.et_account)).setText("bob@example.com");
        reset.findViewById(R.id.btn_reset).performClick();
        awaitToast(app.getString(R.string.account_no_exist));
        ((EditText) reset.findViewById(R.id.et_account)).setText("ann@example.com");
        reset.findViewById(R.id.btn_reset).performClick();
        awaitToast(app.getString(R.string.reset_sent));
        assertTrue(reset.isFinishing());
    }

    @Test
    public void facebookUserBindsAnExistingAccount() throws Exception {
        String userId = ApiManager.getInstance().registerAccount("ann@example.com", "secret1");
        // An empty FBLoginResult in the fbUserInfo extra puts the bind screen in Facebook mode,
        // shown by the fb_login title.
        Intent intent = new Intent(app, WXBindActivity.class).putExtra("fbUserInfo", new FBLoginResult());
        WXBindActivity bind = Robolectric.buildActivity(WXBindActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.fb_login), ((TextView) bind.findViewById(R.id.tv_title)).getText().toString());
        bind.findViewById(R.id.btn_bind).performClick();
        idle();

        bindWith(bind, "ann@example.com", "secret1");
        idle();

        // The Facebook user id must now be bound to the registered account, with no dialog left
        // showing.
        assertEquals(userId, accountOf(FacebookLoginManager.facebookUserId));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }
}
