package com.landalia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.landalia.data.Contact;
import com.landalia.global.AppConstants2;
import com.landalia.global.ContactCache;
import com.landalia.util.PlayerNavigator;
import com.p2p.core.P2PManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shared steps of the live view and playback tests: a stored device the stand-in knows, the
 * intents the app starts the screens with, the main looper, and what the screens show.
 */
abstract class G1Support {
    static final String PASSWORD = "123";
    static final int PANORAMA = 15;

    interface Check {
        boolean ok() throws Exception;
    }

    protected Context app;

    @Before
    public void setUpAccount() {
        app = RuntimeEnvironment.getApplication();
        AppConstants2.accountId = "acc1";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void endCall() {
        P2PManager.getInstance().hangUp();
        P2PManager.getInstance().stopPlayback();
    }

    /** A device of the signed-in account whose stand-in takes the password PASSWORD. */
    Contact storeDevice(String id, int capability, boolean withPassword) {
        Contact contact = new Contact();
        contact.contactId = id;
        contact.contactName = "Cam" + id;
        contact.setCapability(capability);
        String devicePassword = P2PManager.getInstance().encryptPassword(PASSWORD);
        P2PManager.getInstance().putDevice(id, null, devicePassword);
        if (withPassword) {
            contact.userPassword = PASSWORD;
            contact.contactPassword = devicePassword;
        }
        ContactCache.getInstance().addContact(contact);
        return contact;
    }

    /** The intent the device list starts the live view with. */
    Intent monitorIntent(Contact contact, int connectType) {
        Intent intent = new Intent();
        intent.putExtra("contact", contact);
        intent.putExtra("connectType", connectType);
        PlayerNavigator.getInstance().resolveMonitorIntent(app, contact, intent);
        return intent;
    }

    /** The intent a device's playback entry starts the playback with. */
    Intent playbackIntent(Contact contact, ArrayList<String> files, int current) {
        Intent intent = new Intent();
        intent.putExtra("contact", contact);
        intent.putStringArrayListExtra("playbacklist", files);
        intent.putExtra("currentFile", current);
        intent.putExtra("currentFileName", files.get(current));
        PlayerNavigator.getInstance().resolvePlayBackIntent(app, contact, intent);
        return intent;
    }

    /** A device answer or event, sent in the app as the device-answer bridge sends it. */
    void deviceSays(Intent intent) {
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        idle();
    }

    /** The receiver the activity registered (on a device it gets the activity as its context). */
    static BroadcastReceiver receiverOf(Activity activity) {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.broadcastReceiver.getClass().getName().startsWith(activity.getClass().getName() + "$")) {
                return w.broadcastReceiver;
            }
        }
        return null;
    }

    /** What the device stand-in keeps of a device: the field of that name. */
    static Object device(String id, String field) throws Exception {
        Field devices = P2PManager.class.getDeclaredField("devices");
        devices.setAccessible(true);
        Object device = ((Map<?, ?>) devices.get(P2PManager.getInstance())).get(id);
        Field value = device.getClass().getDeclaredField(field);
        value.setAccessible(true);
        return value.get(device);
    }

    /** What the device stand-in keeps of the call: the field of that name. */
    static Object call(String field) throws Exception {
        Field value = P2PManager.class.getDeclaredField(field);
        value.setAccessible(true);
        return value.get(P2PManager.getInstance());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the check holds. */
    static void await(Check check) throws Exception {
        for (int i = 0; i < 300 && !check.ok(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(check.ok());
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types text into the dialog's field and taps its button. */
    static void type(Dialog dialog, int field, String text, int button) {
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(button).performClick();
        idle();
    }

    /** The first shown view of the given class under root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root) && root.isShown()) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    static List<String> texts(Activity activity) {
        idle();
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
