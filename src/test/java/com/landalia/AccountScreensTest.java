package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.landalia.data.Contact;
import com.landalia.entity.WXUserInfo;
import com.p2p.core.network.ApiManager;
import com.soldedex.R;
import com.soldedex.wxapi.WxLoginHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * J12-J15: the alarm e-mail chooser of a device's settings, About, Mall and Help, a web page and
 * its feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends TestSupport {

    @Test
    public void manualAlarmEmailGoesBackToTheDeviceSettings() {
        Contact contact = new Contact();
        contact.contactId = "1000001";
        contact.contactName = "Porch";
        Intent settingsIntent = new Intent(app, MainControlActivity.class).putExtra("contact", contact);
        MainControlActivity settings = Robolectric.buildActivity(MainControlActivity.class, settingsIntent).setup().get();
        settings.findViewById(R.id.btn_ctl_email).performClick();
        ShadowActivity.IntentForResult toChooser = shadowOf(settings).getNextStartedActivityForResult();
        ChooseEmailTypeActivity chooser = Robolectric.buildActivity(ChooseEmailTypeActivity.class, toChooser.intent).setup().get();
        idle();

        RecyclerView list = (RecyclerView) chooser.findViewById(R.id.list_email);
        list.getChildAt(list.getChildCount() - 1).performClick();
        ShadowActivity.IntentForResult toEditor = shadowOf(chooser).getNextStartedActivityForResult();
        assertTrue(toEditor.intent.getBooleanExtra("isManualSet", false));
        ModifyBoundEmailActivity editor = Robolectric.buildActivity(ModifyBoundEmailActivity.class, toEditor.intent).setup().get();
        ((EditText) editor.findViewById(R.id.et_email)).setText("cam@example.com");
        ((EditText) editor.findViewById(R.id.et_smtp)).setText("smtp.example.com");
        ((EditText) editor.findViewById(R.id.et_port)).setText("465");
        editor.findViewById(R.id.btn_save).performClick();
        assertEquals(3, shadowOf(editor).getResultCode());

        shadowOf(chooser).receiveResult(toEditor.intent, 3, shadowOf(editor).getResultIntent());
        assertEquals(2, shadowOf(chooser).getResultCode());
        Intent chosen = shadowOf(chooser).getResultIntent();
        assertEquals("smtp.example.com", chosen.getStringExtra("msmtpAddress"));
        assertEquals("465", chosen.getStringExtra("mport_number"));
        shadowOf(settings).receiveResult(toChooser.intent, 2, chosen);
        assertEquals("cam@example.com", ((TextView) settings.findViewById(R.id.tv_email)).getText().toString());
    }

    @Test
    public void aboutShowsANewerAppAndItsFeatures() throws Exception {
        ApiManager.getInstance().publishAppUpdate("99.0", "Faster", "app-99.apk");
        home().findViewById(R.id.btn_about).performClick();
        AboutActivity about = startNext(AboutActivity.class);

        assertEquals(View.VISIBLE, about.findViewById(R.id.iv_new_version).getVisibility());
        about.findViewById(R.id.r_version_update).performClick();
        Intent features = nextStarted(WebPageActivity.class);
        assertTrue(features.getStringExtra("url").startsWith("http://127.0.0.1:"));
    }

    @Test
    public void mallAndHelpShowTheirPages() {
        WXUserInfo info = new WXUserInfo();
        info.unionid = "wx-mall";
        WxLoginHelper.thirdPartyLogin(home(), info, "", "", "3");
        MainActivity home = startNext(MainActivity.class);

        home.findViewById(R.id.btn_mall).performClick();
        MallActivity mall = startNext(MallActivity.class);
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
        WebPageActivity web = Robolectric.buildActivity(WebPageActivity.class, page).setup().get();
        assertEquals(View.VISIBLE, web.findViewById(R.id.iv).getVisibility());

        web.findViewById(R.id.iv).performClick();
        FeedBackActivity feedback = startNext(FeedBackActivity.class);
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("The porch camera drops at night");
        feedback.findViewById(R.id.btn_send).performClick();
        idle();

        assertEquals(userId + ": The porch camera drops at night", ApiManager.getInstance().getFeedback().get(0));
        assertEquals(app.getString(R.string.g4_feedback_sent), ShadowToast.getTextOfLatestToast());
    }
}
