/*
 * Live view session for one camera. It asks for a password when the contact has none, connects
 * through P2PManager, then reacts to the P2P broadcasts caught by p2pReceiver, which drive the
 * state text, auto-recording, reject handling and the settings password check. AppState marks this
 * device as watched from connect() until onDestroy() resets it. The back key, the back button, a
 * cancelled password, an unreachable device and opening settings all leave through exitPage(),
 * which stops a running recording, hangs up and finishes only once.
 */
package com.landalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.activity.BaseActivity;
import com.landalia.activity.MainControlActivity;
import com.landalia.data.Contact;
import com.landalia.data.PreferenceStore;
import com.landalia.entity.LocalRec;
import com.landalia.global.AppConstants;
import com.landalia.util.CommonUtils;
import com.landalia.util.ConnectManager;
import com.landalia.util.ToastUtil;
import com.landalia.widget.ConfirmDialog;
import com.landalia.widget.LoadingDialog;
import com.landalia.widget.PasswordDialog;
import com.landalia.widget.TimeoutLoadingDialog;
import com.p2p.core.P2PManager;

import java.io.File;

/**
 * Live view of a camera that is not a panorama one. Extras: "contact"; "connectType" 1 when the
 * phone reaches the device through its own hotspot, so a lost link means waiting for the network;
 * "requestRecord" to record as soon as the stream is ready (if the auto-record setting is on);
 * "isSurpportOpenDoor" to offer the door button.
 */
