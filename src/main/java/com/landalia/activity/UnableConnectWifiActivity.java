/*
 * Hosts the Wi-Fi connection guide as two fragments, a connecting page and a manual-connect page.
 * switchPage selects between them, sets the title, and passes the network, connect type and
 * isSwitchSingle values taken from the launch intent. A receiver switches to the manual page on
 * request and closes the activity on add success, Wi-Fi set success or failure, or exit. Back on
 * the manual page returns to the connecting page; Back on the connecting page closes.
 */
package com.landalia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.entity.ApDeviceNetwork;
import com.landalia.fragment.ManualConnectWifiFrag;
import com.landalia.fragment.UnableConnectWifiFrag;

/**
 * 无法连接WiFi时的指引界面，包含正在连接页和手动连接页
 */
public class UnableConnectWifiActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private TextView titleText;
    private UnableConnectWifiFrag unableConnectWifiFrag;
    private ManualConnectWifiFrag manualConnectWifiFrag;
    /**
     * Read by the back button to choose between closing and going back to the connecting page.
     */
    int connectStep = 0;//当前页面，0：正在连接页，1：手动连接页
    /**
     * May be null if the intent carries no "apDeviceNetwork"; it is passed on to both fragments as
     * it is.
     */
    private ApDeviceNetwork apDeviceNetwork;
    int connectType;//连接方式，默认为1
    boolean isSwitchSingle;
    boolean receiverRegistered = false;

    /**
     * One action switches to the manual page, and the other four each close the activity.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.soldedex.REPLACE_MANUAL_CONNECT_WIFI"))//切换到手动连接页面
                switchPage(1);
            else if (intent.getAction().equals("com.soldedex.ADD_CONTACT_SUCCESS"))//添加成功后
                finish();
            else if (intent.getAction().equals("com.soldedex.RADAR_SET_WIFI_SUCCESS"))//设置WiFi成功
                finish();
            else if (intent.getAction().equals("com.soldedex.EXIT_ADD_DEVICE")) //退出添加设备
                finish();
            else if (intent.getAction().equals("com.soldedex.RADAR_SET_WIFI_FAILED"))//设置WiFi失败
                finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unable_connect_wifi);
        connectType = getIntent().getIntExtra("connectType", 1);
        isSwitchSingle = getIntent().getBooleanExtra("isSwitchSingle", false);
        // Read before initViews and switchPage, so the first fragment gets these values in its
        // arguments.
        apDeviceNetwork = (ApDeviceNetwork) getIntent().getSerializableExtra("apDeviceNetwork");

        initViews();
        // Always opens on the connecting page, since connectStep starts at 0.
        switchPage(connectStep);
        // Registered after the first page is shown and unregistered in onDestroy.
        registerBroadcastReceiver();//注册接收器
    }

    public void initViews() {
        titleText = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
    }

    public void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.soldedex.REPLACE_MANUAL_CONNECT_WIFI");//切换到手动连接页面
        intentFilter.addAction("com.soldedex.ADD_CONTACT_SUCCESS");//添加成功后
        intentFilter.addAction("com.soldedex.RADAR_SET_WIFI_SUCCESS");//设置WiFi成功
        intentFilter.addAction("com.soldedex.EXIT_ADD_DEVICE"); //退出添加设备
        intentFilter.addAction("com.soldedex.RADAR_SET_WIFI_FAILED");//设置WiFi失败
        registerReceiver(receiver, intentFilter);
        receiverRegistered = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                // Back from the manual page goes to the connecting page instead of closing.
                if (connectStep == 0)
                    finish();
                else
                    switchPage(0);
                break;
        }
    }

    /**
     * 切换到连接Wifi页和手动连接Wifi页
     *
     * @param step 0：正在连接页，其他：手动连接页
     */
    public void switchPage(int step){
        // Updated before the fragment is shown, so Back sees the new page at once.
        this.connectStep = step;
        // A new bundle is built on every call, but it is applied only when a fragment is first
        // created; a reused fragment keeps its first arguments.
        Bundle bundle = new Bundle();
        bundle.putSerializable("apDeviceNetwork", apDeviceNetwork);
        bundle.putInt("connectType", connectType);
        bundle.putBoolean("isSwitchSingle", isSwitchSingle);
        if (step == 0)
            showConnectingFragment(bundle);
        else
            showManualConnectFragment(bundle);
    }

    /**
     * 显示正在连接Wifi的页面
     *
     * @param bundle 页面参数
     */
    public void showConnectingFragment(Bundle bundle) {
        titleText.setText(getResources().getString(R.string.connecting_to));
        // Each fragment is created once and then reused on later switches.
        if (unableConnectWifiFrag == null) {
            unableConnectWifiFrag = new UnableConnectWifiFrag();
            unableConnectWifiFrag.setArguments(bundle);
        }
        replaceFragment(R.id.fragContainer, unableConnectWifiFrag, "unableConnectWifiFrag");
    }

    /**
     * 显示手动连接Wifi的页面
     *
     * @param bundle 页面参数
     */
    public void showManualConnectFragment(Bundle bundle) {
        titleText.setText(getResources().getString(R.string.choosee_device_wifi));
        // Created on the first switch to the manual page, whether that comes from the receiver or
        // from a direct call.
        if (manualConnectWifiFrag == null) {
            manualConnectWifiFrag = new ManualConnectWifiFrag();
            manualConnectWifiFrag.setArguments(bundle);
        }
        replaceFragment(R.id.fragContainer, manualConnectWifiFrag, "manualConnectWifiFrag");
    }

    /**
     * 切换到指定的Fragment
     *
     * @param fragmentContainerId 容器ID
     * @param fragment 要显示的Fragment
     * @param tag Fragment的标签
     */
    public void replaceFragment(final int fragmentContainerId, final Fragment fragment, String tag) {
        try {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // The tag lets each fragment be looked up in the manager by the name passed here.
            transaction.replace(fragmentContainerId, fragment, tag);
            transaction.commitAllowingStateLoss();
            // Runs the replacement at once rather than on a later main-loop pass, after state is
            // saved too, so the page follows connectStep and the title. Other exceptions are
            // printed and ignored.
            manager.executePendingTransactions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded by the flag so that only a registered receiver is unregistered.
        if (receiverRegistered) {
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    @Override
    public int getPageId() {
        return 94;
    }
}
