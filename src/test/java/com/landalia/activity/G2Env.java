package com.landalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.landalia.global.AppConstants2;
import com.libhttp.entity.LoadDeviceResult;
import com.libhttp.entity.ThirdPartyLoginResult;
import com.libhttp.subscribers.SubscriberListener;
import com.p2p.core.network.ApiManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The phone around the add-device screens: the cloud sign-in, Wi-Fi, and the screens started. */
final class G2Env {
    static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A new account signed in to the cloud, as the login screen leaves it. */
    static String signIn() {
        final String[] id = new String[1];
        try {
            ApiManager.getInstance().thirdPartyLogin("3", "g2-" + System.nanoTime(), "", "",
                    new SubscriberListener<ThirdPartyLoginResult>() {
                        public void onStart() {
                        }

                        public void onNext(ThirdPartyLoginResult r) {
                            id[0] = r.getUserID();
                        }

                        public void onError(String code, Throwable e) {
                        }
                    });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
        AppConstants2.accountId = id[0];
        return id[0];
    }

    static <T> SubscriberListener<T> noReply() {
        return new SubscriberListener<T>() {
            public void onStart() {
            }

            public void onNext(T r) {
            }

            public void onError(String code, Throwable e) {
            }
        };
    }

    /** Whether the account's device list in the cloud holds the device. */
    static boolean inCloud(final String id) {
        final boolean[] found = new boolean[1];
        ApiManager.getInstance().loadDevices("", 200, 0, "1", new SubscriberListener<LoadDeviceResult>() {
            public void onStart() {
            }

            public void onNext(LoadDeviceResult r) {
                found[0] = r.getDeviceInfo() != null && r.getDeviceInfo().contains(id);
            }

            public void onError(String code, Throwable e) {
            }
        });
        idle();
        return found[0];
    }

    static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    /** Networks in range: name, capabilities, name, capabilities, ... */
    static void scan(String... nameCaps) {
        List<ScanResult> list = new ArrayList<ScanResult>();
        for (int i = 0; i < nameCaps.length; i += 2) {
            list.add(ShadowScanResult.newInstance(nameCaps[i], "02:00:00:00:00:0" + i, nameCaps[i + 1], -50, 2437));
        }
        shadowOf(wifi()).setScanResults(list);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1
        shadowOf(wifi()).setDhcpInfo(dhcp);
    }

    /** The phone leaves its network and joins ssid, with the broadcasts Android sends. */
    static void join(String ssid) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi()).setConnectionInfo(info);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        Class<T> cls;
        try {
            cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        idle();
        return c.get();
    }

    static void destroyAll() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        started.clear();
        idle();
    }

    static void destroy(Activity activity) {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).get() == activity) {
                started.remove(i).pause().stop().destroy();
            }
        }
        idle();
    }

    /** Destroys the screens that finished, as Android does soon after finish(). */
    static void reap() {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).get().isFinishing()) {
                started.remove(i).pause().stop().destroy();
            }
        }
    }

    /** The next screen started, waiting up to ms for the answers of background work. */
    static Intent next(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            reap();
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null || System.currentTimeMillis() > end) {
                return i;
            }
            sleep(50);
        }
    }

    static Intent next(Class<?> expected, long ms) {
        Intent i = next(ms);
        assertNotNull("nothing started, expected " + expected.getSimpleName(), i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    static <T extends Activity> T startNext(Class<T> expected, long ms) {
        return start(next(expected, ms));
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        idle();
    }

    static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits up to ms for the toast text. */
    static boolean awaitToast(String text, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!text.equals(toast()) && System.currentTimeMillis() < end) {
            sleep(50);
        }
        return text.equals(toast());
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
