package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landalia.data.Contact;
import com.landalia.data.ContactDao;
import com.landalia.entity.Account;
import com.landalia.global.AccountManager;
import com.landalia.global.AppConstants;
import com.landalia.global.ContactCache;
import com.libhttp.entity.ThirdPartyLoginResult;
import com.libhttp.subscribers.SubscriberListener;
import com.p2p.core.network.ApiManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared steps of the album, alarm, white-light and LAN tests: a signed-in account with stored
 * devices, the app started over them, the screens it opens and the texts they show.
 */
abstract class G5Support {

    protected Context app;

    @Before
    public void cleanStorage() {
        app = RuntimeEnvironment.getApplication();
        ApiManager.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        delete(new File(AppConstants.StoragePaths.ROOT_DIR));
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

    static Contact device(String id, String name, String password) {
        Contact c = new Contact();
        c.contactId = id;
        c.contactName = name;
        c.contactPassword = password;
        c.setModifyTime("1");
        return c;
    }

    /** Signs an account in at the cloud with the devices stored, as the app's start would find them. */
    void signIn(Contact... devices) throws Exception {
        final List<ThirdPartyLoginResult> results = new ArrayList<ThirdPartyLoginResult>();
        ApiManager.getInstance().thirdPartyLogin("3", "g5-union", "", "", new SubscriberListener<ThirdPartyLoginResult>() {
            public void onStart() {
            }

            public void onNext(ThirdPartyLoginResult result) {
                results.add(result);
            }

            public void onError(String errorCode, Throwable e) {
            }
        });
        idle();
        Account account = new Account();
        account.three_number = results.get(0).getUserID();
        AccountManager.getInstance().setActiveAccount(app, account);
        for (Contact c : devices) {
            ContactDao.saveContact(app, account.three_number, c);
        }
        ContactCache.load(app);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent nextStarted(Class<? extends Activity> type) {
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    <T extends Activity> T startNext(Class<T> type) {
        T activity = Robolectric.buildActivity(type, nextStarted(type)).setup().get();
        idle();
        return activity;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The texts shown under the view, in layout order. */
    static List<String> texts(View root) {
        idle();
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown()) return;
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
