/*
 * Takes a Wi-Fi SSID and password from the user and sends them to the device in the "contact"
 * extra through P2PManager.setApStaWifiInfo, then waits for broadcast replies. The SSID is
 * normally picked from a WifiListDialog fed with WifiManager's last scan results, which also
 * records the encryption type used for the password length check. RET_SET_AP_STA_WIFI_INFO with
 * option 0 finishes with RESULT_OK, ACK_RET_SET_AP_STA_WIFI_INFO with 9999 finishes with
 * RESULT_CANCELED and 9998 triggers a device state check. Back gives RESULT_CANCELED and skip
 * gives RESULT_FIRST_USER, so the caller tells the outcomes apart by result code.
 */
package com.landalia.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.adapter.WifiListAdapter;
import com.landalia.data.Contact;
import com.landalia.global.MyApp;
import com.landalia.util.CommonUtils;
import com.landalia.util.ToastUtil;
import com.landalia.widget.ConfirmDialog2;
import com.landalia.widget.PwdTextView;
import com.landalia.widget.WifiListDialog;
import com.p2p.core.P2PManager;

public class ApToSettingWifiActivity extends BaseActivity implements OnClickListener {
    private Context context;
    private ImageView backButton, arrowDown;
    private LinearLayout wifiLayout;
    private EditText wifiEdit;
    private PwdTextView pwdEdit;
    private TextView skipText;
    private Button settingButton;

    /**
     * 广播接收器是否注册
     */
    private boolean receiverRegistered;

    /**
     * Both receiver branches compare its id with the broadcast's contactId to ignore replies for
     * other devices.
     */
    private Contact contact;
    /**
     * From the "isSetting" extra, -1 when absent; below 1 the skip link asks for confirmation
     * before leaving.
     */
    private int settingType;

    /**
     * WiFi加密类型
     */
    private int selectedWifiType;


    /**
     * Built once on first open; later opens only replace its list with fresh scan results.
     */
    private WifiListDialog wifiListDialog;


    /**
     * 接收通知结果回调监听
     */

    BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.soldedex.RET_SET_AP_STA_WIFI_INFO")) {
                String contactId = intent.getStringExtra("contactId");
                int option = intent.getIntExtra("option", -1);
                // The loading dialog is closed for every option; non-zero options stay on this
                // screen with the number put into operator_error.
                if (contactId.equals(contact.getContactId())) {
                    if (loadingDialog != null) {
                        loadingDialog.dismissDialog();
                    }
                    if (option == 0) {
                        ApToSettingWifiActivity.this.setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        ToastUtil.showToast(
                                ApToSettingWifiActivity.this.context,
                                ApToSettingWifiActivity.this.context.getResources().getString(
                                        R.string.operator_error, option));
                    }
                }

            } else if (intent
                    .getAction().equals(
                            "com.soldedex.ACK_RET_SET_AP_STA_WIFI_INFO")) {
                String contactId = intent
                        .getStringExtra("contactId");
                int result = intent.getIntExtra("result", -1);
                // 9998 asks the device for its state using contactPassword; 9999 cancels; any
                // other result is ignored and the loading dialog stays.
                if (contact.getContactId().equals(contactId)) {
                    if (result == 9998){
                        P2PManager.getInstance().checkDeviceState(contact.getContactId(),contact.contactPassword);
                    }else if (result == 9999){
                        ApToSettingWifiActivity.this.setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                }



            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The contact is read before the receiver is registered, since both receiver branches
        // dereference it.
        contact = (Contact) getIntent().getSerializableExtra(
                "contact");
        settingType = getIntent().getIntExtra("isSetting", -1);

        setContentView(R.layout.activity_ap_to_setting_wifi);
        initView();
        registerResultReceiver();
    }


    private void initView() {
        backButton = (ImageView) findViewById(R.id.back_btn);
        wifiLayout = (LinearLayout) findViewById(R.id.ll_wifi);
        wifiEdit = (EditText) findViewById(R.id.edt_wifi);
        pwdEdit = (PwdTextView) findViewById(R.id.edt_wifi_pwd);
        arrowDown = (ImageView) findViewById(R.id.iv_down);
        skipText = (TextView) findViewById(R.id.tx_skip);
        skipText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        settingButton = (Button) findViewById(R.id.bt_setting);

        backButton.setOnClickListener(this);
        skipText.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        wifiLayout.setOnClickListener(this);
        wifiEdit.setOnClickListener(this);
    }


    /**
     * 注册通知结果监听器
     */
    public void registerResultReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.soldedex.RET_SET_AP_STA_WIFI_INFO");
        filter.addAction("com.soldedex.ACK_RET_SET_AP_STA_WIFI_INFO");
        context.registerReceiver(resultReceiver, filter);
        receiverRegistered = true;
    }

    /**
     * The flag is cleared first so a later call does not unregister again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(resultReceiver);
        }
    }

    @Override
    public int getPageId() {
        return 99;
    }

    /**
     * 点击监听器
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                CommonUtils.hideSoftInput(pwdEdit);
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            // The row and the SSID field both open the network list; the field also hides the
            // keyboard. getScanResults returns the last scan and no new scan is started, and a
            // disabled Wi-Fi only shows a toast.
            case R.id.ll_wifi:
                WifiManager manager = (WifiManager) MyApp.app.getSystemService(Context.WIFI_SERVICE);
                if (!manager.isWifiEnabled()){
                    ToastUtil.showToast(context, context.getResources().getString(
                            R.string.please_choose_wireless));
                }else {
                    if (wifiListDialog == null) {
                        wifiListDialog = new WifiListDialog(context, manager.getScanResults(),
                                "", false, false,
                                false, wifiSelectListener);
                    } else {
                        wifiListDialog.updateList(manager.getScanResults(), "");
                    }
                    wifiListDialog.show();
                }
                break;

            case R.id.edt_wifi:
                CommonUtils.hideSoftInput(wifiEdit);
                WifiManager wifiManager = (WifiManager) MyApp.app.getSystemService(Context.WIFI_SERVICE);
                if (!wifiManager.isWifiEnabled()){
                    ToastUtil.showToast(context, context.getResources().getString(
                            R.string.please_choose_wireless));
                }else {
                    if (wifiListDialog == null) {
                        wifiListDialog = new WifiListDialog(context, wifiManager.getScanResults(),
                                "", false, false,
                                false, wifiSelectListener);
                    } else {
                        wifiListDialog.updateList(wifiManager.getScanResults(), "");
                    }
                    wifiListDialog.show();
                }
                break;
            case R.id.tx_skip:
                // For example settingType -1 asks to confirm with text_error first, while 1 leaves
                // at once; both end with RESULT_FIRST_USER.
                if (settingType < 1) {
                    final ConfirmDialog2 confirmDialog = new ConfirmDialog2(context, R.color.selector_gray_text_button, R.color.selector_blue_text_button);
                    confirmDialog.setContentText(context.getResources().getString(
                            R.string.text_error));
                    confirmDialog.setCancelText(context.getResources().getString(
                            R.string.cancel));
                    confirmDialog.setConfirmText(context.getResources().getString(
                            R.string.confirm));

                    confirmDialog.setOnCancelClickListener(new android.view.View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();
                        }
                    });

                    confirmDialog
                            .setOnConfirmClickListener(new android.view.View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    confirmDialog.dismiss();
                                    setResult(Activity.RESULT_FIRST_USER);
                                    finish();
                                }
                            });

                    confirmDialog.show();
                } else {
                    setResult(Activity.RESULT_FIRST_USER);
                    finish();
                }
                break;
            case R.id.bt_setting:
                // An empty SSID is refused; with an encrypted type picked, a password under 8
                // characters such as "abc123" shows wifi_pwd_error. SSID or password over 128
                // bytes in the default charset returns with no message.
                String ssid = wifiEdit.getText().toString();
                String pwd = pwdEdit.getText().toString();
                if (ssid == null || ssid.equals("")) {
                    ToastUtil.showToast(context, context.getResources().getString(R.string.not_empty));
                } else {
                    if (selectedWifiType > 0) {
                        if (pwd.length() < 8) {
                            ToastUtil.showToast(context, context.getResources().getString(
                                    R.string.wifi_pwd_error));
                            return;
                        }
                    }
                    if (ssid.getBytes().length > 128 || pwd.getBytes().length > 128) {
                        return;
                    }
                    // The dialog is shown before sending so it is up while waiting for the
                    // broadcasts, which close it.
                    showLoadingDialog();
                    P2PManager.getInstance().setApStaWifiInfo(contact.getContactId(), contact.getPassword(), ssid, pwd, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * WiFi选择监听器
     */
    private WifiListAdapter.OnWifiSelectListener wifiSelectListener = new WifiListAdapter.OnWifiSelectListener() {
        @Override
        public void onWifiSelected(String ssid,
                                   int ssidType, boolean is5g,
                                   boolean isOpen) {
            wifiListDialog.dismiss();
            wifiEdit.setText(ssid);
            selectedWifiType = ssidType;
        }
    };

}
