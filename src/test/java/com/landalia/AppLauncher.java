package com.landalia;


import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landalia.data.Contact;
import com.landalia.global.ContactCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * "Starts the app": launches the manifest's MAIN/LAUNCHER activity (or -Dactivity=fully.qualified.Name)
 * under Robolectric and prints the visible texts of its screen.
 * Not matched by surefire's default includes, so it only runs when asked for:
 *   mvn -q test -Dtest=AppLauncher [-Dactivity=com.landalia.activity.MainActivity]
 * Each run starts with an empty app data directory and cloud. Optional:
 *   -Ddevices=id=name,id2=name2  signs an account in at the cloud stand-in and stores these
 *                                devices of it in the database before the start
 *   -Dextras=key=value,k2=v2     string extras of the intent; "contact" takes a device id, which
 *                                is handed over as the stored Contact
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher extends TestSupport {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        String[][] devices = pairs(System.getProperty("devices"));
        if (devices.length > 0) {
            signIn("launcher");
        }
        for (String[] kv : devices) {
            store(contact(kv[0], kv[1], null));
        }

        String name = System.getProperty("activity");
        Intent intent;
        if (name == null || name.isEmpty()) {
            String pkg = app.getPackageName();
            intent = app.getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest of " + pkg);
            name = intent.getComponent().getClassName();
        } else {
            intent = new Intent().setClassName(app, name);
        }
        for (String[] kv : pairs(System.getProperty("extras"))) {
            if (kv[0].equals("contact")) {
                Contact c = ContactCache.getInstance().getContact(kv[1]);
                if (c == null) throw new IllegalArgumentException("no stored device " + kv[1]);
                intent.putExtra("contact", c);
            } else {
                intent.putExtra(kv[0], kv[1]);
            }
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        System.out.println("=== " + name + " (title: " + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView());
        System.out.println("=== end of screen");
    }

    /** "a=1,b=2" as {{"a","1"},{"b","2"}}; none for null or "". */
    private static String[][] pairs(String list) {
        if (list == null || list.isEmpty()) return new String[0][];
        String[] items = list.split(",");
        String[][] out = new String[items.length][];
        for (int i = 0; i < items.length; i++) {
            out[i] = items[i].split("=", 2);
            if (out[i].length < 2) throw new IllegalArgumentException("not key=value: " + items[i]);
        }
        return out;
    }

    private static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  [" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
