/*
 * Lists AP-mode devices found by ContactCache and walks the user through handing a chosen device
 * the Wi-Fi credentials received in the launching intent. Searches start on create, from the
 * refresh icon, on pull-down and every 10 seconds from a Timer; each AP_SEARCH_END broadcast
 * refreshes the adapter and switches between the list and the empty view. Tapping a device while
 * the phone is on a valid Wi-Fi opens a 40-second loading dialog and sends a bind request; on code
 * "0" the phone joins the device's hotspot and the config is sent through P2PSocketClient.
 * resultHandler, the dialog timeout and the receiver then open WaitApConnectWifiActivity or
 * UnableConnectWifiActivity, or close the screen.
 */
package com.landalia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.adapter.ApListAdapter;
import com.landalia.entity.ApDeviceNetwork;
import com.landalia.global.AppConstants;
import com.landalia.global.ContactCache;
import com.landalia.global.MyApp;
import com.landalia.util.CommonUtils;
import com.landalia.util.NetworkUtil;
import com.landalia.util.ToastUtil;
import com.landalia.util.WifiUtils;
import com.landalia.widget.ConfirmDialog;
import com.landalia.widget.LoadingDialog;
import com.landalia.widget.LargePromptDialog;
import com.libhttp.entity.LockDeviceBindMasterResult;
import com.libhttp.subscribers.SubscriberListener;
import com.p2p.core.P2PManager;
import com.p2p.core.network.ApiManager;
import com.p2p.core.utils.P2PSocketClient;
import com.p2p.core.utils.P2PUtils;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 添加AP设备列表界面
 *
 */

public class ApModeListActivity extends BaseActivity implements OnClickListener {
    private Context context;
    private ImageView backButton, refreshButton;
    private RecyclerView apListView;
    private ApListAdapter apAdapter;

    /**
     * Set only by registerSearchReceiver, so onDestroy unregisters the receiver only once it has
     * been registered.
     */
    boolean receiverRegistered = false;

    PtrFrameLayout ptrFrame;
    private PtrClassicDefaultHeader ptrHeader;
    /**
     * Holds the animation last started by playRefreshAnimation so a search that ends with devices
     * can stop the spinning refresh icon.
     */
    Animation refreshAnimation;
    TextView noDeviceText;

    /**
     * Both are set by the item listener; apName is the hotspot SSID the phone must be on before
     * sending, and deviceId filters replies in resultHandler.
     */
    public String apName;
    public String deviceId;

    /**
     * Read from intent extras in onCreate; ssidType is -1 when the extra is absent. They go into
     * the config packet and are used to move the phone back to this network afterwards.
     */
    String ssid;
    String ssidPassword;
    int ssidType;
    String devicePwd;

    /**
     * Filled by resolveApKeys after a bind reply with code "0"; apUid is copied into every
     * ApDeviceNetwork passed on, so it stays null if the dialog times out before that reply.
     */
    String apUid;
    String apKey;

    /**
     * Created anew on each item tap; while it is showing, the receiver and resultHandler treat a
     * configuration as in progress.
     */
    LoadingDialog loadingDialog;
    ConfirmDialog boundDialog, wifiDialog;


