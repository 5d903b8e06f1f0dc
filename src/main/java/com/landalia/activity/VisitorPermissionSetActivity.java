/*
 * Shows and edits one visitor's permissions on one device, and can delete that visitor. The
 * visitor and device arrive as intent extras. onCreate builds a placeholder list, registers the
 * receiver and asks the device for the visitor's permissions. Device replies come back as
 * broadcasts: a returned permission set replaces the list, which the adapter shares, and its bits
 * are pushed to the server when the stored version differs. A switch tap changes a bit in the
 * cached device state and sends it to the device, and the set reply is handled the same way. A
 * password prompt can interrupt this, and deletion goes through the server, then returns the
 * visitor to the caller.
 */
package com.landalia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.adapter.PermissionAdapter;
import com.landalia.data.Contact;
import com.landalia.data.PreferenceStore;
import com.landalia.devicesync.DeviceSyncUploader;
import com.landalia.entity.PermissionItem;
import com.landalia.global.ContactCache;
import com.landalia.global.MyApp;
import com.landalia.util.CommonUtils;
import com.landalia.util.ConnectManager;
import com.landalia.util.ToastUtil;
import com.landalia.widget.ConfirmDialog;
import com.landalia.widget.ConfirmDialog2;
import com.landalia.widget.LoadingDialog;
import com.landalia.widget.PasswordDialog;
import com.landalia.widget.SwitchView;
import com.libhttp.entity.GetGuestListResult;
import com.libhttp.entity.HttpResult;
import com.libhttp.entity.ModifyVisitorPermissionResult;
import com.libhttp.subscribers.SubscriberListener;
import com.p2p.core.P2PManager;
import com.p2p.core.entity.VisitorAuthData;
import com.p2p.core.network.ApiManager;

import java.util.ArrayList;
import java.util.List;

public class VisitorPermissionSetActivity extends BaseActivity implements View.OnClickListener {

