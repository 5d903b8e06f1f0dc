package com.landalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.landalia.entity.Account;
import com.landalia.global.AccountManager;
import com.libhttp.entity.DeviceSync;
import com.libhttp.entity.LoadDeviceResult;
import com.libhttp.entity.ThirdPartyLoginResult;
import com.libhttp.subscribers.SubscriberListener;
import com.libhttp.utils.DeviceInfoCastUtils;
import com.p2p.core.network.ApiManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared steps of the account and sync tests: a fresh cloud, waiting for the main looper and
 * background work, the screens the app starts, and what the cloud holds.
 */
abstract class G4Support {

    interface Check {
        boolean ok() throws Exception;
    }

    protected Context app;

    @Before
    public void resetCloud() {
        app = RuntimeEnvironment.getApplication();
        ApiManager.reset();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the check holds (background threads and tasks included). */
    static void await(Check check) throws Exception {
        for (int i = 0; i < 300 && !check.ok(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(check.ok());
    }

    /** The next activity the app started; it must be of the given class. */
    Intent nextStarted(Class<? extends Activity> type) {
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the next activity the app started, as the system would. */
    <T extends Activity> T startNext(Class<T> type) {
        T activity = Robolectric.buildActivity(type, nextStarted(type)).setup().get();
        idle();
        return activity;
    }

    /** Signs a WeChat identity in at the cloud (registering it) and makes its account the active one. */
    String signIn(String unionId) throws Exception {
        final List<ThirdPartyLoginResult> results = new ArrayList<ThirdPartyLoginResult>();
        ApiManager.getInstance().thirdPartyLogin("3", unionId, "", "", new Listener<ThirdPartyLoginResult>(results));
        idle();
        Account account = new Account();
        account.three_number = results.get(0).getUserID();
        AccountManager.getInstance().setActiveAccount(app, account);
        return account.three_number;
    }

    /** The signed-in account's device list at the cloud. */
    static List<DeviceSync> cloudDevices() {
        List<LoadDeviceResult> results = new ArrayList<LoadDeviceResult>();
        ApiManager.getInstance().loadDevices("0", 200, 0, "1", new Listener<LoadDeviceResult>(results));
        idle();
        String info = results.get(0).getDeviceInfo();
        return info == null ? new ArrayList<DeviceSync>() : DeviceInfoCastUtils.getDevices(info);
    }

    static DeviceSync cloudDevice(String id) {
        for (DeviceSync ds : cloudDevices()) {
            if (ds.getDeviceID().equals(id)) return ds;
        }
        return null;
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
