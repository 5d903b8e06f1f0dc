/*
 * Collects a new device password, encrypts it, and sends it through P2PManager from a background
 * thread that repeats the request up to six times. Replies come back as broadcasts to the
 * registered receiver. A success reply sets pwdSetDone, which stops the sender loop, and then
 * requests the visitor password. When that succeeds, ConfigurationDeviceActivity is started with
 * the contact and both visitor passwords, and this page closes. The flags pwdSetDone and
 * visitorPwdDone are shared by the UI thread, the receiver and the sender thread, and
 * submitPassword clears them for each attempt. A 40-second loading dialog times out into
 * onCheckFailed, which escalates on the second timeout.
 */
package com.landalia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.data.Contact;
import com.landalia.util.CommonUtils;
import com.landalia.util.ToastUtil;
import com.landalia.widget.ConfirmDialog;
import com.landalia.widget.ConfirmDialog2;
import com.landalia.widget.LoadingDialog;
import com.landalia.widget.ResetPromptDialog;
import com.p2p.core.P2PManager;
import com.p2p.core.utils.P2PUtils;

/**
 * 设置设备密码页面：显示设备ID，设置设备密码和访客密码，成功后跳转到设备配置页面
 */
public class SetDevicePwdActivity extends BaseActivity implements View.OnClickListener {
    private TextView tx_deviceId;//设备ID
    private EditText et_pwd;//密码
    private Button bt_confirm;//确定按钮
    private ImageView back_btn;
    private TextView tx_reset_pwd;//重置密码提示
    private Context context;
    ConfirmDialog networkErrorDialog;//提示网络错误的弹窗
    private Contact contact;
    String visitorPwd;//访客密码
    String visitorUserPwd;//访客用户密码
    /**
     * Taken from the launch intent's "ipFrag" extra, or from contact.contactId when that extra is
     * empty.
     */
    private String deviceId;//设备地址

    /**
     * The sender thread reads this before each send and returns once it is true. It is also set by
     * a wrong-password reply, by a timeout and by onDestroy.
     */
    private boolean pwdSetDone = false;//密码设置成功
    private boolean visitorPwdDone = false;//访客密码设置成功

    /**
     * Set only by submitPassword. The resend branch checks it for emptiness, so an acknowledgement
     * that arrives before any submit sends nothing.
     */
    private String encryptedPwd;//加密后的密码
    LoadingDialog waitDialog;//等待设置的进度弹窗
    ConfirmDialog2 backDialog;//提示退出设置密码的弹窗
    boolean receiverRegistered = false;

