/*
 * Walks the user through joining a device's access-point Wi-Fi, then hands the device its home
 * network details by one of two routes. onCreateView reads the arguments, registers wifiReceiver
 * and calls refreshWifiStatus, which sets wifiConnected; that flag decides what the button does
 * and whether onResume starts a connection. With isSwitchSingle, connectToDevice sends an AP-start
 * request through P2PManager and waits for broadcasts, and a zero result leads to goToMonitor.
 * Otherwise it sends a config packet through P2PSocketClient, and ackHandler or the 20-second
 * dialog timeout switches the phone to the home network and opens WaitApConnectWifiActivity.
 * onDestroy unregisters the receiver, closes the socket and cancels both dialog timeouts.
 */
package com.landalia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.MonitorActivity;
import com.landalia.activity.WaitApConnectWifiActivity;
import com.landalia.data.ContactInfo;
import com.landalia.data.Contact;
import com.landalia.data.ContactDao;
import com.landalia.entity.ApDeviceNetwork;
import com.landalia.global.AppConstants;
import com.landalia.global.MyApp;
import com.landalia.util.NetworkUtil;
import com.landalia.util.ToastUtil;
import com.landalia.util.CommonUtils;
import com.landalia.widget.LoadingDialog;
import com.p2p.core.P2PManager;
import com.p2p.core.utils.P2PUtils;
import com.p2p.core.utils.P2PSocketClient;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ManualConnectWifiFrag extends BaseFragment implements View.OnClickListener{

    /**
     * Set in onCreateView before registerWifiReceiver and every socket call, all of which depend
     * on it.
     */
    private Context context;
    private Button setWifiButton;
    private TextView wifiNameText,promptText;
    ImageView wifiIcon;
    /**
     * Comes from the fragment arguments and supplies the AP Wi-Fi name, device id and the home
     * SSID, password and type sent to the device.
     */
    ApDeviceNetwork apDevice ;
    /**
     * registered makes onDestroy unregister only once; wifiConnected is true only while the
     * current SSID equals the AP name; deviceAcked is set by a zero result in ackHandler and read
     * by the connectDialog timeout.
     */
    boolean registered = false,wifiConnected = false,deviceAcked = false;
    /**
     * connectDialog belongs to the config-packet route and timeoutDialog to the single route; the
     * receiver and handler check isShowing to decide whether a reply still matters.
     */
    LoadingDialog connectDialog,timeoutDialog;
    int connectType;
    boolean isSwitchSingle;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mView=inflater.inflate(R.layout.fragment_manual_connect_wifi, container, false);
        context = getActivity();
        Bundle bundle = getArguments();
        // The arguments must be present: initViews reads apDevice straight away.
        apDevice = (ApDeviceNetwork) bundle.getSerializable("apDeviceNetwork");
        // Defaults to 1 when absent and is forwarded unchanged to WaitApConnectWifiActivity.
        connectType = bundle.getInt("connectType",1);
        isSwitchSingle = bundle.getBoolean("isSwitchSingle");
        initViews(mView);
        // Views are set up first because refreshWifiStatus writes to them.
        registerWifiReceiver();
        refreshWifiStatus();
        return mView;
    }


    private void initViews(View mView) {
        setWifiButton = (Button) mView.findViewById(R.id.bt_set_wifi);
        wifiNameText = (TextView) mView.findViewById(R.id.tx_wifi_name);
        promptText = (TextView) mView.findViewById(R.id.tx_connect_ap_wifi);
        wifiIcon = (ImageView) mView.findViewById(R.id.iv_connect_wifi);

        setWifiButton.setOnClickListener(this);

        // The prompt format takes two values: the AP Wi-Fi name, then the app name.
        promptText.setText(String.format(getResources().getString(R.string.connect_wifi_prompt), apDevice.getApWifiName(), getResources().getString(R.string.app_name)));

        // Only a Chinese locale gets the first image; every other language gets the English
        // variant.
        if (getResources().getConfiguration().locale.getLanguage().equals("zh")) {
            wifiIcon.setImageResource(R.drawable.icon_connect_wifi);
        } else {
            wifiIcon.setImageResource(R.drawable.icon_connect_wifi_en);
        }
    }


    public void registerWifiReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.soldedex.ACK_RET_AP_START");
        filter.addAction("com.soldedex.RET_AP_START");
        filter.addAction("com.soldedex.RET_DEVICE_NOT_SUPPORT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // With RECEIVER_NOT_EXPORTED, the three com.soldedex actions arrive only when broadcast
            // from inside this app, while the connectivity broadcast still comes from the system.
            context.registerReceiver(wifiReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33 the app's signature permission does the same.
            context.registerReceiver(wifiReceiver, filter, "com.soldedex.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        registered = true;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_set_wifi:
                // If the phone is not yet on the AP network, the button opens system Wi-Fi
                // settings, and returning from there goes through onResume.
                if (wifiConnected) {
                    connectToDevice();
                } else {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                }
                break;
        }
    }

    private void connectToDevice() {
        if(isSwitchSingle) {
            showCheckingDialog();
            String gatewayIp = CommonUtils.getGatewayIp(context);
            String callID = gatewayIp.substring(gatewayIp.lastIndexOf(".")+1,gatewayIp.length());
            P2PManager.getInstance().sendApStart(callID,"0",1);
        }else{
            // The old dialog is dismissed before it is replaced, so only one is on screen.
            if (connectDialog != null) {
                connectDialog.dismiss();
            }
            connectDialog = new LoadingDialog(context);
            connectDialog.show();
            // 20 * 1000 ms, so the device has 20 seconds to answer before the listener runs.
            connectDialog.setTimeout(20 * 1000);
            connectDialog.setOnTimeoutListener(new LoadingDialog.TimeoutListener() {
                @Override
                public void onTimeout() {
                    // On timeout the socket is always shut; the phone moves to the home network
                    // only if the device acknowledged earlier, otherwise the user just gets a
                    // toast.
                    P2PSocketClient.getInstance(context).stopSend();
                    P2PSocketClient.getInstance(context).close();
                    if(deviceAcked) {
                        try {
                            NetworkUtil.getInstance().connectWifi(apDevice.getSsidName(), apDevice.getSsidPwd(), apDevice.getSsidType());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(context, WaitApConnectWifiActivity.class);
                        intent.putExtra("connectType", connectType);
                        intent.putExtra("apDeviceNetwork", apDevice);
                        startActivity(intent);

                    }else {
                        ToastUtil.show(MyApp.app, R.string.other_was_checking);
                    }

                }
            });
            // Sending comes after the dialog and its timeout exist, so a silent device still ends
            // in the timeout handler.
            sendConfigPacket();
        }
    }

    /**
     * This dialog's timeout only shows a toast; the receiver dismisses it on success or on a
     * not-supported broadcast, and resends happen only while it is showing.
     */
    public void showCheckingDialog(){
        if (timeoutDialog != null) {
            timeoutDialog.dismiss();
        }
        timeoutDialog = new LoadingDialog(context);
        timeoutDialog.show();
        timeoutDialog.setTimeout(20 * 1000);
        timeoutDialog.setOnTimeoutListener(new LoadingDialog.TimeoutListener() {
            @Override
            public void onTimeout() {
                ToastUtil.show(MyApp.app,R.string.other_was_checking);
            }
        });
    }


    /**
     * 更新wifi链接情况
     */
    public void refreshWifiStatus() {
        String ssid = NetworkUtil.getInstance().getConnectedSsid();
        // A null or empty SSID means no Wi-Fi connection, so the default prompt is restored.
        if(ssid==null || ssid.equals("")){
            wifiConnected = false;
            promptText.setText(String.format(getResources().getString(R.string.connect_wifi_prompt), apDevice.getApWifiName(), getResources().getString(R.string.app_name)));
            wifiNameText.setText(getResources().getString(R.string.no_connect_wifi));
        }else if(ssid.equals("<unknown ssid>") || ssid.equals("0x")){
            wifiConnected = false;
            promptText.setText(String.format(getResources().getString(R.string.connect_wifi_prompt), apDevice.getApWifiName(), getResources().getString(R.string.app_name)));
            wifiNameText.setText(getResources().getString(R.string.no_connect_wifi));
        }else {
            // The match must be exact; only here does the button switch to "next" and
            // wifiConnected become true.
            if (ssid.equals(apDevice.getApWifiName())) {
                promptText.setText(String.format(getResources().getString(R.string.connected_wifi), apDevice.getApWifiName()));
                setWifiButton.setText(getResources().getString(R.string.next));
                wifiNameText.setText(getResources().getString(R.string.current_wifi) + ssid);
                wifiConnected = true;
            } else {
                wifiConnected = false;
                promptText.setText(String.format(getResources().getString(R.string.connect_wifi_prompt), apDevice.getApWifiName(), getResources().getString(R.string.app_name)));
                wifiNameText.setText(getResources().getString(R.string.current_wifi) + ssid);
            }
        }

    }

    /** 发送配置包 **/
    public  void sendConfigPacket(){
        // When the phone is not on the AP network nothing is sent, and the connectDialog timeout
        // later shows a toast unless an earlier ack set deviceAcked.
        boolean connected = NetworkUtil.getInstance().isConnectedTo(apDevice.getApWifiName());
        if(connected) {
            // The packet carries the device id, home SSID, password, security type and the device
            // user password.
            byte[] content = P2PUtils.buildConfigPacket(apDevice.getDeviceId(), apDevice.getSsidName(), apDevice.getSsidPwd(), apDevice.getSsidType(), apDevice.getDeviceUserPwd());
            try {
                // Binds local port 8899, routes replies to ackHandler, then sends to port 8899 at
                // the AP address.
                P2PSocketClient.getInstance(context).bind(8899);
                P2PSocketClient.getInstance(context).setHandler(ackHandler);
                P2PSocketClient.getInstance(context).send(content, 8899, P2PUtils.getApIp(context), apDevice.getDeviceId());
            } catch (Exception e) {
                e.printStackTrace();
                // On a send failure the dialog is closed at once instead of waiting for the
                // timeout.
                connectDialog.dismiss();
                ToastUtil.show(MyApp.app, R.string.set_wifi_pwd_fail);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // This also runs on first display and on return from Wi-Fi settings, because
        // refreshWifiStatus has already set wifiConnected. Each resume replaces the dialog, and
        // its timeout, with a new one and sends again.
        if(wifiConnected){
            connectToDevice();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (registered) {
            context.unregisterReceiver(wifiReceiver);
            registered = false;
        }
        // The socket is shut on both routes, even if it was never bound.
        P2PSocketClient.getInstance(context).stopSend();
        P2PSocketClient.getInstance(context).close();
        // Cancelling the timeouts keeps their listeners from running after the fragment is gone.
        if(connectDialog!=null){
            connectDialog.cancelTimeout();
        }
        if(timeoutDialog!=null){
            timeoutDialog.cancelTimeout();
        }
    }


    /**
     * 跳转到Monitor
     */
    private void goToMonitor() {
        // A contact is inserted only when none is found for this account and AP name, so repeat
        // setups add no duplicates.
        if(ContactDao.findContact(context, AppConstants.accountId,apDevice.getApWifiName()) == null) {
            ContactInfo contactInfo = new ContactInfo(AppConstants.accountId, apDevice.getDeviceId(), apDevice.getApWifiName());
             ContactDao.insertContact(context,contactInfo);
        }
        Contact contact = new Contact();
        contact.contactName = apDevice.getApWifiName();
        contact.contactId = apDevice.getDeviceId();
        try {
            // The monitor reaches the device at the gateway address; if it does not resolve,
            // ipAddress stays unset.
            contact.ipAddress =InetAddress.getByName(CommonUtils.getGatewayIp(context));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setClass(context, MonitorActivity.class);
        intent.putExtra("contact", contact);
        // The monitor always gets connectType 1, whatever the field holds.
        intent.putExtra("connectType", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        ToastUtil.show(context, R.string.set_wifi_success);
        // The host activity finishes with result code 2.
        finishWithResult();
    }

    public void finishWithResult() {
        getActivity().setResult(2);
        getActivity().finish();
    }

    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity changes refresh the status, which can switch the button between
            // settings and connect.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
               refreshWifiStatus();
            }else if(intent.getAction().equals("com.soldedex.ACK_RET_AP_START")){
                String did = intent.getStringExtra("contactId");
                int result = intent.getIntExtra("result",-1);
                // Resends use the contactId from the broadcast and stop once timeoutDialog is
                // dismissed or gone.
                if(result == 9998) {//设备正在检测中,再发送一次
                    if(timeoutDialog!=null&&timeoutDialog.isShowing()) {
                        P2PManager.getInstance().sendApStart(did,"0",1);
                    }
                }
            }else if(intent.getAction().equals("com.soldedex.RET_AP_START")){
                String did = intent.getStringExtra("contactId");
                int result = intent.getIntExtra("result",-1);
                // Any non-zero result is ignored here; the checking dialog then times out with a
                // toast.
                if(result == 0){
                    if(timeoutDialog!=null&&timeoutDialog.isShowing()) {
                        timeoutDialog.dismiss();
                    }
                   goToMonitor();
                }
            }else if(intent.getAction().equals("com.soldedex.RET_DEVICE_NOT_SUPPORT")) {//不支持此功能
                if(timeoutDialog!=null&&timeoutDialog.isShowing()) {
                    timeoutDialog.dismiss();
                }
                ToastUtil.show(context, R.string.device_not_support);
                // Finishes the host activity, so setup ends here.
                getActivity().finish();
            }
        }
    };

    public Handler ackHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Replies for any device id other than apDevice's are ignored.
            Bundle parm = msg.getData();
            int result =  parm.getInt("result");

            String did = parm.getString("deviceId");
            if(did.equals(apDevice.getDeviceId())) {
                // A zero result only records the ack; moving on is left to result 100 or to the
                // connectDialog timeout.
                if (result == 0) {
                    //设备在ready状态可以接受配置包了

                    deviceAcked = true;
                }else if(result == 255){
                    // Result 255 counts only while connectDialog is showing: the phone rejoins the
                    // home network but stays on this screen.
                    if(connectDialog!=null&&connectDialog.isShowing()) {
                        connectDialog.dismiss();
                        ToastUtil.show(context, getResources().getString(R.string.device_not_support));
                        try {
                            NetworkUtil.getInstance().connectWifi(apDevice.getSsidName(), apDevice.getSsidPwd(), apDevice.getSsidType());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }else if (result == 100) {
                    //已经成功发送设备信息，手机去引导配置wifi
                    if(connectDialog!=null&&connectDialog.isShowing()) {
                        // The timeout is cancelled along with the dismiss so its listener cannot
                        // start WaitApConnectWifiActivity a second time.
                        connectDialog.dismiss();
                        connectDialog.cancelTimeout();
                        P2PSocketClient.getInstance(context).stopSend();
                        P2PSocketClient.getInstance(context).close();
                        try {
                            NetworkUtil.getInstance().connectWifi(apDevice.getSsidName(), apDevice.getSsidPwd(), apDevice.getSsidType());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(context, WaitApConnectWifiActivity.class);
                        intent.putExtra("apDeviceNetwork", apDevice);
                        intent.putExtra("connectType", connectType);
                        startActivity(intent);
                    }

                }
            }
        }
    };

}
