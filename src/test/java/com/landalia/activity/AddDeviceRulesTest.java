package com.landalia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.landalia.TestSupport;
import com.landalia.data.Contact;
import com.landalia.global.AppConstants;
import com.landalia.util.ApServer;
import com.libhttp.entity.DeviceBindMasterResult;
import com.libhttp.entity.DeviceSync;
import com.libhttp.entity.LockDeviceBindMasterResult;
import com.libhttp.request.MasterDeviceSync;
import com.p2p.core.P2PManager;
import com.p2p.core.network.ApiManager;
import com.soldedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/** The rules the add-device jobs rest on: bind outcomes, the init password path, the camera's report. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceRulesTest extends TestSupport {

    /** ConfigurationDeviceActivity as smart link hands on a camera found at 127.0.0.1. */
    private ConfigurationDeviceActivity bindFound(String id) {
        Contact found = new Contact();
        found.contactId = id;
        Intent intent = new Intent(app, ConfigurationDeviceActivity.class);
        intent.putExtra("contact", found);
        intent.putExtra("isCreatePassword", true);
        intent.putExtra("ipAddress", "127.0.0.1");
        return start(intent);
    }

    /**
     * The action gets the com.soldedex. prefix, and setting the package limits delivery to this
     * app; idle() lets the receivers run before the test reads state.
     */
    private void deviceAnswers(String action, String key, int value) {
        Intent intent = new Intent("com.soldedex." + action);
        intent.putExtra(key, value);
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        idle();
    }

    @Test
    public void bindOutcomesFollowTheCloudCode() throws Exception {
        // Another account locks 7200001 and binds 7200002 first, so this account meets both
        // refusals.
        signIn("wx-other");
        ApiManager.getInstance().lockDeviceBindMaster("7200001", new Listener<LockDeviceBindMasterResult>());
        DeviceSync bound = new DeviceSync();
        bound.setDeviceID("7200002");
        ApiManager.getInstance().deviceBindMaster(new MasterDeviceSync("t", bound, "1", 0), new Listener<DeviceBindMasterResult>());
        idle();
        signIn("wx-add-device");

        ConfigurationDeviceActivity locked = bindFound("7200001");
        assertEquals(app.getString(R.string.device_lock), toast());
        assertTrue(locked.isFinishing());

        ConfigurationDeviceActivity taken = bindFound("7200002");
        TextView prompt = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_content);
        assertEquals(app.getString(R.string.has_bound), prompt.getText().toString());
        // A camera already bound elsewhere keeps the screen open behind its prompt until the
        // button is pressed.
        assertFalse(taken.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_button).performClick();
        assertTrue(taken.isFinishing());

        // After ApiManager.reset(), binding a new camera sends the app back to MainActivity with
        // the account id emptied.
        ApiManager.reset();
        bindFound("7200003");
        next(MainActivity.class, 0);
        assertEquals("", AppConstants.accountId);
    }

    @Test
    public void initPasswordGoesOverUdpUntilTheCameraAnswers() throws Exception {
        signIn("wx-add-device");
        // a camera that already has another password refuses the init password without a result
        P2PManager.getInstance().putDevice("7200004", "127.0.0.1", "1");
        // The socket is bound before the bind screen starts, so the first packet to port 8899 is
        // not lost; the 3 s timeout makes receive() throw instead of hanging if nothing comes.
        DatagramSocket camera = new DatagramSocket(8899, InetAddress.getByName("127.0.0.1"));
        try {
            camera.setSoTimeout(3000);
            ConfigurationDeviceActivity bind = bindFound("7200004");
            // Reflection reads the private contact field to learn the password the screen set for
            // the camera.
            Field field = ConfigurationDeviceActivity.class.getDeclaredField("contact");
            field.setAccessible(true);
            String devicePwd = ((Contact) field.get(bind)).contactPassword;
            deviceAnswers("ACK_RET_SET_INIT_PASSWORD", "result", 9998);
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            camera.receive(packet);
            // The payload is the account id and that password joined by "|".
            assertEquals(AppConstants.accountId + "|" + devicePwd, new String(packet.getData(), 0, packet.getLength()));
            // A later result of 43 stops the UDP sending.
            deviceAnswers("RET_SET_INIT_PASSWORD", "result", 43);
            assertFalse(bind.sendingUdp);
        } finally {
            camera.close();
        }
    }

    @Test
    public void passwordTimeoutEndsTheCheckingLoop() throws Exception {
        signIn("wx-add-device");
        P2PManager.getInstance().putDevice("7200005", "127.0.0.1", "1");
        ConfigurationDeviceActivity bind = bindFound("7200005");
        deviceAnswers("ACK_RET_SET_INIT_PASSWORD", "result", 9997);
        assertTrue(bind.checkingDevice);
        // 40 s of main-looper time ends the checking loop and leaves a dialog whose text contains
        // "2".
        idleFor(40000);
        assertFalse(bind.checkingDevice);
        TextView prompt = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_content);
        assertTrue(prompt.getText().toString().contains("2"));
    }

    @Test
    public void localServerParsesTheCameraReport() throws Exception {
        final List<Message> got = new ArrayList<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the looper recycles the original once
                // handleMessage returns.
                got.add(Message.obtain(msg));
            }
        };
        ApServer server = new ApServer(app, 9988);
        server.setHandler(handler);
        server.start();
        // A second server for the same port is built now but started only after the first has
        // answered.
        ApServer second = new ApServer(app, 9988);
        DatagramSocket camera = new DatagramSocket();
        try {
            byte[] report = "contactId=7200006&type=7&subType=x&customId=3&mac=02:00:00:00:00:01".getBytes("UTF-8");
            // The report is resent every 50 ms, up to 40 times, because the server thread may not
            // yet be listening and UDP drops packets sent before then.
            for (int i = 0; i < 40 && got.isEmpty(); i++) {
                camera.send(new DatagramPacket(report, report.length, InetAddress.getByName("127.0.0.1"), 9988));
                sleep(50);
                idle();
            }
            Bundle data = got.get(0).getData();
            // what 2 carries the parsed report: numeric fields become ints, the non-numeric
            // subType is left out, and ip comes from the packet's sender.
            assertEquals(2, got.get(0).what);
            assertEquals("7200006", data.getString("contactId"));
            assertEquals(7, data.getInt("type"));
            assertFalse(data.containsKey("subType"));
            assertEquals(3, data.getInt("customId"));
            assertEquals("127.0.0.1", data.getString("ip"));

            second.setHandler(handler);
            // Starting the second server on the port the first still holds posts a message with
            // what 1.
            second.start();
            for (int i = 0; i < 40 && got.size() < 2; i++) {
                sleep(50);
                idle();
            }
            assertEquals(1, got.get(got.size() - 1).what);
        } finally {
            // Closing and stopping in finally frees port 9988 even when an assertion fails.
            camera.close();
            server.stop();
            second.stop();
        }
    }
}
