/*
 * Shows the settings rows of one device and turns taps into requests sent through the P2PManager
 * singleton, always with the contact's id and password. The device's answers come back later as
 * broadcasts, which two receivers registered in onCreate filter by the contact's id. The schedule
 * answer opens the white-light screen, the e-mail and time answers fill their rows, and the
 * firmware answers drive the update dialog. The checking and updating flags are shared by the
 * click handler, the dialog listener and the update receiver, so only the answer to a check
 * started here and progress for an update begun here reach the dialog. Both receivers are
 * unregistered in onDestroy.
 */
package com.landalia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.data.Contact;
import com.landalia.util.PlaybackEntry;
import com.landalia.util.ToastUtil;
import com.landalia.widget.DateTimePickerDialog;
import com.landalia.widget.UpdateDeviceDialog;
import com.p2p.core.P2PManager;

/**
 * Settings of one device (extra contact; its starters also pass type, connectType and isMonitor):
 * one row for each of the device's setting screens.
 */
public class MainControlActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the e-mail chooser; onActivityResult asks the device for its e-mail again
     * only for this code.
     */
    private static final int REQUEST_EMAIL = 1;
    private static final int REQUEST_AP_WIFI = 2;

    private Context context;
    private Contact contact;
    private TextView emailText;
    private TextView timeText;

    /**
     * The device's white-light schedule table (it opens the schedule list), its alarm e-mail (shown
     * in the e-mail row) and the time the device keeps after a new one was set (shown in the time row).
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for any other device are dropped; contact is set in onCreate before this
            // receiver is registered.
            if (!contact.contactId.equals(intent.getStringExtra("deviceId"))) {
                return;
            }
            // The schedule table bytes are passed on to the white-light screen unparsed, as its
            // extra data.
            if ("com.soldedex.RET_GET_SCHEDULE".equals(intent.getAction())) {
                Intent whiteLight = new Intent(context, WhiteLightActivity.class);
                whiteLight.putExtra("mContact", contact);
                whiteLight.putExtra("data", intent.getByteArrayExtra("data"));
                startActivity(whiteLight);
            } else if ("com.soldedex.RET_GET_ALARM_EMAIL".equals(intent.getAction())) {
                // The byte payload is turned into text with the platform's default charset.
                emailText.setText(new String(intent.getByteArrayExtra("data")));
            } else {
                // The filter holds three actions, so this branch only gets RET_SET_DEVICE_TIME,
                // whose payload is the time the device now keeps.
                timeText.setText(new String(intent.getByteArrayExtra("data")));
            }
        }
    };
    private UpdateDeviceDialog updateDialog;
    /**
     * True from a tap on the update row until the first check answer arrives; check answers that
     * come while it is false are ignored.
     */
    private boolean checking;
    /**
     * True while an update started from the dialog runs; it is cleared on a failure broadcast, in
     * the dialog's onProgress and on dismissal.
     */
    private boolean updating;

    /**
     * The device's answers to the firmware check (result 1 = newer firmware, data "current|newest")
     * and to the update (result = percent, -1 = failed), shown in the update dialog.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!contact.contactId.equals(intent.getStringExtra("deviceId"))) {
                return;
            }
            // A missing result reads as -1, which an update broadcast treats as a failure.
            int result = intent.getIntExtra("result", -1);
            if ("com.soldedex.RET_CHECK_DEVICE_UPDATE".equals(intent.getAction())) {
                // only the answer to this screen's check (the background check also gets answers)
                if (!checking) {
                    return;
                }
                checking = false;
                // Data such as "2.1|2.3" splits into current version 2.1 (index 0) and newest 2.3
                // (index 1), which showUpdateDialog reads.
                showUpdateDialog(result == 1, new String(intent.getByteArrayExtra("data")).split("\\|"));
            } else if (updating && result < 0) {
                updating = false;
                updateDialog.release();
                ToastUtil.show(context, R.string.device_update_failed);
            } else if (updating) {
                // A result of 45 moves the dialog's progress to 45; progress for an update not
                // started here is ignored because updating is false.
                updateDialog.updateProgress(result, 0);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_control);
        context = this;
        // The contact must be present: its name is the title, and its id and password go with
        // every device request.
        contact = (Contact) getIntent().getSerializableExtra("contact");
        ((TextView) findViewById(R.id.tv_title)).setText(contact.contactName);
        emailText = (TextView) findViewById(R.id.tv_email);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.btn_ctl_white_light).setOnClickListener(this);
        findViewById(R.id.btn_ctl_time).setOnClickListener(this);
        timeText = (TextView) findViewById(R.id.tv_device_time);
        IntentFilter deviceFilter = new IntentFilter("com.soldedex.RET_GET_SCHEDULE");
        deviceFilter.addAction("com.soldedex.RET_SET_DEVICE_TIME");
        deviceFilter.addAction("com.soldedex.RET_GET_ALARM_EMAIL");
        // Registered before the e-mail request below, so the answer can already be received.
        registerReceiver(deviceReceiver, deviceFilter);
        // The answer comes as RET_GET_ALARM_EMAIL and fills the e-mail row.
        P2PManager.getInstance().getAlarmEmail(contact.contactId, contact.getPassword());
        findViewById(R.id.btn_ctl_share).setOnClickListener(this);
        findViewById(R.id.btn_ctl_rtsp).setOnClickListener(this);
        findViewById(R.id.btn_ctl_email).setOnClickListener(this);
        findViewById(R.id.btn_ctl_ap_wifi).setOnClickListener(this);
        findViewById(R.id.btn_ctl_playback).setOnClickListener(this);
        findViewById(R.id.btn_ctl_update).setOnClickListener(this);
        IntentFilter filter = new IntentFilter("com.soldedex.RET_CHECK_DEVICE_UPDATE");
        filter.addAction("com.soldedex.RET_DO_DEVICE_UPDATE");
        registerReceiver(updateReceiver, filter);
    }

    /**
     * A newer firmware is offered for update (the dialog then follows the update to its end);
     * otherwise the dialog only tells that the firmware is the newest.
     */
    private void showUpdateDialog(final boolean newer, String[] versions) {
        updateDialog = UpdateDeviceDialog.getInstance(context);
        updateDialog.setVersion(versions[1]);
        updateDialog.setVersionInfo(getString(R.string.current_firmware, versions[0]));
        // The stage follows the check result: 0 when a newer firmware exists, 1 when the firmware
        // is already the newest.
        updateDialog.setStage(newer ? 0 : 1);
        updateDialog.setListener(new UpdateDeviceDialog.UpdateDialogListener() {
            @Override
            public void onUpdate(UpdateDeviceDialog dialog) {
                // On the newest-firmware prompt the button only closes the dialog.
                updating = newer;
                if (newer)
                    P2PManager.getInstance().doDeviceUpdate(contact.contactId, contact.getPassword());
            }

            @Override
            public void onProgress(UpdateDeviceDialog dialog, int progress) {
                // Clearing the flag makes the receiver ignore later update broadcasts, and a
                // dismissal then no longer cancels the update.
                updating = false;
                dialog.setState(4);
            }

            @Override
            public void onDismissed(UpdateDeviceDialog dialog) {
                // The flag is cleared before cancelling, so a later failure broadcast from the
                // device is ignored.
                if (updating) {
                    updating = false;
                    P2PManager.getInstance().cancelDeviceUpdate(contact.contactId, contact.getPassword());
                }
            }

            @Override
            public void onNext(UpdateDeviceDialog dialog) {
            }

            @Override
            public void onSuccessConfirmed(UpdateDeviceDialog dialog) {
            }
        });
        updateDialog.setTitleText(getString(newer ? R.string.device_update : R.string.device_newest));
        if (newer) {
            updateDialog.showUpdatePrompt();
        } else {
            updateDialog.showEmptyPrompt();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.btn_ctl_white_light:
                // the list opens when the device has sent its table
                P2PManager.getInstance().getScheduleData(contact.contactId, contact.getPassword());
                break;
            case R.id.btn_ctl_time:
                // The chosen time is sent to the device, whose RET_SET_DEVICE_TIME answer then
                // fills the time row.
                final DateTimePickerDialog timeDialog = new DateTimePickerDialog(context, getString(R.string.device_time));
                timeDialog.setCallback(new DateTimePickerDialog.OnTimeSelectedListener() {
                    @Override
                    public void onTimeSelected(String timeStr) {
                        P2PManager.getInstance().setDeviceTime(contact.contactId, contact.getPassword(), timeStr);
                        timeDialog.dismiss();
                    }
                });
                // The picker starts at the phone's current time.
                timeDialog.setToCurrentTime();
                timeDialog.show();
                break;
            case R.id.btn_ctl_share:
                intent = new Intent(context, ShareAndVisitorListActivity.class);
                intent.putExtra("contact", contact);
                startActivity(intent);
                break;
            case R.id.btn_ctl_rtsp:
                intent = new Intent(context, ModifyRTSPPasswordActivity.class);
                intent.putExtra("contact", contact);
                // -1: the screen asks the device for the state
                intent.putExtra("rtspState", -1);
                startActivity(intent);
                break;
            case R.id.btn_ctl_email:
                intent = new Intent(context, ChooseEmailTypeActivity.class);
                intent.putExtra("contact", contact);
                intent.putExtra("isSupportManual", true);
                intent.putExtra("isSurportSMTP", true);
                startActivityForResult(intent, REQUEST_EMAIL);
                break;
            case R.id.btn_ctl_ap_wifi:
                intent = new Intent(context, ApToSettingWifiActivity.class);
                intent.putExtra("contact", contact);
                intent.putExtra("isSetting", 1);
                startActivityForResult(intent, REQUEST_AP_WIFI);
                break;
            case R.id.btn_ctl_update:
                // Set before the request, so the receiver accepts the answer to this check.
                checking = true;
                P2PManager.getInstance().checkDeviceUpdate(contact.contactId, contact.getPassword());
                break;
            case R.id.btn_ctl_playback:
                PlaybackEntry.open(context, contact);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the e-mail chooser the row shows what the device now keeps.
        if (requestCode == REQUEST_EMAIL) {
            P2PManager.getInstance().getAlarmEmail(contact.contactId, contact.getPassword());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers were registered in onCreate, so each is unregistered here once.
        unregisterReceiver(updateReceiver);
        unregisterReceiver(deviceReceiver);
    }

    @Override
    public int getPageId() {
        return 2;
    }
}
