/*
 * Collects the Wi-Fi network and password a device should join, then hands them on according to
 * connectType from the launching intent: 0 passes the phone's current network to
 * DeviceReadyActivity, 1 passes the chosen network to ApModeListActivity, and 2 binds the device
 * through ApiManager, joins the device's own access point and sends the settings over a UDP
 * socket. updateWifiInfo fills the name, stored password, band and security fields from the
 * current connection and the scan list, and next checks them before any hand-off. networkReceiver
 * stays registered for the activity's whole life and resumes mode 2 after the phone changes
 * network; apStartReceiver is registered only between onResume and onPause and handles replies to
 * the single-mode start request. Replies to the settings packet arrive in apResultHandler. When no
 * reply settles the flow, the 20 s LoadingDialog timeouts move on to UnableConnectWifiActivity or
 * WaitApConnectWifiActivity.
 */
package com.landalia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.MonitorActivity;
import com.landalia.adapter.WifiListAdapter;
import com.landalia.data.ContactInfo;
import com.landalia.data.ContactDao;
import com.landalia.data.Contact;
import com.landalia.data.PreferenceStore;
import com.landalia.entity.ApDeviceNetwork;
import com.landalia.global.MyApp;
import com.landalia.global.AppConstants;
import com.landalia.util.WifiUtils;
import com.landalia.util.NetworkUtil;
import com.landalia.util.ToastUtil;
import com.landalia.util.CommonUtils;
import com.landalia.widget.PwdTextView;
import com.landalia.widget.WifiListDialog;
import com.landalia.widget.ConfirmDialog;
import com.landalia.widget.ConfirmDialog2;
import com.landalia.widget.LoadingDialog;
import com.landalia.widget.LargePromptDialog;
import com.libhttp.entity.LockDeviceBindMasterResult;
import com.libhttp.subscribers.SubscriberListener;
import com.lsemtmf.genersdk.tools.commen.PreventViolence;
import com.p2p.core.P2PManager;
import com.p2p.core.network.ApiManager;
import com.p2p.core.utils.P2PUtils;
import com.p2p.core.utils.P2PSocketClient;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * 支持普通设备wifi连接和设备的AP连接
 */

public class ConfigureDeviceWiFiActivity extends BaseActivity implements View.OnClickListener {


    ImageView backButton;
    Button nextButton;
    PwdTextView pwdEdit;
    private RelativeLayout pwdLayout;
    private RelativeLayout wifiLayout;
    //wifi要求弹框
    private LargePromptDialog wifiRequireDialog;
    //wifi要求
    private TextView wifiRequireText;
    //一个wifi名称，一个wifi名称选择
    private TextView wifiNameText, wifiText;
    //用于连接wifi提示
    private ConfirmDialog2 noPwdDialog;
    //连接wifi弹框
    ConfirmDialog connectTipDialog;
    //等待连接弹框
    LoadingDialog connectDialog;
    //等待ap起来弹框
    LoadingDialog apStartDialog;

    /**
     * apLayout holds the access-point section and smartLinkLayout the current-network section;
     * updateViewsByConnectType shows exactly one of them.
     */
    LinearLayout apLayout, smartLinkLayout;
    //请确保手机处于2.4GHz网络环境
    TextView needWifiText;
    //单品模式提示
    ConfirmDialog2 switchModeDialog;
    private Context context;
    /**
     * Security codes passed as the "type" extra to DeviceReadyActivity in mode 0. updateWifiInfo
     * picks one from the capability string of the scan entry whose SSID matches the current
     * network.
     */
    private byte SECURITY_WPA = 0x02;
    private byte SECURITY_WEP = 0x00;
    private byte SECURITY_OPEN = 0x01;
    private byte SECURITY_WPA_EAP = 0x03;
    private byte SECURITY_WPA_WPA2_PSK = 0x09;
    private byte SECURITY_WPA_WPA2_EAP = 0x08;
    private byte SECURITY_WPA2_EAP = 0x06;
    private byte SECURITY_WPA2_PSK = 0x07;
    private byte SECURITY_WPA_TKIP = 0x05;
    private byte SECURITY_WPA_PSK = 0x04;

    private byte securityType;

    /**
     * Filled from the capability string of the matching scan entry and read only inside
     * updateWifiInfo to choose securityType; a later matching entry overwrites the values of an
     * earlier one.
     */
    boolean hasWpaPsk;
    boolean hasWpa2Psk;
    boolean hasWpaEap;
    boolean hasWpa2Eap;
    /**
     * isOpenWifi lets mode 0 continue with an empty password, and isOpenAp does the same in modes
     * 1 and 2; isOpenAp is set either by the scan match or by a choice in the Wi-Fi list dialog.
     */
    private boolean isOpenWifi = false;
    private boolean isOpenAp = false;
    /**
     * A true value blocks next in every mode with the not-supported-5GHz toast; it is set from the
     * frequency of the scan entry the phone is joined to, or of the entry picked in the list.
     */
    boolean is5GHz = false;
    /**
     * Reset in sendApPacket and set only when apResultHandler gets result 0 for apDeviceId; the
     * connect timeout uses it to decide between the waiting screen and the unable-to-connect
     * screen.
     */
    boolean apConnected = false;
    /**
     * Selects what networkReceiver does after a network change in mode 2: true sends the
     * single-mode start request, false sends the settings packet. The mode-switch dialog sets it
     * and connectToAp clears it.
     */
    boolean switchSingleMode = false;

