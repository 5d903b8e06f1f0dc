/*
 * Drives real activities under Robolectric from the home screen, with TestSupport helpers for
 * taps, starting the next activity and reading text. The e-mail test goes settings, chooser,
 * editor, passes results back by hand in reverse order, then checks what each device stores and
 * what reopened settings show. The other tests check the update marker and features page of About,
 * the pages Mall and Help load, and that feedback from a web page reaches the cloud API with the
 * user id in front.
 */
package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.landalia.activity.AboutActivity;
import com.landalia.activity.ChooseEmailTypeActivity;
import com.landalia.activity.FeedBackActivity;
import com.landalia.activity.MainActivity;
import com.landalia.activity.MainControlActivity;
import com.landalia.activity.MallActivity;
import com.landalia.activity.ModifyBoundEmailActivity;
import com.landalia.activity.WebPageActivity;
import com.landalia.entity.WXUserInfo;
import com.p2p.core.P2PManager;
import com.p2p.core.network.ApiManager;
import com.soldedex.R;
import com.soldedex.wxapi.WxLoginHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J12-J15: the alarm e-mail a device's settings bind to the device, About, Mall and Help, a web
 * page and its feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends TestSupport {

    /**
     * The settings screen last opened by settingsEmail; save hands the chooser's answer back to
     * it.
     */
    private MainControlActivity settings;
    /**
     * The chooser last opened by emailEditor; save relays the editor's answer through it.
     */
    private ChooseEmailTypeActivity chooser;

    /** Home, then the settings of device row i; the alarm e-mail they show. */
    private String settingsEmail(int i) {
        tapRow(home(), i, R.id.btn_device_settings);
        settings = startNext(MainControlActivity.class);
        // Read from the decor view of the settings window, so it is the text as shown on screen.
        return text(settings.getWindow().getDecorView(), R.id.tv_email);
    }

    /** The settings of device row i, their alarm e-mail row and chooser row type: the editor. */
    private ModifyBoundEmailActivity emailEditor(int i, int type) {
        settingsEmail(i);
        click(settings, R.id.btn_ctl_email);
        chooser = startNext(ChooseEmailTypeActivity.class);
        // The row at index type is clicked as a view, the way a tap on the list would reach it.
        row((RecyclerView) chooser.findViewById(R.id.list_email), type).performClick();
        return startNext(ModifyBoundEmailActivity.class);
    }

    /** Saves the address; the editor's and then the chooser's answer go back as the system hands them. */
    private void save(ModifyBoundEmailActivity editor, String address) {
        ((EditText) editor.findViewById(R.id.et_email)).setText(address);
        click(editor, R.id.btn_save);
        // Editor first: the chooser must receive the editor's result before its own result, read
        // in the next call, is handed to settings.
        handBack(editor, chooser);
        handBack(chooser, settings);
    }

    private static void handBack(Activity from, Activity to) {
        // The intent the receiving activity started for a result, so receiveResult can match the
        // answer to that request.
        Intent request = shadowOf(to).getNextStartedActivityForResult().intent;
        // The sending activity's result code and intent as it set them.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        // Lets posted work run, so the receiver has handled the result before the test reads its
        // screen.
        idle();
    }

    @Test
    public void alarmEmailsAreBoundToTheirDevicesAndShownAgain() throws Exception {
        signIn("wx-email");
        store(contact("1000001", "Porch", "1"), contact("1000002", "Garage", "2"));
        // Both devices are registered with the P2P manager under the ids just stored, so their
        // settings screens can reach them.
        P2PManager.getInstance().putDevice("1000001", null, "1");
        P2PManager.getInstance().putDevice("1000002", null, "2");

        // a provider: a malformed address is refused, then one is bound
        ModifyBoundEmailActivity editor = emailEditor(0, 0);
        ((EditText) editor.findViewById(R.id.et_email)).setText("porch@");
        // The malformed address is tried first: the format-error toast appears and the editor
        // stays open.
        click(editor, R.id.btn_save);
        assertEquals(app.getString(R.string.email_format_error), toast());
        assertFalse(editor.isFinishing());
        save(editor, "porch@gmail.com");
        assertEquals("porch@gmail.com", text(settings.getWindow().getDecorView(), R.id.tv_email));

        // the manual setup of the other device
        editor = emailEditor(1, 6);
        ((EditText) editor.findViewById(R.id.et_smtp)).setText("smtp.example.com");
        save(editor, "garage@example.com");

        // Each device keeps its own address; the second also keeps the SMTP server typed in its
        // manual setup.
        assertEquals("porch@gmail.com", deviceState("1000001", "alarmEmail"));
        assertEquals("garage@example.com", deviceState("1000002", "alarmEmail"));
        assertEquals("smtp.example.com", deviceState("1000002", "smtpServer"));
        // Reopening each device's settings shows its bound address again.
        assertEquals("porch@gmail.com", settingsEmail(0));
        assertEquals("garage@example.com", settingsEmail(1));
    }

    @Test
    public void aboutShowsANewerAppAndItsFeatures() throws Exception {
        // Version 99.0 is published so About sees an app newer than the installed one.
        ApiManager.getInstance().publishAppUpdate("99.0", "Faster", "app-99.apk");
        home().findViewById(R.id.btn_about).performClick();
        AboutActivity about = startNext(AboutActivity.class);

        assertEquals(View.VISIBLE, about.findViewById(R.id.iv_new_version).getVisibility());
        about.findViewById(R.id.r_version_update).performClick();
        Intent features = nextStarted(WebPageActivity.class);
        // The features page URL must point at the local host.
        assertTrue(features.getStringExtra("url").startsWith("http://127.0.0.1:"));
    }

    @Test
    public void mallAndHelpShowTheirPages() {
        WXUserInfo info = new WXUserInfo();
        info.unionid = "wx-mall";
        // A third-party sign-in from home, which opens a new MainActivity that the rest of the
        // test uses.
        WxLoginHelper.thirdPartyLogin(home(), info, "", "", "3");
        MainActivity home = startNext(MainActivity.class);

        home.findViewById(R.id.btn_mall).performClick();
        MallActivity mall = startNext(MallActivity.class);
        // Mall and Help both open MallActivity; they differ in the loaded page and, for Help, the
        // title.
        assertEquals("http://127.0.0.1:8080/mall", shadowOf((WebView) mall.findViewById(R.id.webview)).getLastLoadedUrl());

        home.findViewById(R.id.btn_help).performClick();
        MallActivity help = startNext(MallActivity.class);
        assertEquals(app.getString(R.string.help_center), ((TextView) help.findViewById(R.id.title)).getText().toString());
        assertEquals("http://127.0.0.1:8080/help", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void feedbackOfAWebPageReachesTheCloud() throws Exception {
        String userId = signIn("wx-feedback");
        Intent page = new Intent(app, WebPageActivity.class).putExtra("url", "http://127.0.0.1:8080/faq")
                .putExtra("title", "FAQ").putExtra("WebPageType", 0);
        // Built directly with setup, so the page is created, started and resumed without going
        // through home.
        WebPageActivity web = Robolectric.buildActivity(WebPageActivity.class, page).setup().get();
        // With WebPageType 0 the feedback icon is shown.
        assertEquals(View.VISIBLE, web.findViewById(R.id.iv).getVisibility());

        web.findViewById(R.id.iv).performClick();
        FeedBackActivity feedback = startNext(FeedBackActivity.class);
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("The porch camera drops at night");
        feedback.findViewById(R.id.btn_send).performClick();
        // Lets the send finish before the cloud feedback list is read.
        idle();

        // The first feedback entry holds the signed-in user's id, a colon and the text.
        assertEquals(userId + ": The porch camera drops at night", ApiManager.getInstance().getFeedback().get(0));
        assertEquals(app.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
    }
}