    /**
     * 监听搜索结果广播
     */
    BroadcastReceiver searchReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The spinner is stopped only when devices were found; with none it simply runs out on
            // its own.
            if (intent.getAction().equals("com.soldedex.AP_SEARCH_END")) {
                int deviceSize = ContactCache.getInstance().getApDeviceCount();
                if (deviceSize > 0) {
                    if (refreshAnimation != null) {
                        refreshAnimation.cancel();
                        refreshButton.clearAnimation();
                    }
                }
                // The adapter and visibility are refreshed on every search end, and
                // refreshComplete closes the pull-down header started by pullHandler.
                apAdapter.refreshData();
                updateListVisibility(deviceSize);
                ptrFrame.refreshComplete();
            } else if (intent.getAction().equals("com.soldedex.ADD_CONTACT_SUCCESS")) {
                finish();
            } else if (intent.getAction().equals("com.soldedex.EXIT_ADD_DEVICE")) {
                finish();
            } else if (intent.getAction().equals("com.soldedex.RADAR_SET_WIFI_FAILED")) {
                finish();
            } else if (intent.getAction().equals("com.soldedex.NET_WORK_TYPE_CHANGE")) {
                // A switch to Wi-Fi while the loading dialog is up is the cue that the phone may
                // have joined the hotspot requested by connectToAp; sendApConfig itself checks
                // that the SSID is apName.
                if (AppConstants.networkType == AppConstants.NetworkType.NETWORK_WIFI) {
                    if (loadingDialog != null && loadingDialog.isShowingDialog()) {
                        sendApConfig();
                    }
                }
            } else if (intent.getAction().equals("com.soldedex.RADAR_SET_WIFI_SUCCESS")) {
                finish();
            }


        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_mode_list);
        context = this;

        // Extras are read before initView, which can start the flow that later uses them.
        ssid = getIntent().getStringExtra("ssidName");
        ssidPassword = getIntent().getStringExtra("ssidPwd");
        ssidType = getIntent().getIntExtra("ssidType", -1);

        devicePwd = getIntent().getStringExtra("devicePwd");

        initView();
        registerSearchReceiver();
        // First timer search after 2 s, then every 10 s; it runs on the Timer's thread and results
        // come back through the AP_SEARCH_END broadcast.
        scanTimer.schedule(refreshTask, 2000, 10000);
    }


    private void registerSearchReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.soldedex.AP_SEARCH_END");
        filter.addAction("com.soldedex.ADD_CONTACT_SUCCESS");
        filter.addAction("com.soldedex.EXIT_ADD_DEVICE");
        filter.addAction("com.soldedex.RADAR_SET_WIFI_FAILED");
        filter.addAction("com.soldedex.NET_WORK_TYPE_CHANGE");
        filter.addAction("com.soldedex.RADAR_SET_WIFI_SUCCESS");
        registerReceiver(searchReceiver, filter);
        receiverRegistered = true;
    }


    public void initView() {
        backButton = (ImageView) findViewById(R.id.back_btn);
        apListView = (RecyclerView) findViewById(R.id.list_ap);
        refreshButton = (ImageView) findViewById(R.id.iv_refresh);
        noDeviceText = (TextView) findViewById(R.id.tv_no_device);

        // Sets the underline flag on the text's Paint.
        noDeviceText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线

        backButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        noDeviceText.setOnClickListener(this);

        ptrFrame = (PtrFrameLayout) findViewById(R.id.mPtrFrame);
        ptrHeader = new PtrClassicDefaultHeader(context);

        // Pull-down fires on release, needs 1.2 header heights of travel, and keeps the header
        // shown at least 1 s while refreshing.
        ptrFrame.setLoadingMinTime(1000);
        ptrFrame.setDurationToCloseHeader(1500);
        ptrFrame.setResistance(1.7f);
        ptrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrame.setDurationToClose(200);
        ptrFrame.setPullToRefresh(false);
        ptrFrame.setKeepHeaderWhenRefresh(true);
        ptrFrame.setHeaderView(ptrHeader);
        ptrFrame.addPtrUIHandler(ptrHeader);
        ptrFrame.setPtrHandler(pullHandler);

        apAdapter = new ApListAdapter(context);
        apAdapter.setItemListener(apItemListener);

        apListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        apListView.setAdapter(apAdapter);
        // The cache may already hold devices from an earlier search, so the first state comes from
        // it and the spinner starts only when it is empty.
        int deviceSize = ContactCache.getInstance().getApDeviceCount();
        updateListVisibility(deviceSize);
        if (deviceSize <= 0) {
            playRefreshAnimation();
        }
        ContactCache.getInstance().searchApDevices();
    }


    @Override
    public int getPageId() {
        return 91;
    }

    /**
     * Refresh restarts the search and the spinner; the no-device text opens a help dialog built
     * from dialog_ap_device_not_in_list.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        } else if (v.getId() == R.id.iv_refresh) {
            ContactCache.getInstance().searchApDevices();
            playRefreshAnimation();
        } else if (v.getId() == R.id.tv_no_device) {
            LargePromptDialog dialog = new LargePromptDialog(context);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_ap_device_not_in_list, null);
            dialog.setTitleText(context.getResources().getString(R.string.no_ap_device));
            dialog.addContent(view);
            dialog.show();
        }
    }

    /**
     * 刷新列表数据处理
     */
    PtrHandler pullHandler = new PtrHandler() {

        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
            return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
        }

        @Override
        public void onRefreshBegin(PtrFrameLayout frame) {
            ContactCache.getInstance().searchApDevices();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Both the Timer and its task are cancelled so no searches start after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            unregisterReceiver(searchReceiver);
            receiverRegistered = false;
        }
        if (scanTimer != null) {
            scanTimer.cancel();
        }
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * With no devices the list area is hidden, the refresh icon and hint are shown and
     * pull-to-refresh is detached; for example 0 gives the empty state and 3 restores the list and
     * pullHandler.
     */
    private void updateListVisibility(int deviceSize) {
        if (deviceSize <= 0) {
            ptrFrame.setVisibility(View.GONE);
            apListView.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
            noDeviceText.setVisibility(View.VISIBLE);

            ptrFrame.setPtrHandler(null);
        } else {
            ptrFrame.setVisibility(View.VISIBLE);
            apListView.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
            noDeviceText.setVisibility(View.GONE);
            ptrFrame.setPtrHandler(pullHandler);
        }
    }

    /**
     * Loads progress_refresh with a linear rate, 800 ms per run and one repeat, so about 1.6 s in
     * all; the icon is unclickable until onAnimationEnd re-enables it.
     */
    public void playRefreshAnimation() {
        refreshAnimation = AnimationUtils.loadAnimation(context,
                R.anim.progress_refresh);
        LinearInterpolator lin = new LinearInterpolator();
        refreshAnimation.setInterpolator(lin);
        refreshAnimation.setDuration(800);
        refreshAnimation.setRepeatCount(1);
        refreshAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                refreshButton.setClickable(true);
            }
        });
        refreshButton.startAnimation(refreshAnimation);
        refreshButton.setClickable(false);
    }


    /**
     * AP列表点击连接监听器
     */
    private ApListAdapter.OnItemListener apItemListener = new ApListAdapter.OnItemListener() {

        // Stores the tapped hotspot name and device id for connectToAp, sendApConfig and the
        // result screens; the bind request is sent only while the phone is on a Wi-Fi whose SSID
        // WifiUtils accepts, otherwise a prompt is shown.
        @Override
        public void onItemClick(String apWifiName, String apDeviceId) {
            apName = apWifiName;
            deviceId = apDeviceId;

            String wifiName = NetworkUtil.getInstance().getConnectedSsid();

            if (NetworkUtil.isWifiConnected(context)
                    && !WifiUtils.isInvalidWifiName(wifiName)) {
                showConnectingDialog();
                bindDevice(apDeviceId);
            } else {
                showConnectWifiDialog();
            }
        }
    };


    /**
     * When already on the hotspot the config goes out at once; otherwise a join with empty
     * password and type 2 is started and sending waits for the NET_WORK_TYPE_CHANGE broadcast. A
     * thrown join closes the dialog and opens the unable-to-connect screen.
     */
    private void connectToAp() {
        if (NetworkUtil.getInstance().isConnectedTo(apName)) {
            sendApConfig();
        } else {
            try {
                NetworkUtil.getInstance().connectWifi(apName, "", 2);
            } catch (Exception e1) {
                e1.printStackTrace();
                loadingDialog.dismissDialog();
                gotoUnableConnect();
            }
        }
    }

    /**
     * Reset at each send and set when resultHandler sees result 0; the loading dialog's timeout
     * reads it to choose the next screen.
     */
    boolean connectSucceeded = false;

    /**
     * 发送数据给AP设备
     */
    public void sendApConfig() {
        connectSucceeded =false;
        if (NetworkUtil.getInstance().isConnectedTo(apName)) {
            byte[] sendData = P2PUtils.buildApConfig(deviceId, ssid, ssidPassword, ssidType,
                    devicePwd);
            try {
                P2PSocketClient.getInstance(context).startListen(8899);
                P2PSocketClient.getInstance(context).setHandler(resultHandler);
                P2PSocketClient.getInstance(context).send(sendData, 8899, P2PUtils.getLocalIp(context),
                        deviceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The 40 s timeout reads the current SSID before closing the socket. If result 0 was seen, the
     * phone is pointed back at the target Wi-Fi and the wait screen opens; if not, being off the
     * hotspot leads to the unable-to-connect screen and being on it shows other_was_checking.
     */
    public void showConnectingDialog() {
        loadingDialog = new LoadingDialog(context);
        loadingDialog.showDialog();
        loadingDialog.setTimeout(40 * 1000);
        loadingDialog.setTimeoutListener(new LoadingDialog.TimeoutListener() {
            @Override
            public void onTimeout() {
               String wifiStr= NetworkUtil.getInstance().getConnectedSsid();
                P2PSocketClient.getInstance(context).stopListen();
                P2PSocketClient.getInstance(context).closeSocket();
                if (connectSucceeded){
                    try {
                        NetworkUtil.getInstance().connectWifi(ssid, ssidPassword, ssidType);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    Intent intent = new Intent(context, WaitApConnectWifiActivity.class);
                    ApDeviceNetwork apDeviceNetwork = new ApDeviceNetwork(
                            deviceId, apName, ssid, ssidPassword,
                            ssidType, devicePwd, apUid);
                    intent.putExtra("apDeviceNetwork", apDeviceNetwork);
                    intent.putExtra("connectType", 1);
                    startActivity(intent);
                    finish();
                }else{
                    if (wifiStr == null || "".equals(wifiStr) || !wifiStr.equals(apName)) {
                        gotoUnableConnect();
                    } else {
                        ToastUtil.showToast(MyApp.app, R.string.other_was_checking);
                    }
                }

            }
        });
    }


    /**
     * Each message carries "result" and "deviceId"; replies for other devices are ignored. Result
     * 0 only sets the flag, so the dialog keeps running until result 100 or the timeout; 255 and
     * 100 act only while the dialog shows, so late replies after a timeout do nothing.
     */
    public Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int result = data.getInt("result");
            String contactId = data.getString("deviceId");

            if (contactId.equals(deviceId)) {
                if (result == 0) {
                    connectSucceeded= true;
                } else if (result == 255) {
                    if (loadingDialog != null && loadingDialog.isShowingDialog()) {
                    loadingDialog.dismissDialog();
                        ToastUtil.showToast(context, getResources().getString(R.string.device_not_support));
                        try {
                            NetworkUtil.getInstance().connectWifi(ssid, ssidPassword, ssidType);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        finish();
                    }

                }else if (result == 100){
                    if (loadingDialog != null && loadingDialog.isShowingDialog()) {
                        loadingDialog.dismissDialog();
                        P2PSocketClient.getInstance(context).stopListen();
                        P2PSocketClient.getInstance(context).closeSocket();
                        try {
                            NetworkUtil.getInstance().connectWifi(ssid, ssidPassword, ssidType);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        Intent intent = new Intent(context, WaitApConnectWifiActivity.class);
                        ApDeviceNetwork apDeviceNetwork = new ApDeviceNetwork(
                                contactId, apName, ssid, ssidPassword,
                                ssidType, devicePwd, apUid);
                        intent.putExtra("apDeviceNetwork", apDeviceNetwork);
                        intent.putExtra("connectType", 1);
                        startActivity(intent);
                        finish();
                    }
                }

            }

        };
    };

    /**
     * This screen is not finished here, so the list stays below the new one.
     */
    private void gotoUnableConnect() {
        Intent intent = new Intent(context, UnableConnectWifiActivity.class);
        ApDeviceNetwork apDeviceNetwork = new ApDeviceNetwork(
                deviceId, apName, ssid, ssidPassword,
                ssidType, devicePwd, apUid);
        intent.putExtra("apDeviceNetwork", apDeviceNetwork);
        intent.putExtra("connectType", 1);
        startActivity(intent);
    }

    /**
     * Listening stops whenever the screen leaves the foreground; sendApConfig starts it again on
     * its next call.
     */
    @Override
    protected void onPause() {
        super.onPause();
        P2PSocketClient.getInstance(context).stopListen();
        P2PSocketClient.getInstance(context).closeSocket();
    }


    /**
     * Only triggers a cache search; list updates arrive through the receiver on the main thread.
     */
    TimerTask refreshTask = new TimerTask() {
        @Override
        public void run() {
            ContactCache.getInstance().searchApDevices();
        }
    };

    Timer scanTimer = new Timer();

    /**
     * Code "0" resolves the AP keys and then joins the hotspot; apUid must be set before any
     * ApDeviceNetwork is built. Any other code or a failed request closes the loading dialog, so
     * its timeout does not run: "10905001" then shows the already-bound prompt, "10902012"
     * broadcasts SESSION_ID_ERROR, and the others show a toast.
     */
    private void bindDevice(String apContactId) {
        ApiManager.getInstance().lockDeviceBindMaster(apContactId, new SubscriberListener<LockDeviceBindMasterResult>() {

            @Override
            public void onNext(LockDeviceBindMasterResult result) {
                handleResult(result);
            }

            @Override
            public void onStart() {

            }

            // Dismissing the dialog here also keeps its timeout from running.
            @Override
            public void onError(String errorCode, Throwable throwable) {
                loadingDialog.dismissDialog();
                ToastUtil.showErrorToast(context, CommonUtils.formatString(R.string.configuration_fail, errorCode));
            }

            public void handleResult(LockDeviceBindMasterResult result) {
                // Error results are caught before the code switch, so the switch only sees
                // non-error replies.
                if (CommonUtils.isErrorResult(result)) {
                    loadingDialog.dismissDialog();
                    ToastUtil.showErrorToast(context, CommonUtils.getErrorMessage(result));
                } else {
                    switch (result.getError_code()) {
                        case "0":
                            String guestKey = result.getGuestKey();
                            resolveApKeys(guestKey);
                            connectToAp();
                            break;
                        case "10905001":
                            if (loadingDialog!=null&&loadingDialog.isShowingDialog()){
                                loadingDialog.dismissDialog();
                            }
                            showBoundDialog();
                            break;
                        case "10902012":
                            loadingDialog.dismissDialog();
                            Intent intentTokenError = new Intent();
                            intentTokenError.setAction("com.soldedex.SESSION_ID_ERROR");
                            MyApp.app.sendBroadcast(intentTokenError);
                            break;
                        case "10905004":
                            loadingDialog.dismissDialog();
                            ToastUtil.showToast(context, R.string.device_lock);
                            break;
                        default:
                            loadingDialog.dismissDialog();
                            ToastUtil.showToast(context, CommonUtils.formatString(
                                    R.string.operator_error, result.getError_code()));
                            break;
                    }
                }
            }
        });

    }

    /**
     * With no guest key, or when queryKey with the account id and 128 gives empty or "0", a fresh
     * pair comes from generateApKeys(1), index 0 being the uid and 1 the key; otherwise the
     * queried value is the uid and getApKey derives the key from it.
     */
    private void resolveApKeys(String guestKey) {
        if (TextUtils.isEmpty(guestKey)) {
            String[] keys = P2PUtils.generateApKeys(1);
            apUid = keys[0];
            apKey = keys[1];
        }else {
            String key = P2PManager.getInstance().queryKey(
                    AppConstants.accountId, guestKey, 128);
            if (TextUtils.isEmpty(key)||key.equals("0")) {
                String[] keys = P2PUtils.generateApKeys(1);
                apUid = keys[0];
                apKey = keys[1];
            }else {
                apUid = key;
                apKey = P2PManager.getInstance().getApKey(apUid);
            }
        }
    }


    /**
     * 显示设备已被绑定弹窗
     */
    private void showBoundDialog() {
        // A new dialog is built only when none is showing, so repeated bind replies do not stack
        // prompts.
        if (boundDialog == null || !boundDialog.isShowing()) {
            boundDialog = new ConfirmDialog(context);
            boundDialog.setContentText(getResources().getString(R.string.has_bound));
            boundDialog.setContentGravity(Gravity.TOP);
            boundDialog.setButtonText(getResources().getString(R.string.i_get_it)); // 我知道了
            boundDialog.setOnButtonClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });

            boundDialog.show();
        }
    }

    /**
     * 显示连接WiFi弹窗
     */
    private void showConnectWifiDialog() {
        // Same reuse check as showBoundDialog, so repeated taps while off Wi-Fi show one prompt.
        if (wifiDialog == null || !wifiDialog.isShowing()) {
            wifiDialog = new ConfirmDialog(context);
            wifiDialog.setContentText(getResources().getString(R.string.please_connect_wifi));
            wifiDialog.setContentGravity(Gravity.TOP);
            wifiDialog.setButtonText(getResources().getString(R.string.i_get_it)); // 我知道了
            wifiDialog.show();
        }
    }
}