    /**
     * Keeps onPause from unregistering apStartReceiver when it is not registered.
     */
    boolean apReceiverRegistered = false;
    /**
     * Cleared only when updateWifiInfo actually shows the GPS prompt, so that method prompts at
     * most once per activity; the Wi-Fi row click can still prompt again.
     */
    boolean firstScan = true;
    ConfirmDialog2 gpsDialog;
    //单品模式开启
    BroadcastReceiver apStartReceiver = new BroadcastReceiver() {

        // Only RET_AP_START with result 0 leads forward, to the monitor screen. Any other result
        // leaves apStartDialog running so its timeout decides.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.soldedex.RET_AP_START")) {
                String contactId = intent.getStringExtra("contactId");
                int result = intent.getIntExtra("result", -1);
                if (result == 0) {
                    if (apStartDialog != null && apStartDialog.isLoading()) {
                        apStartDialog.dismissLoading();
                    }
                    //进入直连
                    openMonitorActivity();
                }
            } else if (intent.getAction().equals("com.soldedex.ACK_RET_AP_START")) {
                String contactId = intent.getStringExtra("contactId");
                int result = intent.getIntExtra("result", -1);
                // A 9998 acknowledgement repeats the start request to the same contactId, but only
                // while apStartDialog is loading; the repeats stop once that dialog is no longer
                // loading.
                if (result == 9998) {
                    if (apStartDialog != null && apStartDialog.isLoading()) {
                        P2PManager.getInstance().sendApStart(contactId, "0", 1);
                    }
                }
            } else if (intent.getAction().equals("com.soldedex.RET_DEVICE_NOT_SUPPORT")) {
                // The not-supported reply ends the wait at once and only shows a toast; the
                // activity stays open.
                if (apStartDialog != null && apStartDialog.isLoading()) {
                    apStartDialog.dismissLoading();
                }
                ToastUtil.show(ConfigureDeviceWiFiActivity.this.context, R.string.device_not_support);
            }
        }
    };
    /**
     * Current network name with surrounding quotes removed, as set by updateWifiInfo, and used as
     * the "ssidname" extra and password key in mode 0.
     */
    String ssid;
    /**
     * Raw int form of WifiInfo.getIpAddress, passed on unchanged as the "LocalIp" extra.
     */
    int localIp;
    /**
     * 0 when the matching scan entry is an open network, 1 otherwise.
     */
    int securityCode;
    /**
     * Captured from pwdEdit, untrimmed, at each next call; the no-password dialog listeners read
     * it later, so they see the value from the tap that opened them.
     */
    String wifiPassword;
    /**
     * apWifiName and apDeviceId come from the intent extras "apWifiName" and "apDeciceid"; the
     * second key is read exactly as spelled, so senders must use that key.
     */
    String apWifiName;
    String apDeviceId;
    /**
     * 0, 1 or 2, defaulting to 0 when the extra is absent; any other value shows the access-point
     * layout but next does nothing.
     */
    int connectType;
    private static final int REQUEST_UNABLE_CONNECT = 1;
    //设备配置的wifi信息
    String ssidName;
    String ssidPwd;
    int ssidType;
    /**
     * First element of P2PUtils.generateKeys(0), generated anew on every next tap in modes 1 and
     * 2.
     */
    String devicePwd;
    /**
     * deviceKey and deviceSecret are set by initDeviceKeys only after a successful bind; deviceKey
     * is passed on in ApDeviceNetwork but is not part of the settings packet.
     */
    String deviceKey;
    String deviceSecret;

    /**
     * Keeps onDestroy from unregistering networkReceiver when it is not registered.
     */
    boolean receiverRegistered = false;
    /**
     * Created on the first click of the Wi-Fi row and reused afterwards through updateList.
     */
    WifiListDialog wifiListDialog;
    /**
     * The three com.soldedex actions RADAR_SET_WIFI_FAILED, RADAR_SET_WIFI_SUCCESS and
     * EXIT_ADD_DEVICE each close this screen; CONNECTIVITY_ACTION refreshes the Wi-Fi fields;
     * NET_WORK_TYPE_CHANGE continues mode 2 once the phone is on Wi-Fi again.
     */
    BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.soldedex.RADAR_SET_WIFI_FAILED")) {
                finish();
            } else if (intent.getAction().equals("com.soldedex.RADAR_SET_WIFI_SUCCESS")) {
                finish();
            } else if (intent.getAction().equals("com.soldedex.EXIT_ADD_DEVICE")) {
                finish();
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                updateWifiInfo();
            } else if (intent.getAction().equals("com.soldedex.NET_WORK_TYPE_CHANGE")) {
                // Only mode 2 continues here, and only when AppConstants.networkType already
                // reports Wi-Fi, which is when the phone has reached the device access point after
                // connectWifi.
                if (connectType == 2 && AppConstants.networkType == AppConstants.NetworkType.NETWORK_WIFI) {
                    if (switchSingleMode) {
                        if (apStartDialog != null && apStartDialog.isLoading()) {
                            // The start request goes out 3000 ms after the broadcast and uses the
                            // gateway address read at that moment, not at broadcast time.
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    String gw = CommonUtils.getGatewayIp(ConfigureDeviceWiFiActivity.this.context);
                                    String dstContact = gw.substring(gw.lastIndexOf(".")
                                            + 1,
                                            gw.length());
                                    P2PManager.getInstance().sendApStart(dstContact, "0", 1);
                                }
                            }, 3000);
                        }
                    } else {
                        // The packet is sent only while connectDialog is loading, so a network
                        // change after a timeout or a final reply does not send again.
                        if (connectDialog != null && connectDialog.isLoading()) {
                            sendApPacket();
                        }
                    }
                }
            }
        }
    };

    /**
     * Receives the Bundle that P2PSocketClient delivers after sendApPacket sets this handler;
     * replies are acted on only when their deviceId equals apDeviceId, so replies for another
     * device are ignored.
     */
    public Handler apResultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int result = data.getInt("result");
            String deviceId = data.getString("deviceId");
            if (deviceId.equals(apDeviceId)) {
                // Result 0 only records the reply and leaves connectDialog running; its timeout
                // later reads apConnected to choose the next screen.
                if (result == 0) {
                    apConnected = true;
                } else if (result == 255) {
                    if (connectDialog != null && connectDialog.isLoading()) {
                        connectDialog.dismissLoading();
                        ToastUtil.showText(context, getResources().getString(R.string.device_not_support));
                        try {
                            NetworkUtil.getInstance().connectWifi(ssidName, ssidPwd, ssidType);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finish();
                    }
                } else if (result == 100) {
                    // On result 100 the socket is closed and its sending stopped before the phone
                    // rejoins the chosen network, then the waiting screen gets the same
                    // ApDeviceNetwork fields that the timeout path builds.
                    if (connectDialog != null && connectDialog.isLoading()) {
                        connectDialog.dismissLoading();
                        //关闭连接
                        P2PSocketClient.getInstance(context).close();
                        //停止UDP发送数据
                        P2PSocketClient.getInstance(context).stopSending();
                        try {
                            NetworkUtil.getInstance().connectWifi(ssidName, ssidPwd, ssidType);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(context, WaitApConnectWifiActivity.class);
                        ApDeviceNetwork apDeviceNetwork = new ApDeviceNetwork(apDeviceId, apWifiName, ssidName, ssidPwd, ssidType, devicePwd, deviceKey);
                        intent.putExtra("connectType", connectType);
                        intent.putExtra("apDeviceNetwork", apDeviceNetwork);
                        startActivity(intent);
                        finish();
                    }

                }

            }
        }

    };
    //wifi选择监听
    private WifiListAdapter.OnWifiSelectListener wifiSelectListener = new WifiListAdapter.OnWifiSelectListener() {
        // A list choice replaces what updateWifiInfo filled: the row text, the password saved for
        // that name, the encryption type, the band and whether the network is open.
        @Override
        public void onWifiSelected(String ssid, int type, boolean is5GHz, boolean isOpen) {
            wifiListDialog.dismiss();
            String wifiPwd = PreferenceStore.getInstance().getWifiPassword(context, ssid);
            pwdEdit.setText(wifiPwd);
            wifiText.setText(ssid);
            wifiTypeValue = type;
            ConfigureDeviceWiFiActivity.this.is5GHz = is5GHz;
            isOpenAp = isOpen;

        }
    };
    // wifi加密类型 0未加密 1WEP 2WPA
    int wifiTypeValue = 2;
    TextView apModeText;
    TextView titleView;
    /**
     * Becomes true only when the bind request returns "0"; until then the connect timeout only
     * shows a toast and takes no further step.
     */
    boolean isBindChecked = false;

    /**
     * connectType must be read before initViews because the layout choice depends on it, and
     * networkReceiver is registered before the first updateWifiInfo so later connectivity changes
     * refresh the fields too. The window flags let the screen show over the lock screen, turn it
     * on and keep it on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        int flag = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        window.addFlags(flag);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        context = this;
        setContentView(R.layout.activity_radar_add);
        apWifiName = getIntent().getStringExtra("apWifiName");
        apDeviceId = getIntent().getStringExtra("apDeciceid");
        connectType = getIntent().getIntExtra("connectType", 0);
        initViews();
        registerNetworkReceiver();
        updateWifiInfo();
    }

    /**
     * Binds the views, builds the 2.4 GHz notice, attaches this activity as click listener for the
     * back, next, requirement, Wi-Fi row and single-mode views, and finally applies the layout for
     * connectType.
     */
    public void initViews() {
        pwdEdit = (PwdTextView) findViewById(R.id.edit_pwdeditext);
        backButton = (ImageView) findViewById(R.id.back_btn);
        nextButton = (Button) findViewById(R.id.next);
        pwdLayout = (RelativeLayout) findViewById(R.id.layout_pwd);
        wifiRequireText = (TextView) findViewById(R.id.tx_wifi_require);
        wifiNameText = (TextView) findViewById(R.id.tx_wifi_name);
        connectWifiText = (TextView) findViewById(R.id.tx_connect_wifi);
        wifiLayout = (RelativeLayout) findViewById(R.id.rl_wifi);
        wifiText = (TextView) findViewById(R.id.tx_wifi);
        titleView = (TextView) findViewById(R.id.tx_title);
        apModeText = (TextView) findViewById(R.id.tx_ap_mode);
        needWifiText = (TextView) findViewById(R.id.tx_need_wifi);
        String needWifi = getResources().getString(R.string.camera_need_network);
        String notSupport5g = "(" + getResources().getString(R.string.not_support_5g_network) + ")";

        // The notice joins the main text and the bracketed 5 GHz note at two sizes; getDimension
        // returns pixels as a float, and the casts truncate them to int.
        needWifiText.setText(CommonUtils.formatSizedText(needWifi, notSupport5g, (int)getResources().getDimension(R.dimen.text_size_set),
                (int)getResources().getDimension(R.dimen.text_size_10)));
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        wifiRequireText.setOnClickListener(this);
        wifiLayout.setOnClickListener(this);
        apModeText.setOnClickListener(this);
        wifiRequireText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        apLayout = (LinearLayout) findViewById(R.id.ll_ap);
        smartLinkLayout = (LinearLayout) findViewById(R.id.ll_smartlink);
        updateViewsByConnectType();
    }

    /**
     * Mode 0 shows the current network name as fixed text with the current-network section; modes
     * 1 and 2 show a selectable Wi-Fi row with the access-point section, and only mode 2 shows the
     * single-mode link.
     */
    private void updateViewsByConnectType() {
        if (connectType == 0) {
            wifiNameText.setVisibility(View.VISIBLE);
            wifiLayout.setVisibility(View.GONE);
            smartLinkLayout.setVisibility(View.VISIBLE);
            apLayout.setVisibility(View.GONE);
            titleView.setText(getResources().getString(R.string.connect_wifi));
            apModeText.setVisibility(View.GONE);
        } else {
            wifiNameText.setVisibility(View.INVISIBLE);
            wifiLayout.setVisibility(View.VISIBLE);
            smartLinkLayout.setVisibility(View.GONE);
            apLayout.setVisibility(View.VISIBLE);
            titleView.setText(getResources().getString(R.string.configure_camera));
            if (connectType == 2) {
                apModeText.setVisibility(View.VISIBLE);
            } else {
                apModeText.setVisibility(View.GONE);
            }

        }
    }

    /**
     * apStartReceiver is registered on every resume and unregistered on every pause, so
     * single-mode replies are handled only while this screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerApStartReceiver();
    }

    /**
     * Called once from onCreate; its pair is the unregister in onDestroy, guarded by
     * receiverRegistered.
     */
    public void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.soldedex.RADAR_SET_WIFI_FAILED");
        intentFilter.addAction("com.soldedex.RADAR_SET_WIFI_SUCCESS");
        intentFilter.addAction("com.soldedex.EXIT_ADD_DEVICE");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("com.soldedex.NET_WORK_TYPE_CHANGE");
        registerReceiver(networkReceiver, intentFilter);
        receiverRegistered = true;
    }

    /**
     * 注册AP启动的广播
     */
    public void registerApStartReceiver() {
        // Listens for RET_AP_START, ACK_RET_AP_START and RET_DEVICE_NOT_SUPPORT, the three actions
        // apStartReceiver handles.
        IntentFilter apIntentFilter = new IntentFilter();
        apIntentFilter.addAction("com.soldedex.RET_AP_START");
        apIntentFilter.addAction("com.soldedex.ACK_RET_AP_START");
        apIntentFilter.addAction("com.soldedex.RET_DEVICE_NOT_SUPPORT");
        registerReceiver(apStartReceiver, apIntentFilter);
        apReceiverRegistered = true;
    }

    private TextView connectWifiText;

    /**
     * Skipped while connectDialog is loading, so a connectivity change caused by joining the
     * device access point does not overwrite the name, password and security fields during the
     * exchange.
     */
    public void updateWifiInfo() {
        if (connectDialog == null || !connectDialog.isLoading()) {
            WifiInfo wifiInfo = NetworkUtil.getInstance().getConnectionInfo();
            if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                ssid = wifiInfo.getSSID();
                int ipAddress = wifiInfo.getIpAddress();
                localIp = ipAddress;
                // WifiInfo reports names in double quotes, e.g. "\"Home\"" becomes Home; the
                // isEmpty check above guarantees charAt(0) exists, and the length of at least 3
                // keeps the cut from failing.
                if (ssid.charAt(0) == '"' && ssid.length() >= 3) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
                // "<unknown ssid>" and "0x" are placeholders for a missing name and are treated as
                // no network, so the row asks the user to choose one.
                if (!ssid.equals("<unknown ssid>") && (!ssid.equals("0x"))) {
                    String wifiPwd = PreferenceStore.getInstance().getWifiPassword(context, ssid);
                    if (connectType == 0) {
                        wifiNameText.setText(ssid);
                        pwdEdit.setText(wifiPwd);
                    } else {
                        // In modes 1 and 2, if the phone is already on a device access point, that
                        // name is not offered as the network for the device, and the row asks for
                        // a choice instead.
                        if (!WifiUtils.isDeviceApSsid(ssid)) {
                            wifiText.setText(ssid);
                            pwdEdit.setText(wifiPwd);
                        } else {
                            wifiText.setText(getResources().getString(R.string.choose_wifi));
                        }
                    }
                    List<ScanResult> wifiList = NetworkUtil.getInstance().getScanResults();
                    if (wifiList != null) {
                        // An empty scan list on API 23 and later, with location off, shows the GPS
                        // prompt, because scan results there need location enabled.
                        if (wifiList.size() <= 0 && firstScan) {
                            if (Build.VERSION.SDK_INT > 22) {
                                if (!CommonUtils.isGpsEnabled(MyApp.app)) {
                                    showOpenGpsDialog();
                                    firstScan = false;
                                }
                            }
                        }
                        // Every scan entry with the current SSID is visited, so a dual-band router
                        // gives two matches and the later one overwrites the security and type
                        // fields.
                        for (int i = 0; i < wifiList.size(); i++) {
                            ScanResult s = wifiList.get(i);
                            if (s.SSID.equals(ssid)) {
                                if (CommonUtils.isOpenNetwork(s)) {
                                    securityCode = 0;
                                    isOpenWifi = true;
                                } else {
                                    securityCode = 1;
                                    isOpenWifi = false;
                                }
                                // The band is that of the entry the phone is connected to: a
                                // dual-band router lists one name on both bands.
                                if (connectType == 0) {
                                    if (TextUtils.equals(s.BSSID, wifiInfo.getBSSID())) {
                                        is5GHz = CommonUtils.is5GHz(s.frequency);
                                    }
                                } else {
                                    if (!WifiUtils.isDeviceApSsid(ssid)) {
                                        // The type is 2 when "WPA" appears after the first
                                        // character of capabilities, and 1 for "WEP"; e.g.
                                        // "[WPA2-PSK-CCMP][ESS]" gives 2 and "[WEP][ESS]" gives 1.
                                        if (s.capabilities.indexOf("WPA") > 0) {
                                            wifiTypeValue = 2;
                                        } else if (s.capabilities.indexOf("WEP") > 0) {
                                            wifiTypeValue = 1;
                                        } else {
                                            wifiTypeValue = 0;
                                        }
                                        isOpenAp = CommonUtils.isOpenNetwork(s);
                                        if (TextUtils.equals(s.BSSID, wifiInfo.getBSSID())) {
                                            is5GHz = CommonUtils.is5GHz(s.frequency);
                                        }
                                    }
                                }
                                // Plain substring checks: "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" sets
                                // both PSK flags and yields SECURITY_WPA_WPA2_PSK, while
                                // "[WPA2-PSK-CCMP]" alone does not contain "WPA-PSK" and yields
                                // SECURITY_WPA2_PSK.
                                hasWpaPsk = s.capabilities.contains("WPA-PSK");
                                hasWpa2Psk = s.capabilities.contains("WPA2-PSK");
                                hasWpaEap = s.capabilities.contains("WPA-EAP");
                                hasWpa2Eap = s.capabilities.contains("WPA2-EAP");
                                // WEP, or open for a network without security, is set first and
                                // then replaced by any PSK or EAP combination found below. When
                                // none of the four WPA markers is present, the return ends the
                                // whole method. A WEP-only network therefore keeps SECURITY_WEP,
                                // an open one SECURITY_OPEN, and no later scan entries are
                                // examined. In every other case securityType keeps its earlier
                                // value, which starts at 0.
                                if (s.capabilities.contains("WEP")) {
                                    securityType = SECURITY_WEP;
                                } else if (isOpenWifi) {
                                    securityType = SECURITY_OPEN;
                                }
                                if (hasWpaPsk && hasWpa2Psk) {
                                    securityType = SECURITY_WPA_WPA2_PSK;
                                } else if (hasWpa2Psk) {
                                    securityType = SECURITY_WPA2_PSK;
                                } else if (hasWpaPsk) {
                                    securityType = SECURITY_WPA_PSK;
                                } else if (hasWpaEap && hasWpa2Eap) {
                                    securityType = SECURITY_WPA_WPA2_EAP;
                                } else if (hasWpa2Eap) {
                                    securityType = SECURITY_WPA2_EAP;
                                } else if (hasWpaEap) {
                                    securityType = SECURITY_WPA_EAP;
                                } else {
                                    return;
                                }
                            }
                        }
                    }
                } else {
                    wifiText.setText(getResources().getString(R.string.choose_wifi));
                }
            } else {
                wifiText.setText(getResources().getString(R.string.choose_wifi));
            }

        }
    }

    @Override
    public int getPageId() {
        return 56;
    }

    /**
     * Dispatches the click listeners set in initViews; the single-mode and requirement dialogs
     * return early when one is already showing, so repeated taps do not stack them.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.next:
                next(v);
                break;
            case R.id.rl_wifi:
                // The row click reads a fresh scan list. On API 23 and later an empty list with
                // GPS off shows the prompt and returns without opening the list; with GPS on, the
                // list opens even when empty.
                WifiManager wifimanage = (WifiManager)MyApp.app.getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> scanResults = wifimanage.getScanResults();
                if (scanResults.size() <= 0) {
                    if (Build.VERSION.SDK_INT > 22) {
                        if (!CommonUtils.isGpsEnabled(MyApp.app)) {
                            showOpenGpsDialog();
                            return;
                        }
                    }
                }
                // The dialog is built once with wifiSelectListener; later clicks only refresh its
                // entries with a second getScanResults call.
                if (wifiListDialog == null) {
                    wifiListDialog = new WifiListDialog(context, scanResults, "", false,false,false,wifiSelectListener);
                } else {
                    wifiListDialog.updateList(wifimanage.getScanResults(), "");
                }
                wifiListDialog.show();
                break;
            case R.id.tx_ap_mode:
                if (switchModeDialog != null && switchModeDialog.isShowing()) {
                    return;
                }
                switchModeDialog = new ConfirmDialog2(context);
                switchModeDialog.setContent(getResources().getString(R.string.switch_single_mode_prompt));
                switchModeDialog.setCancelText(getResources().getString(R.string.cancel));
                switchModeDialog.setConfirmText(getResources().getString(R.string.confirm));
                switchModeDialog.setConfirmListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        switchModeDialog.dismiss();
                        // The flag is set before switchToSingleMode so that a network change
                        // during the switch makes networkReceiver send the start request, not the
                        // settings packet.
                        switchSingleMode = true;
                        switchToSingleMode();
                    }
                });
                switchModeDialog.setCancelListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        switchModeDialog.dismiss();
                    }
                });
                switchModeDialog.show();
                break;
            case R.id.tx_wifi_require:
                if (wifiRequireDialog != null && wifiRequireDialog.isShowing()) {
                    return;
                }
                wifiRequireDialog = new LargePromptDialog(context);
                wifiRequireDialog.setTitleText(getResources().getString(R.string.camera_wifi_require));
                View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_wifi_require, null);
                TextView reason4Text = (TextView)dialogView.findViewById(R.id.tx_reason4);
                // The fourth reason is numbered in code by prefixing "4." to the string resource.
                reason4Text.setText("4." + getResources().getString(R.string.wifi_fail_reason4));
                wifiRequireDialog.addContent(dialogView);
                wifiRequireDialog.show();
                break;

            default:
                break;
        }

    }

    /**
     * The socket is closed and its sending stopped on every destroy, whether or not a packet was
     * ever sent, and both loading dialogs are dismissed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            unregisterReceiver(networkReceiver);
            receiverRegistered = false;
        }
        //关闭连接
        P2PSocketClient.getInstance(context).close();
        //停止UDP发送数据
        P2PSocketClient.getInstance(context).stopSending();
        if (connectDialog != null) {
            connectDialog.dismiss();
        }
        if (apStartDialog != null) {
            apStartDialog.dismiss();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (apReceiverRegistered) {
            unregisterReceiver(apStartReceiver);
            apReceiverRegistered = false;
        }

    }


    /**
     * 连接AP设备的等待弹框
     */

    public void showApConnectDialog() {
        // A new dialog is made only when none is loading, so repeated calls keep the first 20 s
        // timer running.
        if (connectDialog == null || !connectDialog.isLoading()) {
            connectDialog = new LoadingDialog(context);
            connectDialog.showLoading();
            connectDialog.setTimeout(20 * 1000);
            connectDialog.setTimeoutListener(new LoadingDialog.TimeoutListener() {

                @Override
                public void onTimeout() {
                    // If binding has not succeeded by the timeout, only a toast is shown and the
                    // flow stops here, leaving the user on this screen.
                    if(!isBindChecked){
                        ToastUtil.show(context,R.string.other_was_checking);
                        return;
                    }
                    String ssid = NetworkUtil.getInstance().getConnectedSsid();
                    // When the phone is no longer on the device access point, the socket is
                    // closed. An earlier result 0 leads to the waiting screen after rejoining the
                    // chosen network; otherwise the unable-to-connect screen opens. While the
                    // phone is still on the device access point, the timeout takes no further
                    // step.
                    if (ssid == null || ssid.equals("") || !ssid.equals(apWifiName)) {
                        //发送停止信号
                        P2PSocketClient.getInstance(context).close();
                        ToastUtil.show(MyApp.app, R.string.other_was_checking);
                        if (apConnected) {
                            try {
                                NetworkUtil.getInstance().connectWifi(ssidName, ssidPwd, ssidType);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent(context, WaitApConnectWifiActivity.class);
                            ApDeviceNetwork apDeviceNetwork = new ApDeviceNetwork(apDeviceId, apWifiName, ssidName, ssidPwd, ssidType, devicePwd, deviceKey);
                            intent.putExtra("connectType", connectType);
                            intent.putExtra("apDeviceNetwork", apDeviceNetwork);
                            startActivity(intent);
                            finish();
                        } else {
                            startUnableConnectActivity(false);
                        }
                    }

                }
            });
        }
    }

    /**
     * 等待AP起机弹框
     */
    public void showApStartWaitDialog() {
        // Unlike showApConnectDialog this always makes a new dialog. On timeout the phone still
        // being on the device access point gives only a toast; otherwise the unable-to-connect
        // screen opens with isSwitchSingle true.
        apStartDialog = new LoadingDialog(context);
        apStartDialog.showLoading();
        apStartDialog.setTimeout(20 * 1000);
        apStartDialog.setTimeoutListener(new LoadingDialog.TimeoutListener() {
            @Override
            public void onTimeout() {
                String ssid = NetworkUtil.getInstance().getConnectedSsid();
                if (!TextUtils.isEmpty(ssid) && ssid.equals(apWifiName)) {
                    ToastUtil.show(MyApp.app, R.string.other_was_checking);
                } else {
                    startUnableConnectActivity(true);
                }
            }
        });
    }


    /**
     * 进入无法连接界面
     */
    private void startUnableConnectActivity(boolean isSwitchSingle) {
        // Started for a result so that onActivityResult can close this screen when that screen
        // answers with result code 2.
        Intent intent = new Intent(context, UnableConnectWifiActivity.class);
        ApDeviceNetwork apDeviceNetwork = new ApDeviceNetwork(apDeviceId, apWifiName, ssidName, ssidPwd, ssidType, devicePwd, deviceKey);
        intent.putExtra("apDeviceNetwork", apDeviceNetwork);
        intent.putExtra("connectType", connectType);
        intent.putExtra("isSwitchSingle", isSwitchSingle);
        startActivityForResult(intent, REQUEST_UNABLE_CONNECT);
    }

    /**
     * apConnected is reset before sending so only a reply to this packet can set it. Nothing is
     * sent unless the phone is on apWifiName, and then the connect timeout decides. The handler is
     * set before send so replies reach apResultHandler; port 8899 is used both to open the socket
     * and as the destination port.
     */
    public void sendApPacket() {
        apConnected = false;
        if (NetworkUtil.getInstance().isConnectedTo(apWifiName)) {
            String wifiPassword = pwdEdit.getText().toString().trim();
            //构造消息数据
            byte[] data = P2PUtils.buildApConfigData(apDeviceId, ssidName, ssidPwd, ssidType, devicePwd);
            try {
                P2PSocketClient.getInstance(context).open(8899);
                P2PSocketClient.getInstance(context).setHandler(apResultHandler);
                P2PSocketClient.getInstance(context).send(data, 8899, P2PUtils.getSendAddress(context), apDeviceId);
            } catch (Exception e) {
                // A failure is only printed; no retry follows, and connectDialog's timeout handles
                // the outcome.
                e.printStackTrace();
            }
        }
    }

    /**
     * Taps are throttled for 1000 ms. Each mode checks, in order, that the phone is on Wi-Fi, that
     * the band is not 5 GHz, that a network is named, and that a password is given unless the
     * network is open. Only then is the next screen opened, or the binding started in mode 2.
     */
    public void next(View view) {
        PreventViolence.preventClick(context, view, 1000);
        //隐藏键盘
        CommonUtils.hideSoftInput(view);
        wifiPassword = pwdEdit.getText().toString();
        if (connectType == 0){
            if (NetworkUtil.isWifiConnected(context)) {
                if (is5GHz) {

                    ToastUtil.show(context, R.string.not_support_5g_network);
                } else {
                    if (TextUtils.isEmpty(ssid)
                            || ssid.equals("<unknown ssid>")) {
                        ToastUtil.show(context, R.string.choose_wifi);
                    } else if (!isOpenWifi && (wifiPassword == null || wifiPassword.length() <= 0)) {
                        ToastUtil.show(context, R.string.input_wifi_pwd);
                    } else {
                        // An empty password gets here only when isOpenWifi is true; the user
                        // confirms the passwordless network before DeviceReadyActivity opens, and
                        // the empty password is saved for that name.
                        if (wifiPassword.equals("")) {
                            if (noPwdDialog != null && noPwdDialog.isShowing()) {
                                return;
                            }
                            noPwdDialog = new ConfirmDialog2(context, R.color.selector_blue_text_button, R.color.selector_gray_text_button);
                            noPwdDialog.setContent(getResources().getString(R.string.wifi_no_pwd));
                            noPwdDialog.setConfirmText(getResources().getString(R.string.confirm));
                            noPwdDialog.setCancelText(getResources().getString(R.string.exit));
                            noPwdDialog.setConfirmListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    PreferenceStore.getInstance().setWifiPassword(context, ssid, wifiPassword);
                                    Intent intent = new Intent(context, DeviceReadyActivity.class);
                                    intent.putExtra("ssidname", ssid);
                                    intent.putExtra("wifiPwd", wifiPassword);
                                    intent.putExtra("type", securityType);
                                    intent.putExtra("LocalIp", localIp);
                                    startActivity(intent);
                                }
                            });
                            noPwdDialog.setCancelListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    noPwdDialog.dismiss();
                                }
                            });
                            noPwdDialog.show();
                        } else {
                            PreferenceStore.getInstance().setWifiPassword(context, ssid, wifiPassword);
                            Intent intent = new Intent(this, DeviceReadyActivity.class);
                            intent.putExtra("ssidname", ssid);
                            intent.putExtra("wifiPwd", wifiPassword);
                            intent.putExtra("type", securityType);
                            intent.putExtra("LocalIp", localIp);
                            startActivity(intent);
                        }
                    }
                }
            }else{
                showWifiRequireTip();
            }

        } else if (connectType == 1) {
            // The phone must be on ordinary Wi-Fi, not a device access point, before mode 1 goes
            // on.
            if (NetworkUtil.isWifiConnected(context) && !WifiUtils.isDeviceApSsid(NetworkUtil.getInstance().getConnectedSsid())) {
                // This local apWifiName holds the network chosen in the row, not the device access
                // point name kept in the field.
                String apWifiName = wifiText.getText().toString().trim();
                String[] apDeviceInfo = P2PUtils.generateKeys(0);
                devicePwd = apDeviceInfo[0];
                // The row still showing the choose-Wi-Fi placeholder, or naming a device access
                // point, counts as no choice and shows the connect tip.
                if (TextUtils.isEmpty(apWifiName) || WifiUtils.isDeviceApSsid(apWifiName) || apWifiName.equals(getResources().getString(R.string.choose_wifi))) {
                    showWifiRequireTip();

                } else {

                    if (is5GHz) {

                        ToastUtil.show(context, R.string.not_support_5g_network);
                    } else {
                        if (!isOpenAp && (wifiPassword == null || wifiPassword.length() <= 0)) {
                            ToastUtil.show(context, R.string.input_wifi_pwd);
                        } else {
                            // The chosen network is copied into ssidName, ssidPwd and ssidType
                            // only after every check has passed.
                            ssidName = wifiText.getText().toString().trim();
                            ssidPwd = wifiPassword;
                            ssidType = wifiTypeValue;
                            // With an empty password the confirm button opens ApModeListActivity
                            // without saving a password; a non-empty one is saved under ssidName
                            // first.
                            if (wifiPassword.equals("")) {
                                if (noPwdDialog != null && noPwdDialog.isShowing()) {
                                    return;
                                }
                                noPwdDialog = new ConfirmDialog2(context, R.color.selector_blue_text_button, R.color.selector_gray_text_button);
                                noPwdDialog.setContent(getResources().getString(R.string.wifi_no_pwd));
                                noPwdDialog.setConfirmText(getResources().getString(R.string.confirm));
                                noPwdDialog.setCancelText(getResources().getString(R.string.exit));
                                noPwdDialog.setConfirmListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(context, ApModeListActivity.class);
                                        intent.putExtra("ssidName", ssidName);
                                        intent.putExtra("ssidPwd", ssidPwd);
                                        intent.putExtra("ssidType", ssidType);
                                        intent.putExtra("devicePwd", devicePwd);
                                        startActivity(intent);

                                    }
                                });
                                noPwdDialog.setCancelListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        noPwdDialog.dismiss();
                                    }
                                });
                                noPwdDialog.show();
                            } else {
                                PreferenceStore.getInstance().setWifiPassword(context, ssidName, ssidPwd);
                                Intent intent = new Intent(this, ApModeListActivity.class);
                                intent.putExtra("ssidName", ssidName);
                                intent.putExtra("ssidPwd", ssidPwd);
                                intent.putExtra("ssidType", ssidType);
                                intent.putExtra("devicePwd", devicePwd);
                                startActivity(intent);
                            }
                        }
                    }
                }
            } else {
                showWifiRequireTip();
            }

        } else if (connectType == 2) {
            // Mode 2 applies the same checks as mode 1, but instead of opening a list it starts
            // the loading dialog and the bind request.
            if (NetworkUtil.isWifiConnected(context) && !WifiUtils.isDeviceApSsid(NetworkUtil.getInstance().getConnectedSsid())) {
                String apWifiName = wifiText.getText().toString().trim();
                String[] apDeviceInfo = P2PUtils.generateKeys(0);
                devicePwd = apDeviceInfo[0];
                if (TextUtils.isEmpty(apWifiName) || WifiUtils.isDeviceApSsid(apWifiName) || apWifiName.equals(getResources().getString(R.string.choose_wifi))) {
                    showWifiRequireTip();
                } else {
                    if (is5GHz) {

                        ToastUtil.show(context, R.string.not_support_5g_network);
                    } else {
                        if (!isOpenAp && (wifiPassword == null || wifiPassword.length() <= 0)) {
                            ToastUtil.show(context, R.string.input_wifi_pwd);
                        } else {
                            ssidName = wifiText.getText().toString().trim();
                            ssidPwd = wifiPassword;
                            ssidType = wifiTypeValue;
                            if (wifiPassword.equals("")) {
                                if (noPwdDialog != null && noPwdDialog.isShowing()) {
                                    return;
                                }
                                noPwdDialog = new ConfirmDialog2(context, R.color.selector_blue_text_button, R.color.selector_gray_text_button);
                                noPwdDialog.setContent(getResources().getString(R.string.wifi_no_pwd));
                                noPwdDialog.setConfirmText(getResources().getString(R.string.confirm));
                                noPwdDialog.setCancelText(getResources().getString(R.string.exit));
                                noPwdDialog.setConfirmListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                      // The loading dialog starts before the bind request, so its
                                      // 20 s timer covers both the binding and the packet exchange
                                      // that follows.
                                      showApConnectDialog();
                                      //绑定设备
                                        requestBindDevice(apDeviceId);

                                    }
                                });
                                noPwdDialog.setCancelListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        noPwdDialog.dismiss();
                                    }
                                });
                                noPwdDialog.show();
                            } else {
                                PreferenceStore.getInstance().setWifiPassword(context, ssidName, ssidPwd);
                                showApConnectDialog();
                                requestBindDevice(apDeviceId);
                            }
                        }
                    }
                }
            } else {
                showWifiRequireTip();
            }
        }
    }


    /**
     * Clears switchSingleMode so that networkReceiver sends the settings packet. If the phone is
     * already on the device access point, the packet goes out at once; otherwise the phone joins
     * it and the NET_WORK_TYPE_CHANGE broadcast sends the packet. If joining throws, the
     * unable-to-connect screen opens.
     */
    private void connectToAp() {
        switchSingleMode = false;
        if (NetworkUtil.getInstance().isConnectedTo(apWifiName)) {
            sendApPacket();
        } else {
            try {
                NetworkUtil.getInstance().connectWifi(apWifiName, "", 2);
            } catch (Exception e) {
                e.printStackTrace();
                //进入无法连接界面
                startUnableConnectActivity(false);
            }
        }
    }

    /**
     * If the phone is already on the device access point, the start request goes at once to the
     * last part of the gateway address. Otherwise the phone joins it, and networkReceiver sends
     * the request because switchSingleMode is true and apStartDialog is loading. When connectWifi
     * throws, no wait dialog is shown and the unable-to-connect screen opens.
     */
    private void switchToSingleMode() {
        //直接进入单品模式
        if (NetworkUtil.getInstance().isConnectedTo(apWifiName)) {
            String gw = CommonUtils.getGatewayIp(context);
            String dstContact = gw.substring(gw.lastIndexOf(".")
                    + 1,
                    gw.length());
            P2PManager.getInstance().sendApStart(dstContact, "0", 1);
            showApStartWaitDialog();
        } else {
            try {
                NetworkUtil.getInstance().connectWifi(apWifiName, "", 2);
                showApStartWaitDialog();
            } catch (Exception e) {
                e.printStackTrace();
                //进入无法连接界面
                startUnableConnectActivity(true);
            }
        }

    }


    /**
     * Only result code 2 from the unable-to-connect screen closes this screen; any other result
     * keeps it open for another try.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_UNABLE_CONNECT:
                if (resultCode == 2) {
                    finish();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Shown only when no GPS dialog is already showing; its confirm button opens the location
     * settings, and its cancel button only closes it.
     */
    public void showOpenGpsDialog() {
        if (gpsDialog == null || !gpsDialog.isShowing()) {
            gpsDialog = new ConfirmDialog2(context, R.color.selector_gray_text_button, R.color.selector_blue_text_button);
            String no_wifi = getResources().getString(R.string.no_search_wifi_list) + "\n" +
                    getResources().getString(R.string.no_search_wifi_list1) + "\n" +
                    getResources().getString(R.string.no_search_wifi_list2);
            gpsDialog.setContent(no_wifi);
            gpsDialog.setConfirmText(getResources().getString(R.string.open_gps));
            gpsDialog.setCancelText(getResources().getString(R.string.confirm));
            gpsDialog.setContentGravity(Gravity.LEFT);
            gpsDialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gpsDialog.dismiss();
                    CommonUtils.openGpsSettings(context);
                }
            });
            gpsDialog.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   gpsDialog.dismiss();
                }
            });
            gpsDialog.show();
        }
    }


    /**
     * A single-button notice asking the user to join Wi-Fi, not shown again while one is already
     * showing.
     */
    private void showWifiRequireTip() {
        if (connectTipDialog == null || !connectTipDialog.isShowing()) {
            connectTipDialog = new ConfirmDialog(context);
            connectTipDialog.setContent(getResources().getString(R.string.please_connect_wifi));
            connectTipDialog.setContentGravity(Gravity.TOP);
            connectTipDialog.setButtonText(getResources().getString(R.string.i_get_it));
            connectTipDialog.show();
        }
    }

    /**
     * 绑定设备
     *
     * @param deviceId
     */
    private void requestBindDevice(String deviceId) {
        // onNext casts its result to LockDeviceBindMasterResult. Only "0" moves the flow on: it
        // sets isBindChecked, derives the device keys and joins the access point. For every other
        // outcome except "10905001", connectDialog keeps loading, and its timeout then stops with
        // a toast because isBindChecked is still false.
        ApiManager.getInstance().bindLockDeviceMaster(deviceId,new SubscriberListener() {
            @Override
            public void onNext(Object o) {
             handleResult((LockDeviceBindMasterResult) o);
            }

            @Override
            public void onStart() {
            }
            public void handleResult(LockDeviceBindMasterResult result) {
                if (CommonUtils.isErrorResult(result)) {
                    ToastUtil.showError(context, CommonUtils.getErrorMessage(result));
                } else {
                    switch (result.getError_code()) {
                        case "0":
                            //绑定成功
                            isBindChecked = true;
                            String guestKey=result.getGuestKey();
                            initDeviceKeys(guestKey);
                            connectToAp();
                            break;
                        // This code is not handled here; it is broadcast app-wide as
                        // SESSION_ID_ERROR for other receivers to act on.
                        case "10902012":
                            Intent intent1 = new Intent();
                            intent1.setAction("com.soldedex.SESSION_ID_ERROR");
                            MyApp.app.sendBroadcast(intent1);
                            break;
                        case "10905001":
                            //该设备已被绑定
                            if (connectDialog != null && connectDialog.isLoading()) {
                                connectDialog.dismissLoading();
                            }
                            showAlreadyBoundDialog();
                            break;
                        case "10905004":
                            //门锁被锁定
                            ToastUtil.show(context, R.string.device_lock);
                            break;
                        default:
                            ToastUtil.showText(context, CommonUtils.formatString(R.string.operator_error, result.getError_code()));
                            break;
                    }
                }

            }

            @Override
            public void onError(String error_code, Throwable msg) {
                // A transport failure shows the error code in a toast and leaves connectDialog to
                // time out.
                ToastUtil.showError(context, CommonUtils.formatString(R.string.configuration_fail, error_code));
            }
        });

    }
    /**
     * 初始化设备Key
     *
     * @param guestKey
     */
    private void initDeviceKeys(String guestKey) {
        // An empty guest key gets a fresh key and secret pair from generateKeys(1). Otherwise the
        // key is derived from the account id and guest key with 128 as the last argument, and the
        // secret from that key. An empty key or the value "0" falls back to a generated pair.
        if(TextUtils.isEmpty(guestKey)){
            //重新产生
            String[] keys = P2PUtils.generateKeys(1);
            deviceKey = keys[0];
            deviceSecret = keys[1];
        }else{
            deviceKey = P2PManager.getInstance().createDeviceKey(AppConstants.accountId, guestKey, 128);
            if (!TextUtils.isEmpty(deviceKey)&&!deviceKey.equals("0")) {
                deviceSecret = P2PManager.getInstance().getDeviceSecret(deviceKey);
            } else {
                //key无法组成,重新生成
                String[] keys = P2PUtils.generateKeys(1);
                deviceKey = keys[0];
                deviceSecret = keys[1];
            }
        }

    }
    /**
     * Shown once at a time; its only button closes this screen.
     */
    private void showAlreadyBoundDialog() {
        if (boundDialog == null || !boundDialog.isShowing()) {
            boundDialog = new ConfirmDialog(context);
            boundDialog.setContent(getResources().getString(R.string.has_bound));
            boundDialog.setContentGravity(Gravity.TOP);
            boundDialog.setButtonText(getResources().getString(R.string.i_get_it));
            boundDialog.setOnButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            boundDialog.show();
        }
    }
    ConfirmDialog boundDialog;

    /**
     * Stores the device for the current account if no record is found under apWifiName, then opens
     * MonitorActivity in a new task with the device's name, id and gateway address and connectType
     * 1. If the gateway address cannot be resolved, ipAddress stays unset and the screen still
     * opens.
     */
    private void openMonitorActivity(){
        ContactInfo deviceInfo = ContactDao.findContact(context, AppConstants.accountId, apWifiName);
        if (deviceInfo == null) {
            deviceInfo = new ContactInfo(AppConstants.accountId, apDeviceId, apWifiName);
            ContactDao.insertContact(context, deviceInfo);
        }

        Contact contact = new Contact();
        contact.contactName = apWifiName;
        contact.contactId = apDeviceId;
        try {
            contact.ipAddress = InetAddress.getByName(CommonUtils.getGatewayIp(context));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setClass(context, MonitorActivity.class);
        intent.putExtra("contact", contact);
        intent.putExtra("connectType",1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        ToastUtil.show(context, R.string.set_wifi_success);
        finish();
    }


}