    TextView visitorIdView;
    TextView timeView;
    ImageView backButton;
    Button deleteButton;
    private RecyclerView recyclerView;
    private PermissionAdapter permissionAdapter;
    private Context context;
    /**
     * Read from the "visitor" extra in onCreate and used by initViews and every device request, so
     * the extra must be present.
     */
    GetGuestListResult.GuestListBean guestBean;
    /**
     * Read from the "contact" extra. Its device id filters every broadcast, and its password is
     * sent with each device request.
     */
    Contact contact;
    boolean receiverRegistered = false;
    /**
     * Set only by a permission reply and cleared when the device reports no support. While false,
     * switch taps show a retry toast instead of sending.
     */
    boolean permissionLoaded = false;
    /**
     * The last permission set the device returned. The switch handler changes bits in it directly
     * before the device confirms, and the set-acknowledgement handler resends it.
     */
    VisitorAuthData currentPermission;
    ConfirmDialog messageDialog;
    ConfirmDialog2 confirmDialog;
    LoadingDialog loadingDialog;
    /**
     * The same list object is passed to the adapter and to setData. refreshPermissionItems clears
     * and refills it, so the adapter and this activity always see one list.
     */
    List<PermissionItem> permissionItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor_permission_set);
        guestBean = (GetGuestListResult.GuestListBean) getIntent().getSerializableExtra("visitor");
        contact = (Contact) getIntent().getSerializableExtra("contact");
        context = this;

        // initViews must run before the receiver is registered and the query is sent, because any
        // reply calls permissionAdapter, which initViews creates.
        initViews();
        registerReceivers();
        requestVisitorPermission();
    }

    private void requestVisitorPermission() {
        // The reply arrives as a broadcast handled by permissionReceiver, first as an
        // acknowledgement and then as the data itself.
        P2PManager.getInstance().queryVisitorPermission(contact.getDeviceId(),contact.getPassword(),guestBean.getGuestID());
    }

    private void initViews() {
        visitorIdView = (TextView) findViewById(R.id.tx_visitor_id);
        timeView = (TextView) findViewById(R.id.tx_time);
        backButton = (ImageView) findViewById(R.id.back_btn);
        deleteButton = (Button) findViewById(R.id.btn_delete);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        visitorIdView.setText(guestBean.getGuestID());
        timeView.setText(guestBean.getCreateTime());
        backButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);


        //设置布局管理器
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Until the device replies, the list holds placeholder items for indices 4 and 6 with
        // state -1.
        buildDefaultItems();
        //设置adapter
        permissionAdapter = new PermissionAdapter(context, permissionItems);
        recyclerView.setAdapter(permissionAdapter);
        permissionAdapter.setOnSwitchClickListener(new PermissionAdapter.OnSwitchClickListener() {
            @Override
            public void onSwitchClick(SwitchView v, PermissionItem permissionItem, int position) {
                // A switch in mode 0 ignores taps. This handler puts it in that mode after a request
                // is sent, so repeated taps are dropped while it stays there.
                if(v.getModeStatde() == 0)
                    return;

                if (!permissionLoaded) {
                    ToastUtil.show(context, R.string.update_device_retry);
                    return;
                }
                // currentPermission is set in the same step as permissionLoaded, so it is non-null
                // once a reply has been parsed.
                if (currentPermission != null) {
                    VisitorAuthData.GuestAuth guestAuth = currentPermission.getGuestAuth(guestBean.getGuestID());
                    // The tapped bit flips: state 0 sends 1 and state 1 sends 0. For example, a
                    // visitor with index 4 off sends index 4 set to 1.
                    if (permissionItem.getSwitchState() == 0)
                        guestAuth.setPermissionValue(permissionItem.getPeimissionIndex(), 1);
                    else if (permissionItem.getSwitchState() == 1)
                        guestAuth.setPermissionValue(permissionItem.getPeimissionIndex(), 0);

                    // The outcome returns as ACK_RET_SET_VISITOR_AUTHORITY and
                    // RET_SET_VISITOR_AUTHORITY broadcasts.
                    P2PManager.getInstance().setVisitorPermission(contact.getDeviceId(), contact.getPassword(), guestAuth);
                    v.setModeStatde(0);
                }
            }

        });

    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.soldedex.ACK_RET_SET_VISITOR_AUTHORITY");
        intentFilter.addAction("com.soldedex.ACK_RET_GET_VISITOR_AUTHORITY");
        intentFilter.addAction("com.soldedex.RET_GET_VISITOR_AUTHORITY");
        intentFilter.addAction("com.soldedex.RET_SET_VISITOR_AUTHORITY");
        intentFilter.addAction("com.soldedex.RET_DEVICE_NOT_SUPPORT");
        intentFilter.addAction("com.soldedex.ACK_RET_CHECK_PASSWORD");
        registerReceiver(permissionReceiver, intentFilter);
        // The flag lets onDestroy unregister only a receiver that was actually registered.
        receiverRegistered = true;
    }

    @Override
    public int getPageId() {
        return 108;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            unregisterReceiver(permissionReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                this.finish();
                break;
            case R.id.btn_delete:
                showDeleteDialog(guestBean);
                break;
        }
    }

    /**
     * Every branch acts only when the broadcast's deviceId matches this contact, so replies for
     * other devices are ignored.
     */
    BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.soldedex.ACK_RET_GET_VISITOR_AUTHORITY")) {
                String did = intent.getStringExtra("deviceId");
                int result = intent.getIntExtra("result", -1);
                if (did.equals(contact.getDeviceId())) {
                    // For result 9998 the query is sent again. For 9999 the user is asked for the
                    // device password, and authCallback handles the answer.
                    if (result == 9998) {
                        P2PManager.getInstance().queryVisitorPermission(contact.getDeviceId(),contact.getPassword(),guestBean.getGuestID());
                    } else if (result == 9999) {
                        ConnectManager.getInstance().showPasswordDialog(context, contact, authCallback);
                    }
                }
            } else if (intent.getAction().equals("com.soldedex.RET_GET_VISITOR_AUTHORITY")) {
                String did = intent.getStringExtra("deviceId");
                byte[] data = intent.getByteArrayExtra("data");
                if (did.equals(contact.getDeviceId())) {
                    // A fresh set replaces the whole list and re-enables switch handling.
                    permissionLoaded = true;
                    currentPermission = new VisitorAuthData(did, data);
                    refreshPermissionItems(currentPermission);
                    permissionAdapter.setData(permissionItems);

                    // The version saved by the last successful server sync for this guest and
                    // device. If it differs from the device's version, the device's bits are
                    // pushed to the server, which also covers a first visit with nothing stored.
                    long authVersion = PreferenceStore.getInstance().getVisitorPermission(context, guestBean.getGuestID(), contact.getDeviceId());
                    //判断权限是否改变过
                    VisitorAuthData.GuestAuth guestAuth = currentPermission.getGuestAuth(guestBean.getGuestID());

                    if (authVersion != currentPermission.getVersion())
                        modifyPermission(guestAuth.getPermissionBits());
                }
            } else if (intent.getAction().equals("com.soldedex.ACK_RET_SET_VISITOR_AUTHORITY")) {
                String did = intent.getStringExtra("deviceId");
                int result = intent.getIntExtra("result", -1);
                if (did.equals(contact.getDeviceId())) {
                    // For result 9998 the cached guest permissions are sent again unchanged. The
                    // bit flipped by the tap is already in them.
                    if (result == 9998) {
                        VisitorAuthData.GuestAuth guestAuth = currentPermission.getGuestAuth(guestBean.getGuestID());
                        P2PManager.getInstance().setVisitorPermission(contact.getDeviceId(), contact.getPassword(), guestAuth);
                    }
                }
            } else if (intent.getAction().equals("com.soldedex.RET_SET_VISITOR_AUTHORITY")) {
                String did = intent.getStringExtra("deviceId");
                byte[] data = intent.getByteArrayExtra("data");
                if (did.equals(contact.getDeviceId())) {
                    VisitorAuthData authData = new VisitorAuthData(did, data);
                    // Result codes 0 and 4 both adopt the device's returned state and sync it to
                    // the server. Code 4 also shows the alarm_push_limit message. Any other code
                    // shows a failure toast and asks the device again, so the list is redrawn
                    // from what it holds.
                    if (authData.getResultCode() == 0) {
                        currentPermission = authData;
                        refreshPermissionItems(currentPermission);
                        permissionAdapter.setData(permissionItems);

                        VisitorAuthData.GuestAuth guestAuth = currentPermission.getGuestAuth(guestBean.getGuestID());
                        modifyPermission(guestAuth.getPermissionBits());

                    } else if (authData.getResultCode() == 4) {
                        currentPermission = authData;
                        refreshPermissionItems(currentPermission);
                        permissionAdapter.setData(permissionItems);

                        VisitorAuthData.GuestAuth guestAuth = currentPermission.getGuestAuth(guestBean.getGuestID());
                        modifyPermission(guestAuth.getPermissionBits());
                        ToastUtil.show(context, R.string.alarm_push_limit);
                    } else {
                        ToastUtil.show(context, R.string.set_wifi_pwd_fail);
                        // Asking again replaces the in-memory bit changed by the tap with what the
                        // device really holds.
                        requestVisitorPermission();
                    }
                }
            } else if (intent.getAction().equals("com.soldedex.RET_DEVICE_NOT_SUPPORT")) {
                String did = intent.getStringExtra("deviceId");
                if (did.equals(contact.getDeviceId())) {
                    // Every switch is shown off, and taps are blocked until a new permission reply
                    // arrives.
                    permissionLoaded = false;
                    for (int i = 0; i < permissionItems.size(); i++) {
                        permissionItems.get(i).setSwitchState(0);
                    }
                    permissionAdapter.notifyDataChanged();
                    // While a password check is in progress, the not-supported dialog is held
                    // back.
                    if (!ConnectManager.getInstance().isAuthenticating())
                        showNotSupportDialog();
                }
            } else if (intent.getAction().equals("com.soldedex.ACK_RET_CHECK_PASSWORD")) {
                String did = intent.getStringExtra("deviceId");
                int result = intent.getIntExtra("result", -1);
                if (did.equals(contact.getDeviceId())) {
                    // The typed password is right: it is kept for the device and the page closes.
                    // A wrong one is asked for again.
                    if (result == 9997) {
                        // The modify time is in whole seconds. For example, 12345678 ms becomes
                        // "12345".
                        contact.setModifyTime(String.valueOf(System.currentTimeMillis() / 1000));
                        ContactCache.getInstance().updateContact(contact);
                        DeviceSyncUploader.getInstance().pushNewDevice(contact);
                        VisitorPermissionSetActivity.this.finish();
                    } else if (result == 9999) {
                        ConnectManager.getInstance().showPasswordDialog(context, contact, authCallback);
                    }
                }
            }
        }
    };

    /**
     * Confirming has the device check the typed password, as the live view does; blank or overlong
     * input is refused. Cancelling closes this page.
     */
    ConnectManager.AuthCallback authCallback = new ConnectManager.AuthCallback() {
        @Override
        public void onShow() {
        }

        @Override
        public void onConfirm(PasswordDialog dialog, String name, String result) {
            // The blank check trims the input, but the length limit counts the untrimmed input. So
            // 30 characters with surrounding spaces pass, and 31 do not.
            if (TextUtils.isEmpty(result.trim())) {
                ToastUtil.show(context, R.string.input_device_pwd);
            } else if (result.length() > 30) {
                ToastUtil.show(context, R.string.device_password_invalid);
            } else {
                dialog.dismiss();
                // The plain password and its encrypted form are both kept on the contact. The
                // check result returns as ACK_RET_CHECK_PASSWORD.
                contact.userPassword = result;
                contact.contactPassword = P2PManager.getInstance().encryptPassword(result);
                P2PManager.getInstance().verifyPassword(contact.getDeviceId(), contact.getPassword());
            }
        }

        @Override
        public void onCancel() {
            VisitorPermissionSetActivity.this.finish();
        }
    };

    private void showNotSupportDialog() {
        // A dialog that is already showing is left as is, so repeated not-supported replies do not
        // stack dialogs.
        if (null == messageDialog || !messageDialog.isShowing()) {
            messageDialog = new ConfirmDialog(context);
            messageDialog.setContentText(getResources().getString(R.string.not_support_authority_update));
            messageDialog.setContentGravity(Gravity.CENTER);
            messageDialog.setButtonText(getResources().getString(R.string.i_get_it));
            messageDialog.setOnButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            messageDialog.show();
        }
    }

    /**
     * Confirming dismisses the dialog before the server request starts. Cancelling only dismisses
     * it.
     */
    private void showDeleteDialog(final GetGuestListResult.GuestListBean guestListBean) {
        confirmDialog = new ConfirmDialog2(this, R.color.selector_blue_text_button, R.color.selector_gray_text_button);
        confirmDialog.setMessage(getResources().getString(R.string.delete_visitor_prompt));
        confirmDialog.setConfirmText(getResources().getString(R.string.delete));
        confirmDialog.setCancelText(getResources().getString(R.string.cancel));
        confirmDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                deleteVisitor(guestListBean);
            }
        });
        confirmDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    @Override
    public void showLoadingDialog() {
        // A dialog that is still open is reused. Otherwise a new one is made with a 30 000 ms
        // timeout that shows a toast.
        if (null == loadingDialog || !loadingDialog.isShowing()) {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.show();
            loadingDialog.setTimeout(30 * 1000);
            loadingDialog.setTimeoutListener(new LoadingDialog.TimeoutListener() {
                @Override
                public void onTimeout() {
                    ToastUtil.show(context, R.string.other_was_checking);
                }
            });
        }
    }

    /**
     * Maps permission index 6, 4 and 5 to display names. Any other index gives an empty name.
     */
    public String getPermissionName(int permission) {
        String str = "";
        switch (permission) {
            case 6:
                str = CommonUtils.getString(R.string.playback_tf_video);
                break;
            case 4:
                str = CommonUtils.getString(R.string.alarm_switch);
                break;
            case 5:
                str = CommonUtils.getString(R.string.unlock);
                break;
        }
        return str;
    }

    /**
     * Only indices 4 to 6 that the device reports as enabled become items, each carrying the
     * visitor's current value. For example, if 4 and 6 are enabled, the list has two items and
     * unlock is absent.
     */
    private void refreshPermissionItems(VisitorAuthData currentPermission) {
        permissionItems.clear();
        VisitorAuthData.GuestAuth guestAuth = currentPermission.getGuestAuth(guestBean.getGuestID());
        for (int i = 4; i <= 6; i++) {
            int value = guestAuth.getPermissionValue(i);
            String name = getPermissionName(i);
            PermissionItem item = new PermissionItem(i, value, name);
            if (currentPermission.isPermissionEnabled(i))
                permissionItems.add(item);
        }
    }

    private void buildDefaultItems() {
        String name = "";
        for (int i = 4; i <= 6; i++) {
            // the unlock permission is not listed by default
            if (i == 5) continue;
            name = getPermissionName(i);
            PermissionItem item = new PermissionItem(i, -1, name);
            permissionItems.add(item);
        }
    }

    /**
     * The bits are sent to the server as a decimal string, so 5 is sent as "5". Errors are
     * ignored, and nothing is shown during the request.
     */
    private void modifyPermission(long permissionBits) {
        String value = String.valueOf(permissionBits);
        ApiManager.getInstance().modifyVisitorPermission(contact.getDeviceId(), guestBean.getGuestID(),
                value, new SubscriberListener<ModifyVisitorPermissionResult>() {
                    @Override
                    public void onError(String error_code, Throwable throwable) {
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onNext(ModifyVisitorPermissionResult modifyVisitorPermissionResult) {
                        handleModifyResult(modifyVisitorPermissionResult);
                    }

                    public void handleModifyResult(ModifyVisitorPermissionResult result) {
                        if (CommonUtils.isErrorResult(result)) {
                            ToastUtil.showText(context, CommonUtils.getErrorMessage(result));
                        } else {
                            switch (result.getError_code()) {
                                case "0":
                                    long version = 0;
                                    try {
                                        // The permission field returned by the server is stored as
                                        // the version that the next device reply is compared with.
                                        // If it does not parse, nothing is stored.
                                        version = Long.parseLong(result.getPermission());
                                        PreferenceStore.getInstance().setVisitorPermission(context, guestBean.getGuestID(), contact.getDeviceId(), version);
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "10902012":
                                    // A session error is broadcast app-wide so that other
                                    // components can react to it.
                                    Intent sessionError = new Intent();
                                    sessionError.setAction("com.soldedex.SESSION_ID_ERROR");
                                    MyApp.app.sendBroadcast(sessionError);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * The request goes to the server with the contact's id. The loading dialog appears on start
     * and is dismissed on both error and reply.
     */
    public void deleteVisitor(GetGuestListResult.GuestListBean guestBean) {
        final GetGuestListResult.GuestListBean guestListBean = guestBean;
        ApiManager.getInstance().deleteGuest(contact.contactId, guestListBean.getGuestID(),
                new SubscriberListener<HttpResult>() {
                    @Override
                    public void onError(String error_code, Throwable throwable) {
                        if (null != loadingDialog && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        ToastUtil.showText(context, CommonUtils.formatString(R.string.operator_error, error_code));
                    }

                    @Override
                    public void onStart() {
                        showLoadingDialog();
                    }

                    @Override
                    public void onNext(HttpResult httpResult) {
                        handleDeleteResult(httpResult);
                    }

                    public void handleDeleteResult(HttpResult result) {
                        if (null != loadingDialog && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        if (CommonUtils.isErrorResult(result)) {
                            ToastUtil.showText(context, CommonUtils.getErrorMessage(result));
                        } else {
                            switch (result.getError_code()) {
                                case "0":
                                    Intent intent = new Intent();
                                    intent.putExtra("visitor", guestListBean);
                                    // Result code 100 hands the deleted visitor back to the
                                    // calling page. The guest is then dropped from the P2P layer
                                    // before this page closes.
                                    setResult(100, intent);
                                    P2PManager.getInstance().removeGuest(guestListBean.getGuestID());
                                    finish();
                                    break;
                                case "10902012":
                                    Intent sessionError = new Intent();
                                    sessionError.setAction("com.soldedex.SESSION_ID_ERROR");
                                    MyApp.app.sendBroadcast(sessionError);
                                    break;
                                default:
                                    // Any other code is shown with the operator_error text and the
                                    // page stays open.
                                    ToastUtil.showText(context, CommonUtils.formatString(R.string.operator_error, result.getError_code()));
                                    break;
                            }
                        }
                    }
                });
    }

}