    /**
     * Handles four reply actions: acknowledgement and result for the device password, and the same
     * pair for the visitor password. It runs on the main thread while the sender thread may still
     * be looping.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acknowledgements are handled only while pwdSetDone is false, so any that arrive
            // after success, a wrong password or a timeout are ignored.
            if (intent.getAction().equals("com.soldedex.ACK_RET_SET_DEVICE_PASSWORD")) {
                if (!pwdSetDone) {
                    // A missing "result" extra reads as -1, which matches no branch and is
                    // ignored.
                    int result = intent.getIntExtra("result", -1);
                    // 9999 is a wrong password: the sender loop stops and the user may try again.
                    if (result == 9999) {
                        pwdSetDone = true;
                        if (waitDialog != null && waitDialog.isLoading()) {
                            waitDialog.dismissLoading();
                        }
                        ToastUtil.showToast(context, R.string.password_error);
                    }else if (result == 9998) {//重发设置密码的请求
                        if(!TextUtils.isEmpty(encryptedPwd)){
                            // The resend always targets deviceId, unlike the sender loop, which
                            // alternates addresses.
                            P2PManager.getInstance().setDevicePassword(deviceId, encryptedPwd, contact.contactPassword, contact.userPassword, contact.userPassword);
                        }
                    }else if (result == 9996) {
                        if (waitDialog != null && waitDialog.isLoading()) {
                            waitDialog.dismissLoading();
                        }
                        ToastUtil.showToast(context, R.string.insufficient_permissions);
                    }
                }
            }else if (intent.getAction().equals("com.soldedex.RET_SET_DEVICE_PASSWORD")) {
                int result = intent.getIntExtra("result", -1);
                if (result == 0) {//设置密码成功
                    // Only changes the count shown in the timeout toast: it is 4 after the device
                    // password has been accepted, against 3 right after a submit.
                    retryCount = 4;
                    pwdSetDone = true;
                    // The visitor request is sent only from here, after the device password is
                    // accepted; it passes contact.contactPassword and the visitor password.
                    P2PManager.getInstance().setDeviceVisitorPassword(deviceId, contact.contactPassword, visitorPwd);//再请求设置访客密码
                } else {
                    // A non-zero result is only logged, and the loading dialog stays up until it
                    // times out.
                    Log.e("leleTest", "vRetSetDevicePasswordResult:" + result);
                }
            } else if (intent.getAction().equals("com.soldedex.RET_SET_VISITOR_DEVICE_PASSWORD")) {
                int result = intent.getIntExtra("result", -1);
                if(result == 0){//设置访客密码成功
                    pwdSetDone = true;
                    visitorPwdDone = true;
                    // Hands over the contact, including any passwords filled in by
                    // ensureCredentials, along with both visitor passwords and isSetPwd true.
                    Intent intent_configDevice = new Intent(context,ConfigurationDeviceActivity.class);
                    intent_configDevice.putExtra("contact",contact);
                    intent_configDevice.putExtra("isSetPwd",true);
                    intent_configDevice.putExtra("visitorUserPwd",visitorUserPwd);
                    intent_configDevice.putExtra("visitorPwd",visitorPwd);
                    startActivity(intent_configDevice);
                    // Closing here runs onDestroy, which unregisters the receiver, so later
                    // replies are not handled.
                    finish();
                }else {
                    Log.e("leleTest", "vRetSetVisitorDevicePassword:" + result);
                }
                }else if (intent.getAction().equals("com.soldedex.ACK_RET_SET_VISITOR_DEVICE_PASSWORD")) {
                int state = intent.getIntExtra("state", -1);
                int msgId = intent.getIntExtra("msgId", 0);
                if (state == 9998) {//重发设置访客密码的请求
                    if(!visitorPwdDone){
                        // Picks the address by the parity of msgId. For example, msgId 4 resends
                        // to deviceId and msgId 3 resends to contact.getDeviceId().
                        if(msgId % 2 == 0)
                            P2PManager.getInstance().setDeviceVisitorPassword(deviceId, contact.contactPassword, visitorPwd);
                        else
                            P2PManager.getInstance().setDeviceVisitorPassword(contact.getDeviceId(),contact.contactPassword,visitorPwd);
                    }
                }else if (state == 9999) {
                    if (waitDialog != null && waitDialog.isLoading()) {
                        waitDialog.dismissLoading();
                    }
                    ToastUtil.showToast(context, R.string.password_error);
                }
            }
        }
    };
    /**
     * Used as the number in the timeout toast. submitPassword resets it to 3, and a
     * device-password success sets it to 4.
     */
    int retryCount = 3;//提示中显示的次数
    /**
     * Never reset while the page lives, so only the second timeout shows the network-error dialog;
     * the first and any third show the toast.
     */
    int failCount = 0;//超时次数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_device_pwd);
        // The contact is required. It is dereferenced right away when "ipFrag" is empty, and again
        // in initViews.
        contact = (Contact) getIntent().getSerializableExtra("contact");
        visitorPwd = getIntent().getStringExtra("visitorPwd");
        visitorUserPwd = getIntent().getStringExtra("visitorUserPwd");
        deviceId = getIntent().getStringExtra("ipFrag");
        if(TextUtils.isEmpty(deviceId))
            deviceId = contact.contactId;
        context = SetDevicePwdActivity.this;
        initViews();
        // The receiver is registered after ensureCredentials has run inside initViews, so any
        // reply is handled with the credentials already complete.
        registerReceivers();
    }

    private void initViews() {
        tx_deviceId = (TextView) findViewById(R.id.tx_deviceId);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        bt_confirm = (Button) findViewById(R.id.bt_confirm);
        back_btn = (ImageView) findViewById(R.id.back_btn);

        tx_reset_pwd = (TextView) findViewById(R.id.tx_reset_pwd);
        tx_deviceId.setText(contact.contactId);
        bt_confirm.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        tx_reset_pwd.setOnClickListener(this);
        tx_reset_pwd.setText(CommonUtils.buildPromptText(getResources().getString(R.string.reset_pwd_prompt1), getResources().getString(R.string.reset_pwd_prompt2)));

        // Fills in missing passwords before the user can press confirm, so every request uses
        // non-empty credentials.
        ensureCredentials();
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.soldedex.ACK_RET_SET_DEVICE_PASSWORD");
        intentFilter.addAction("com.soldedex.RET_SET_DEVICE_PASSWORD");
        intentFilter.addAction("com.soldedex.ACK_RET_SET_VISITOR_DEVICE_PASSWORD");
        intentFilter.addAction("com.soldedex.RET_SET_VISITOR_DEVICE_PASSWORD");
        registerReceiver(receiver, intentFilter);
        // Lets onDestroy unregister only what was registered.
        receiverRegistered = true;
    }

    /**
     * 确认密码
     */
    private void submitPassword() {
        // Clearing the flags lets a new attempt send again after a timeout or a wrong-password
        // reply.
        pwdSetDone = false;//点击后重置标志位
        visitorPwdDone = false;
        retryCount = 3;//点击后次数重置
        // The input is trimmed, so input made only of spaces counts as empty and shows the input
        // prompt.
        String pwd = et_pwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            ToastUtil.showToast(context, R.string.input_pwd);
        } else {
            // Reuses a dialog that is still loading, so pressing confirm again does not restart
            // the 40-second timeout.
            showWaitDialog();
            //加密输入的密码
            encryptedPwd = P2PManager.getInstance().encryptPassword(pwd);
            //最多请求6次，交替使用两个地址，每次间隔5秒
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Sends are made at about 0, 5, 10, 15, 20 and 25 seconds, and the flag is
                    // checked before each one. For example, a success reply at 7 seconds makes the
                    // third pass return, after two sends. Each press of confirm starts its own
                    // thread.
                    for (int i = 0; i < 6; i++) {
                        if(!pwdSetDone){
                            // Even passes use deviceId and odd passes use contact.contactId. When
                            // deviceId fell back to contactId, both send to the same address.
                            if(i % 2 == 0){
                                P2PManager.getInstance().setDevicePassword(deviceId, encryptedPwd, contact.contactPassword, contact.userPassword, contact.userPassword);
                            }else {
                                P2PManager.getInstance().setDevicePassword(contact.contactId, encryptedPwd, contact.contactPassword, contact.userPassword, contact.userPassword);
                            }
                        }else {
                            return;
                        }
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            // An interrupt is only printed, and the loop goes on to its next pass.
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Makes a sender thread that is still running return at its next check after the page is
        // gone.
        pwdSetDone = true;
        if (receiverRegistered) {
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        // Dismissing avoids a dialog window outliving its activity.
        if (waitDialog != null)
            waitDialog.dismiss();
    }

    @Override
    public int getPageId() {
        return 105;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                // Opens the give-up dialog only if one is not already showing, so repeated presses
                // do not stack dialogs.
                if(backDialog == null || !backDialog.isShowing())
                    showGiveUpDialog();
                break;
            case R.id.tx_reset_pwd:
                final ResetPromptDialog resetPromptDialog = new ResetPromptDialog(context);
                View viewContent = LayoutInflater.from(context).inflate(R.layout.dialog_reset_prompt, null);
                resetPromptDialog.setTitleText(getResources().getString(R.string.reset_pwd_prompt2));
                resetPromptDialog.setContentLayout(viewContent);
                resetPromptDialog.show();
                break;
            case R.id.bt_confirm:
                submitPassword();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on key-down opens the give-up dialog instead of closing, and the event is consumed.
        // Other keys, and Back key-up, go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if(backDialog == null || !backDialog.isShowing())
                showGiveUpDialog();
        } else
            return super.onKeyDown(keyCode, event);
        return true;
    }

    /**
     * 显示退出设置密码的弹窗
     */
    private void showGiveUpDialog() {
        // A new dialog is built on each call. Confirm finishes the page, which stops the sender
        // through onDestroy, and cancel only dismisses.
        backDialog = new ConfirmDialog2(context, R.color.selector_blue_text_button, R.color.selector_gray_text_button);
        backDialog.setContentText(getResources().getString(R.string.give_up_add_device));
        backDialog.setConfirmText(getResources().getString(R.string.exit));
        backDialog.setCancelText(getResources().getString(R.string.continue_to_wait));
        backDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        backDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backDialog.dismiss();
            }
        });
        backDialog.show();
    }

    private void ensureCredentials() {
        // With no contactPassword, a generated pair replaces both passwords: element 0 becomes
        // userPassword and element 1 becomes contactPassword.
        if (TextUtils.isEmpty(contact.contactPassword)) {
            String temp[] = P2PUtils.generatePasswordPair(0);
            contact.userPassword = temp[0];
            contact.contactPassword = temp[1];
        }
        // With no visitor password from the intent, both visitor fields are replaced together from
        // a pair generated with argument 1.
        if (TextUtils.isEmpty(visitorPwd)) {
            String temp[] = P2PUtils.generatePasswordPair(1);
            this.visitorUserPwd = temp[0];
            this.visitorPwd = temp[1];
        }
    }

    /**
     * 等待超时后的处理
     */
    private void onCheckFailed() {
        pwdSetDone = true;//防止再接收到任何有用信息
        visitorPwdDone = true;

        failCount++;
        // Example: the first timeout shows the toast with retryCount 3, and the second shows the
        // network-error dialog.
        if (failCount ==2) {
            showNetworkError();//第二次超时，显示网络错误
        }else {
            ToastUtil.showMessage(context, CommonUtils.formatString(R.string.other_was_checking, retryCount));
        }
    }

    /**
     * 显示等待中的弹窗
     */
    public void showWaitDialog() {
        // Only one loading dialog exists at a time, and its timeout callback is the only caller of
        // onCheckFailed.
        if (waitDialog == null || !waitDialog.isLoading()) {
            waitDialog = new LoadingDialog(context);
            waitDialog.showLoading();
            // 40000 ms is 40 seconds, which outlasts the sender loop's last send at about 25
            // seconds.
            waitDialog.setTimeout(40000L);
            waitDialog.setTimeoutListener(new LoadingDialog.TimeoutListener() {
                @Override
                public void onTimeout() {
                    onCheckFailed();
                }
            });
        }
    }

    /**
     * 显示网络错误
     */
    private void showNetworkError() {
        // Avoids opening a second error dialog over one that is showing.
        if (networkErrorDialog == null || !networkErrorDialog.isShowing()) {
            networkErrorDialog = new ConfirmDialog(context);
            networkErrorDialog.setContentText(getResources().getString(R.string.network_error_reset_device));
            networkErrorDialog.setContentGravity(Gravity.CENTER);
            networkErrorDialog.setButtonText(getResources().getString(R.string.i_get_it));
            networkErrorDialog.setOnButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();

                }
            });
            networkErrorDialog.show();
        }
    }
}
