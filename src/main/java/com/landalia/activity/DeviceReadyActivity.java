/*
 * Runs smart link, which sends out the Wi-Fi details, alongside an ApServer on port 9988 whose
 * reports reach reportHandler. The waiting flag decides the outcome: the first report, a bind
 * error or the LoadingView timeout clears it, and anything after that is ignored. A report becomes
 * a Contact passed on to ConfigurationDeviceActivity; a bind error or a timeout broadcasts failure
 * and closes the page.
 */
package com.landalia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.soldedex.R;
import com.landalia.data.Contact;
import com.landalia.global.AppConstants;
import com.landalia.util.ApServer;
import com.landalia.util.ToastUtil;
import com.landalia.widget.LargePromptDialog;
import com.landalia.widget.LoadingView;
import com.p2p.core.P2PManager;

import java.net.InetAddress;

/**
 * Smart link: sends the home Wi-Fi's name, password and security type out to the cameras that
 * wait for it, and listens on port 9988 until one that joined the Wi-Fi reports. The first report
 * broadcasts RADAR_SET_WIFI_SUCCESS and hands the camera on to ConfigurationDeviceActivity; the
 * end of the wait broadcasts RADAR_SET_WIFI_FAILED.
 */
public class DeviceReadyActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private ApServer apServer;
    /**
     * True from start until the first outcome; it also tells onDestroy whether smart link is still
     * running.
     */
    private boolean waiting;

    LoadingView.PercentListener loadingListener = new LoadingView.PercentListener() {
        @Override
        public void onTimeout() {
            // Cleared first, so a report that arrives later is ignored.
            waiting = false;
            ToastUtil.show(context, R.string.other_was_checking);
            sendBroadcast(new Intent("com.soldedex.RADAR_SET_WIFI_FAILED"));
            // the connect-failure advice; the page closes with it
            LargePromptDialog advice = new LargePromptDialog(context);
            advice.setTitleText(getString(R.string.connect_fail_title));
            advice.addContent(View.inflate(context, R.layout.dialog_connect_fail_advice, null));
            advice.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The page closes only when the advice dialog is dismissed.
                    finish();
                }
            });
            advice.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_ready);
        context = this;
        String ssid = getIntent().getStringExtra("ssidname");
        String wifiPwd = getIntent().getStringExtra("wifiPwd");
        byte type = getIntent().getByteExtra("type", (byte) 0);
        ImageView backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        LoadingView loadView = (LoadingView) findViewById(R.id.load_view);
        loadView.setPercentListener(loadingListener);
        // Set before the server starts, so an early report is still accepted.
        waiting = true;
        apServer = new ApServer(context, 9988);
        apServer.setHandler(reportHandler);
        apServer.start();
        loadView.startLoading();
        P2PManager.getInstance().startSmartLink(ssid, wifiPwd, type);
    }

    /**
     * Created during construction on the main thread, so reports are handled on that thread.
     */
    Handler reportHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!waiting) {
                return;
            }
            // Only one outcome counts: smart link and the server stop on the first message of any
            // kind.
            waiting = false;
            P2PManager.getInstance().stopSmartLink();
            apServer.stop();
            // Port 9988 could not be bound: the page fails as on timeout, but without the advice
            // dialog.
            if (msg.what == ApServer.MSG_BIND_ERROR) {
                ToastUtil.show(context, R.string.port_is_occupied);
                sendBroadcast(new Intent("com.soldedex.RADAR_SET_WIFI_FAILED"));
                finish();
                return;
            }
            Bundle data = msg.getData();
            String contactId = data.getString("contactId");
            String ip = data.getString("ip");
            sendBroadcast(new Intent("com.soldedex.RADAR_SET_WIFI_SUCCESS"));
            Contact contact = new Contact();
            contact.contactId = contactId;
            contact.contactName = contactId;
            contact.contactType = data.getInt("type", 0);
            contact.subType = data.getInt("subType", 0);
            contact.source = AppConstants.DEFAULT_SOURCE;
            contact.setCustomId(data.getInt("customId"));
            contact.setMac(data.getString("mac"));
            try {
                // An ip that cannot be parsed leaves ipAddress unset; the raw string still goes
                // along as the "ipAddress" extra.
                contact.ipAddress = InetAddress.getByName(ip);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(context, ConfigurationDeviceActivity.class);
            intent.putExtra("contact", contact);
            // A camera that reports ipFlag "1" already has a password, which the user enters next;
            // any other camera is given one.
            intent.putExtra("isCreatePassword", !"1".equals(data.getString("ipFlag")));
            intent.putExtra("ipAddress", ip);
            startActivity(intent);
            finish();
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Smart link is stopped here only if no outcome has stopped it already.
        if (waiting) {
            P2PManager.getInstance().stopSmartLink();
        }
        apServer.stop();
    }

    @Override
    public int getPageId() {
        return 92;
    }
}