public class MonitorActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Deserialized from the "contact" extra; the password dialog writes the entered password back
     * into it, so later connect and verify calls use that password.
     */
    private Contact contact;
    /**
     * 1 means a hotspot link, on which onReject waits for the network instead of leaving.
     */
    private int connectType;
    /**
     * Cleared on the first P2P_READY whether or not recording started, so a later READY never
     * starts a recording by itself.
     */
    private boolean recordRequested;
    private TextView stateText;
    private ImageView recordButton;
    /**
     * Set only by the settings button; onPasswordChecked ignores answers unless this dialog is
     * showing.
     */
    private LoadingDialog waitDialog;
    private ConfirmDialog waitNetworkDialog;
    /**
     * True between a successful startRecord and the next stopRecord; the record button toggles on
     * it, and exitPage stops a running recording.
     */
    private boolean recording = false;
    /**
     * Path of the current recording, kept for the album refresh in stopRecord.
     */
    private String recordPath;

    /**
     * One callback serves every password dialog this screen opens: at start, after a refused
     * password and after a 9999 answer.
     */
    private final ConnectManager.AuthCallback authCallback = new ConnectManager.AuthCallback() {
        @Override
        public void onShow() {
        }

        @Override
        public void onConfirm(PasswordDialog dialog, String contactId, String password) {
            // Only spaces count as empty, but the length limit checks the untrimmed text, so 31
            // characters are refused even if some are spaces.
            if (TextUtils.isEmpty(password.trim())) {
                ToastUtil.show(MonitorActivity.this, R.string.input_device_pwd);
            } else if (password.length() > 30) {
                ToastUtil.show(MonitorActivity.this, R.string.device_password_invalid);
            } else {
                dialog.dismiss();
                // Both the typed and the encrypted password are stored before reconnecting, so
                // connect() sends the new one.
                contact.userPassword = password;
                contact.contactPassword = P2PManager.getInstance().encryptPassword(password);
                connect();
            }
        }

        @Override
        public void onCancel() {
            // Without a password there is nothing to connect with, so cancelling leaves the page.
            exitPage();
        }
    };

    private final BroadcastReceiver p2pReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ACCEPT opens the audio and video streams, READY may start the requested recording,
            // and RET_P2PDISPLAY marks the picture as shown.
            if ("com.soldedex.P2P_ACCEPT".equals(action)) {
                P2PManager.getInstance().openAudioAndVideo(1, 1);
            } else if ("com.soldedex.P2P_READY".equals(action)) {
                // The auto-record setting counts as on when it was never set.
                if (recordRequested && PreferenceStore.getInstance().getBooleanDefaultTrue(context, "alarm_monitor_auto_record")) {
                    startRecord();
                }
                recordRequested = false;
            } else if ("com.soldedex.RET_P2PDISPLAY".equals(action)) {
                stateText.setText(R.string.monitor_connected);
            } else if ("com.soldedex.P2P_REJECT".equals(action)) {
                // A reject that carries no code is handled as code 9.
                onReject(intent.getStringExtra("error"), intent.getIntExtra("code", 9));
            } else if ("com.soldedex.ACK_RET_CHECK_PASSWORD".equals(action)) {
                // Password-check answers can concern other devices, so only the answer for this
                // contact is handled.
                if (contact.contactId.equals(intent.getStringExtra("deviceId"))) {
                    onPasswordChecked(intent.getIntExtra("result", -1));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor);
        contact = (Contact) getIntent().getSerializableExtra("contact");
        connectType = getIntent().getIntExtra("connectType", 0);
        recordRequested = getIntent().getBooleanExtra("requestRecord", false);
        ((TextView) findViewById(R.id.tx_monitor_title)).setText(contact.contactName);
        stateText = (TextView) findViewById(R.id.tx_monitor_state);
        recordButton = (ImageView) findViewById(R.id.iv_monitor_record);
        ImageView doorButton = (ImageView) findViewById(R.id.iv_monitor_open_door);
        ImageView setButton = (ImageView) findViewById(R.id.iv_monitor_set);
        findViewById(R.id.iv_monitor_back).setOnClickListener(this);
        recordButton.setOnClickListener(this);
        doorButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        doorButton.setVisibility(getIntent().getBooleanExtra("isSurpportOpenDoor", false) ? View.VISIBLE : View.GONE);
        // Users at level 2 get no settings button.
        setButton.setVisibility(contact.getUserLevel() == 2 ? View.GONE : View.VISIBLE);
        // Registered before any connect, so the first answers from the device are caught.
        registerP2PReceiver();
        // Without a stored password the dialog comes first, and its confirm calls connect().
        if (contact.hasPassword()) {
            connect();
        } else {
            ConnectManager.getInstance().showPasswordDialog(this, contact, authCallback);
        }
    }

    private void registerP2PReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.soldedex.P2P_ACCEPT");
        filter.addAction("com.soldedex.P2P_READY");
        filter.addAction("com.soldedex.RET_P2PDISPLAY");
        filter.addAction("com.soldedex.P2P_REJECT");
        filter.addAction("com.soldedex.ACK_RET_CHECK_PASSWORD");
        // Not exported: from API 33 by its flag, before that by the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(p2pReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(p2pReceiver, filter, "com.soldedex.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    private void connect() {
        stateText.setText(R.string.monitor_connecting);
        // The device is marked as watched with state 1 before the connection starts; onDestroy
        // sets it back to 0 with an empty id.
        AppState.setMonitoring(true);
        AppState.updateState(1, contact.contactId);
        P2PManager.getInstance().connect(AppConstants.accountId, contact.getPassword(), true, 1,
                contact.getDeviceId(), contact.getIpAddress(), AppConstants.accountId + ":", 2, contact.contactId,
                contact.subType, contact.videoMode, contact.audioMode, contact.streamMode);
    }

    /**
     * Code 9 (device unreachable) waits for the network on a hotspot link and leaves otherwise;
     * code 0 (password refused) asks for the password again.
     */
    private void onReject(String error, int code) {
        // The !isFinishing() check keeps a dialog from opening on a page that is already leaving;
        // the return leaves the state text unchanged.
        if (code == 9) {
            if (connectType == 1 && !isFinishing()) {
                showNetworkWaitDialog();
            } else {
                exitPage();
            }
            return;
        }
        // Example: code 0 at user level 1 shows the insufficient-permissions text and reopens the
        // password dialog; code 0 at level 0 shows the given error and the dialog; any other code
        // only shows the error.
        stateText.setText(code == 0 && contact.getUserLevel() != 0
                ? getString(R.string.insufficient_permissions) : error);
        if (code == 0) {
            ConnectManager.getInstance().showPasswordDialog(this, contact, authCallback);
        }
    }

    private void showNetworkWaitDialog() {
        // Only one wait dialog shows at a time; a repeated reject while it is up does nothing.
        if (waitNetworkDialog == null || !waitNetworkDialog.isShowing()) {
            waitNetworkDialog = new ConfirmDialog(this);
            waitNetworkDialog.setContentText(getString(R.string.device_wait_network));
            // However the dialog closes, the page leaves with it.
            waitNetworkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    exitPage();
                }
            });
            waitNetworkDialog.show();
        }
    }

    /**
     * The answer counts only while the settings button waits for it.
     */
    private void onPasswordChecked(int result) {
        if (waitDialog == null || !waitDialog.isShowing()) {
            return;
        }
        // 9997 opens the device settings as a session started from live view and leaves this page.
        // 9996 and 9999 end the wait with a toast or a new password dialog. 9998 sends the check
        // again and keeps the wait dialog up. Any other value leaves the dialog until its timeout.
        if (result == 9997) {
            waitDialog.dismiss();
            Intent intent = new Intent(this, MainControlActivity.class);
            intent.putExtra("contact", contact);
            intent.putExtra("type", contact.contactType);
            intent.putExtra("connectType", connectType);
            intent.putExtra("isMonitor", true);
            startActivity(intent);
            exitPage();
        } else if (result == 9996) {
            waitDialog.dismiss();
            ToastUtil.show(this, R.string.insufficient_permissions);
        } else if (result == 9999) {
            waitDialog.dismiss();
            ConnectManager.getInstance().showPasswordDialog(this, contact, authCallback);
        } else if (result == 9998) {
            P2PManager.getInstance().verifyPassword(contact.getDeviceId(), contact.getPassword());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_monitor_back:
                exitPage();
                break;
            case R.id.iv_monitor_record:
                if (recording) {
                    stopRecord();
                } else {
                    startRecord();
                }
                break;
            case R.id.iv_monitor_open_door:
                // The door is asked to open by both a custom command and the open-door call; the
                // loading dialog closes after at most 10 seconds.
                P2PManager.getInstance().sendCustomCmd(contact.getDeviceId(), contact.getPassword(), "IPC1anerfa:unlock");
                P2PManager.getInstance().sendOpenDoor(contact.getDeviceId(), contact.getPassword());
                new TimeoutLoadingDialog(this).showWithTimeout(10000);
                break;
            case R.id.iv_monitor_set:
                // The check goes out first. Its answer comes back as ACK_RET_CHECK_PASSWORD and is
                // handled in onPasswordChecked while this 10-second dialog shows.
                P2PManager.getInstance().verifyPassword(contact.getDeviceId(), contact.getPassword());
                waitDialog = new LoadingDialog(this);
                waitDialog.setTimeout(10000L);
                waitDialog.setTimeoutListener(new LoadingDialog.TimeoutListener() {
                    @Override
                    public void onTimeout() {
                        ToastUtil.show(MonitorActivity.this, R.string.other_was_checking);
                    }
                });
                waitDialog.show();
                break;
        }
    }

    private void startRecord() {
        try {
            // NoSuchFieldException reports missing storage; nothing is recorded then.
            recordPath = CommonUtils.getRecordFilePath(AppConstants.accountId, contact);
        } catch (NoSuchFieldException e) {
            ToastUtil.show(this, R.string.sd_no_exist);
            return;
        }
        // recording is set only when the recorder starts, so a failed start leaves the button off.
        if (P2PManager.getInstance().startRecording(recordPath)) {
            recording = true;
            recordButton.setImageResource(R.drawable.bg_button_localrecode_on);
            ToastUtil.show(this, R.string.recoder_start);
        } else {
            ToastUtil.showLong(this, "30403002");
        }
    }

    private void stopRecord() {
        // The flag and the button are reset before stopping, so they read off even when
        // stopRecording reports 0.
        recording = false;
        recordButton.setImageResource(R.drawable.bg_button_localrecode);
        if (P2PManager.getInstance().stopRecording() == 0) {
            ToastUtil.showLong(this, R.string.recoder_error);
        } else {
            // The toast names this account's and this device's folder, not the file; the album is
            // refreshed only when the stop succeeds.
            ToastUtil.showLong(this, getString(R.string.recoder_stop) + AppConstants.StoragePaths.VIDEO_DIR
                    + File.separator + AppConstants.accountId + File.separator + contact.contactId);
            CommonUtils.refreshAlbum(recordPath, LocalRec.Type.TypeVideo);
        }
    }

    private void exitPage() {
        // The guard makes repeated calls harmless: the wait dialog's dismiss and the back key can
        // both arrive after finish().
        if (!isFinishing()) {
            // A running recording is stopped, and added to the album, before the call is hung up.
            if (recording) {
                stopRecord();
            }
            P2PManager.getInstance().hangUp();
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so it goes through exitPage instead of the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate: releases the connect helper, drops the receiver and clears the AppState
        // this screen set.
        ConnectManager.getInstance().release();
        unregisterReceiver(p2pReceiver);
        AppState.setMonitoring(false);
        AppState.updateState(0, "");
        super.onDestroy();
    }

    @Override
    public int getPageId() {
        // BaseActivity reports the time spent here as page_80.
        return 80;
    }
}
