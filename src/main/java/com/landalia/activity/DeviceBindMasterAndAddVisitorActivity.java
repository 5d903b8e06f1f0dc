/*
 * A single screen for binding a device as its master or accepting a device shared by a guest
 * invite, ending with the device saved locally and uploaded. The Intent supplies the contact, the
 * mode flag and, for sharing, the share entity. In master mode the user names the device and
 * confirms, which goes straight to saveContact. In share mode, onCreate requests the shared device
 * details by invite code while a progress ring runs. A successful reply builds a new contact,
 * caches it and finishes the ring with result 1, which unlocks the name field and button so the
 * user can then save as in master mode.
 */
package com.landalia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldedex.R;
import com.example.libconfigprogress.ConfigProgressRing;
import com.example.libconfigprogress.ProgressListener;
import com.landalia.data.Contact;
import com.landalia.entity.ShareUrlEntity;
import com.landalia.devicesync.DeviceSyncUploader;
import com.landalia.global.AppConstants;
import com.landalia.global.ContactCache;
import com.landalia.global.MyApp;
import com.landalia.util.CommonUtils;
import com.landalia.util.ToastUtil;
import com.landalia.widget.ConfirmDialog;
import com.libhttp.entity.GetSharedDeviceInfoResult;
import com.libhttp.subscribers.SubscriberListener;
import com.p2p.core.P2PManager;
import com.p2p.core.network.ApiManager;
import com.p2p.core.analytics.EventReporter;

/**
 * 绑定admin
 */
public class DeviceBindMasterAndAddVisitorActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set to the activity itself in onCreate; used for toasts, broadcasts and the dialog,
     * including from async callbacks.
     */
    private Context			context;
    private ImageView		backButton;
    private Button			addButton;
    private EditText		nameEdit;
    private TextView		deviceIdText;
    private TextView		titleText;
    private TextView		promptText;
    ConfigProgressRing		progressRing;
    ImageView				successImage;
    /**
     * Comes from the Intent extra; in share mode it is replaced by the contact built in
     * onSharedDeviceInfoSuccess before the user can press the add button.
     */
    private Contact			contact;
    /**
     * Defaults to true when the Intent has no "isMaster" extra.
     */
    boolean					isMaster;
    ShareUrlEntity			shareEntity;
    /**
     * Lets onError reissue the shared-info request once before giving up.
     */
    boolean					canRetry	= true;
    /**
     * Kept in a field so a second invalid-link reply doesn't open a second dialog over the first.
     */
    ConfirmDialog			dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_bind_master);
        context = this;
        contact = (Contact) getIntent().getSerializableExtra("contact");
        isMaster = getIntent().getBooleanExtra("isMaster", true);
        shareEntity = (ShareUrlEntity) getIntent().getSerializableExtra("shareEntity");
        initViews();
        // In share mode the request starts at once, and the add button stays disabled until the
        // progress ring finishes with result 1.
        if (!isMaster) {
            requestSharedDeviceInfo();
            addButton.setEnabled(false);
        }
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back_btn);
        addButton = (Button) findViewById(R.id.bt_add);
        nameEdit = (EditText) findViewById(R.id.et_name);
        deviceIdText = (TextView) findViewById(R.id.tx_device_id);
        titleText = (TextView) findViewById(R.id.tx_title);
        promptText = (TextView) findViewById(R.id.tx_prompt);
        progressRing = (ConfigProgressRing) findViewById(R.id.view_progress);
        successImage = (ImageView) findViewById(R.id.iv_success);

        backButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        // A device already in ContactCache has its stored name prefilled, so confirming keeps that
        // name unless the user edits it.
        if (contact != null) {
            Contact savedContact = ContactCache.getInstance().getContact(contact.contactId);
            if (savedContact != null) {
                nameEdit.setText(savedContact.contactName);
            }

            deviceIdText.setText(getResources().getText(R.string.device_id) + ":" + contact.contactId);
        }

        if (isMaster) {
            titleText.setText(getResources().getString(R.string.connect_device));
            promptText.setText(getResources().getString(R.string.connect_success));
            progressRing.setVisibility(View.GONE);
            successImage.setVisibility(View.VISIBLE);
            addButton.setText(getResources().getString(R.string.confirm));
            promptText.setVisibility(View.VISIBLE);
            nameEdit.setHint(getResources().getString(R.string.please_input_device_name));
        } else {

            // Overwrites the "device id:" text set above with the bare id from the share entity,
            // so shareEntity must be present in share mode.
            deviceIdText.setText(shareEntity.getDeviceId());
            titleText.setText(getResources().getString(R.string.connect_share_devide));
            promptText.setText(getResources().getString(R.string.receive_share_success));
            progressRing.setVisibility(View.VISIBLE);
            successImage.setVisibility(View.GONE);
            nameEdit.setEnabled(false);
            addButton.setText(getResources().getString(R.string.i_get_it));
            promptText.setVisibility(View.GONE);
            nameEdit.setHint(getResources().getString(R.string.input_device_name));

            progressRing.setProgressListner(new ProgressListener<ConfigProgressRing>() {
                @Override
                public void onStart(ConfigProgressRing object) {
                    // Gives the ring a 30000 ms run, i.e. 30 seconds, for the server reply to
                    // arrive.
                    object.setDuratime(30000L);
                    object.setTextType(1);
                    super.onStart(object);
                }

                @Override
                public void onFinish(ConfigProgressRing object, int result) {
                    object.clearAnimation();
                    // Result 1 is what onSharedDeviceInfoSuccess passes through
                    // finishProgress(100, 1): the success image and prompt appear, the name is
                    // filled from the new contact, and input is enabled.
                    if (result == 1) {
                        object.setVisibility(View.GONE);
                        successImage.setVisibility(View.VISIBLE);
                        promptText.setVisibility(View.VISIBLE);
                        nameEdit.setText(contact.contactName);
                        addButton.setEnabled(true);
                        nameEdit.setEnabled(true);
                        nameEdit.setEnabled(true);
                    } else {
                        // Any other result closes the screen; if the ring had reached 100 first, a
                        // short other_was_checking toast is shown before closing.
                        if (object.getProgress() == 100) {
                            ToastUtil.showShort(context, R.string.other_was_checking);
                        }
                        finish();
                    }
                }
            });
        }
    }

    /**
     * 发送添加设备成功广播
     */
    public void sendAddSuccessBroadcast() {
        // Two broadcasts go out, both limited to this app's package by setPackage and both
        // carrying the saved contact.
        Intent intent = new Intent();
        intent.setAction("com.soldedex.ADD_CONTACT_SUCCESS");
        intent.setPackage(context.getPackageName());
        intent.putExtra("contact", contact);
        context.sendBroadcast(intent);

        Intent intent2 = new Intent();
        intent2.setAction("com.soldedex.refresh.contants");
        intent2.setPackage(context.getPackageName());
        intent2.putExtra("contact", contact);
        context.sendBroadcast(intent2);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.back_btn:
                finish();
                break;
            case R.id.bt_add:
                // Trimmed, so a name of only spaces counts as empty: a toast is shown and nothing
                // is saved.
                String contactName = nameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(contactName)) {
                    ToastUtil.showShort(context, R.string.input_contact_name);
                    return;
                }

                // The name is written to the contact before saving so the cache, the upload and
                // the broadcasts all carry it.
                contact.contactName = contactName;
                saveContact(contactName);
                break;

        }

    }

    @Override
    public int getPageId() {
        return 104;
    }

    /**
     * 获取分享设备信息
     */
    private void requestSharedDeviceInfo() {
        // The invite code from the share entity identifies the share; the reply is handled on the
        // listener below.
        ApiManager.getInstance().getSharedDeviceInfo(shareEntity.getInviteCode(), new SubscriberListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onNext(Object data) {
                onResult((GetSharedDeviceInfoResult) data);
            }



            public void onResult(GetSharedDeviceInfoResult data) {
                // Errors recognised by CommonUtils are shown as a long toast and close the screen
                // before the error code is examined.
                if (CommonUtils.isErrorResult(data)) {
                    ToastUtil.showLong(context, CommonUtils.getErrorMessage(data));
                    finish();
                    return;
                }
                // The error code is compared as a string; "0" is the only branch that saves the
                // device.
                switch (data.getError_code()) {
                    case "0":
                        EventReporter.onEvent(context, "share_success", "share success");
                        onSharedDeviceInfoSuccess(data);
                        break;
                    case "10905009":
                        ToastUtil.showLong(context, R.string.already_master);
                        finish();
                        break;
                    case "10902012":
                        Intent intent = new Intent();
                        intent.setAction("com.soldedex.SESSION_ID_ERROR");
                        // Sent through the application object; this branch neither toasts nor
                        // finishes the activity.
                        MyApp.app.sendBroadcast(intent);

                        break;
                    case "10905008":
                        // The dialog's button closes the screen, so this branch leaves the
                        // activity open until the user taps it.
                        showShareLinkInvalidDialog();
                        break;
                    default:
                        ToastUtil.showLong(context, CommonUtils.formatString(R.string.wechat_share_fail, data.getError_code()));
                        finish();
                        break;
                }
            }

            @Override
            public void onError(String errorCode, Throwable e) {
                // 首次失败时重试一次
                if (canRetry) {
                    // The retry reuses the same invite code; after it, canRetry is false, so a
                    // second failure shows the error code in a toast and closes the screen.
                    requestSharedDeviceInfo();
                    canRetry = false;
                } else {
                    ToastUtil.showShort(context, CommonUtils.formatString(R.string.wechat_share_fail, errorCode));
                    finish();
                }
            }
        });
    }

    /**
     * 保存联系人
     */
    private void saveContact(String contactName) {
        // A device already in the cache is updated, a new one added; either is uploaded and
        // broadcast, and the screen closes.
        Contact savedContact = ContactCache.getInstance().getContact(contact.contactId);
        // Stored in whole seconds: for example 12345678 ms gives 12345.
        contact.setModifyTime(String.valueOf(System.currentTimeMillis() / 1000));
        if (savedContact != null) {
            ContactCache.getInstance().updateContact(contact);
        } else {
            ContactCache.getInstance().addContact(contact);
        }
        DeviceSyncUploader.getInstance().pushNewDevice(contact);
        sendAddSuccessBroadcast();
        finish();
    }

    /**
     * 获取分享设备信息成功后保存设备
     */
    private void onSharedDeviceInfoSuccess(final GetSharedDeviceInfoResult data) {
        // A missing reply or an empty guest key aborts with an exception instead of saving a
        // contact without a password.
        if (data == null) {
            throw new NullPointerException("getSharedDeviceInfoSuccess " + "GetSharedDeviceInfoResult is null");
        }

        String guestKey = data.getGuestKey();
        if (TextUtils.isEmpty(guestKey)) {
            throw new NullPointerException("getSharedDeviceInfoSuccess " + "GuestKey is null");
        }
        // The account id is needed to decrypt the guest key; when it is empty only a log line is
        // written, nothing is saved and the ring is left to run out on its own timer.
        String threeNum = AppConstants.accountId;
        if (TextUtils.isEmpty(threeNum)) {
            Log.e("leleTest", "getSharedDeviceInfoSuccess " + "NpcCommon.mThreeNum is null");
        } else {
            // The decrypted key becomes the device password, kept as is in userPassword and in
            // encrypted form in contactPassword.
            String pwd = P2PManager.getInstance().decryptGuestKey(threeNum, data.getGuestKey(), 128);
            contact = new Contact();
            contact.contactId = data.getDeviceID();
            contact.userPassword = pwd;
            contact.contactPassword = P2PManager.getInstance().encryptPassword(pwd);
            // The permission arrives as text; a non-numeric value makes parseInt throw
            // NumberFormatException.
            contact.setPermission(Integer.parseInt(data.getPermission()));
            contact.activeUser = threeNum;
            contact.setModifyTime(String.valueOf(System.currentTimeMillis() / 1000));

            // A device already cached keeps its local name; a new one takes the remark name from
            // the server reply.
            Contact savedContact = ContactCache.getInstance().getContact(contact.contactId);
            if (savedContact != null) {
                contact.contactName = savedContact.contactName;
                ContactCache.getInstance().updateContact(contact);
            } else {
                contact.contactName = data.getDeviceRemarkName();
                ContactCache.getInstance().addContact(contact);
            }
            String[] contactIds = new String[] { contact.contactId };
            // Asks for the online status of just this one device.
            P2PManager.getInstance().getFriendStatus(contactIds, 1);
            // Ends the ring at 100 with result 1, which runs the success branch of the ring
            // listener set in initViews.
            progressRing.finishProgress(100, 1);
        }
    }

    /**
     * 分享过期dialog
     */
    private void showShareLinkInvalidDialog() {

        // Returns early while a dialog is still showing, so repeated replies reuse the open one.
        if (dialog != null && dialog.isShowing()) {

            return;
        }

        dialog = new ConfirmDialog(context);
        dialog.setContentText(getResources().getString(R.string.share_link_invalid));
        // Aligns the dialog's message text to the top of its content area.
        dialog.setContentGravity(Gravity.TOP);

        dialog.setButtonText(getResources().getString(R.string.i_get_it));
        dialog.setOnButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing the screen is the only action offered, since the share link can't be
                // used.
                finish();
            }
        });
        dialog.show();
    }

}
