/*
 * Runs the waiting screen shown while a device joins Wi-Fi after setup through its own access
 * point. initFromIntent reads the target device and connect type, then starts an ApServer on port
 * 9988 whose Handler receives the device's report. A report from the expected device id builds or
 * updates a Contact and hands off to ConfigurationDeviceActivity. A LoadingView timeout, a port
 * bind error or the user's exit choice each broadcast a result action and finish. The listen
 * button skips the wait and hands off at once. The shared fields apDeviceNetwork, connectType and
 * contact must be set by initFromIntent before any of these paths run.
 */
package com.landalia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.data.Contact;
import com.landalia.data.PreferenceStore;
import com.landalia.entity.ApDeviceNetwork;
import com.landalia.global.ContactCache;
import com.landalia.global.AppConstants;
import com.landalia.util.ApServer;
import com.landalia.util.ToastUtil;
import com.landalia.widget.LoadingView;
import com.landalia.widget.ConfirmDialog;
import com.landalia.widget.ConfirmDialog2;
import com.p2p.core.P2PManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class WaitApConnectWifiActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set in onCreate before initFromIntent, because the ApServer and every toast and dialog are
     * built with it.
     */
    private Context context;
    ImageView backButton;
    ConfirmDialog2 exitDialog;
    TextView notListenText;
    ConfirmDialog failDialog;
    LoadingView loadView;
    Button listenButton;
    ApServer apServer;

    /**
     * Guards initFromIntent so that a later onNewIntent refreshes the extras without starting a
     * second ApServer.
     */
    private boolean initialized = false;
    boolean isListening = false;

    /**
     * Fires when the loading view gives up waiting for the device report. It broadcasts the failed
     * action first so other screens learn of the failure. Only connectType 2 reopens
     * NetworkModeActivity, passing the same connectType on. The screen then finishes in every
     * case.
     */
    LoadingView.PercentListener loadingListener = new LoadingView.PercentListener() {
        @Override
        public void onTimeout() {
            ToastUtil.showToast(context, R.string.other_was_checking);
            Intent intent = new Intent();
            intent.setAction("com.soldedex.RADAR_SET_WIFI_FAILED");
            sendBroadcast(intent);
            if (connectType == 2) {
                Intent intent1 = new Intent(context, NetworkModeActivity.class);
                intent1.putExtra("connectType", connectType);
                startActivity(intent1);
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // These flags let the waiting screen appear over the lock screen and keep the display on
        // for the whole wait.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_wait_ap_connect_wifi);
        context = this;
        // Must run before saveStartTime, which dereferences the apDeviceNetwork that this call
        // loads from the intent.
        initFromIntent();
        initViews();
        saveStartTime();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent inside initFromIntent sees the new extras.
        // saveStartTime is not called again, so the stored start time stays from the first
        // creation.
        setIntent(intent);
        initFromIntent();
    }

    void initFromIntent() {
        apDeviceNetwork = (ApDeviceNetwork) getIntent().getSerializableExtra("apDeviceNetwork");
        // Falls back to 1 when the extra is absent. Only the value 2 changes behaviour on timeout.
        connectType = getIntent().getIntExtra("connectType", 1);
        if (!initialized) {
            apServer = new ApServer(context, 9988);
            // The handler is attached before start so the server has a target for its first
            // message.
            initServerHandler();
            apServer.start();
            initialized = true;
        }
    }

    private void saveStartTime() {
        Long startTime = System.currentTimeMillis();
        // Stores the current epoch milliseconds under the AP's Wi-Fi name. It needs a non-null
        // apDeviceNetwork from the intent.
        PreferenceStore.getInstance().setApStartTime(context, apDeviceNetwork.getApWifiName(), startTime);
    }

    public void initViews() {
        backButton = (ImageView) findViewById(R.id.back_btn);
        loadView = (LoadingView) findViewById(R.id.load_view);
        listenButton = (Button) findViewById(R.id.bt_listen);
        notListenText = (TextView) findViewById(R.id.tx_not_listen);
        backButton.setOnClickListener(this);
        listenButton.setOnClickListener(this);
        notListenText.setOnClickListener(this);
        notListenText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // The timeout listener is registered here, before loading starts, so a timeout cannot be
        // missed.
        loadView.setPercentListener(loadingListener);
        // Starts the loading animation 500 ms after the views are set up, on the thread that runs
        // initViews.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadView.startLoading();
            }
        }, 500);
    }

    @Override
    public int getPageId() {
        return 93;
    }

    void initServerHandler() {
        // The no-argument Handler binds to the looper of the thread calling initServerHandler,
        // which is the main thread via onCreate, so UI work in handleMessage runs on that thread.
        apServer.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ApServer.MSG_DEVICE_REPORT: {
                        Bundle bundle = msg.getData();
                        String contactId = bundle.getString("contactId");
                        // Reports from any other device id are ignored and the server keeps
                        // listening. apDeviceNetwork must be non-null here.
                        if (apDeviceNetwork.getDeviceId().equals(contactId)) {
                            if (apServer != null) {
                                // The server is stopped on the first matching report, so later
                                // reports are not handled twice.
                                apServer.stop();
                            }
                            Intent intent = new Intent();
                            intent.setAction("com.soldedex.RADAR_SET_WIFI_SUCCESS");
                            sendBroadcast(intent);
                            String frag = bundle.getString("frag");
                            ipFlag = bundle.getString("ipFlag");
                            String ip = bundle.getString("ip");
                            int type = bundle.getInt("type", 0);
                            int subType = bundle.getInt("subType", 0);
                            // Unlike type and subType, customId has no explicit default, so getInt
                            // returns 0 when the key is missing.
                            int customId = bundle.getInt("customId");
                            String mac = bundle.getString("mac");
                            Contact localContact = ContactCache.getInstance().getContact(contactId);
                            Contact newContact;
                            // A contact already in the cache is modified in place. It keeps its
                            // name, type and subType and only gets fresh passwords, status,
                            // capability, customId and MAC.
                            if (localContact != null) {
                                newContact = localContact;
                                newContact.userPassword = apDeviceNetwork.getDeviceUserPwd();
                                newContact.contactPassword = P2PManager.getInstance().encodePassword(apDeviceNetwork.getDeviceUserPwd());
                                newContact.setStatus(1);
                                newContact.setCapability(15);
                                newContact.setCustomId(customId);
                                newContact.setMac(mac);
                            } else {
                                newContact = new Contact();
                                newContact.contactName = contactId;
                                newContact.contactId = contactId;
                                newContact.source = AppConstants.DEFAULT_SOURCE;
                                newContact.contactType = type;
                                newContact.subType = subType;
                                newContact.userPassword = apDeviceNetwork.getDeviceUserPwd();
                                newContact.contactPassword = P2PManager.getInstance().encodePassword(apDeviceNetwork.getDeviceUserPwd());
                                newContact.setCapability(15);
                                newContact.setStatus(1);
                                newContact.setCustomId(customId);
                                newContact.setMac(mac);
                            }
                            try {
                                newContact.ipAddress = InetAddress.getByName(ip);
                            } catch (UnknownHostException e) {
                                e.printStackTrace();
                            }
                            contact = newContact;
                            // The extras passed here match those sent by the listen button, so
                            // ConfigurationDeviceActivity receives the same keys on both paths.
                            Intent intent1 = new Intent(context, ConfigurationDeviceActivity.class);
                            intent1.putExtra("contact", contact);
                            intent1.putExtra("isAp", true);
                            intent1.putExtra("apDeviceNetwork", apDeviceNetwork);
                            intent1.putExtra("visitorPwd", apDeviceNetwork.getVisitorPwd());
                            intent1.putExtra("visitorUserPwd", apDeviceNetwork.getVisitorUserPwd());
                            intent1.putExtra("connectType", connectType);
                            startActivity(intent1);
                            finish();
                        }
                        break;
                    }
                    // The server could not take its port. The user is told, the failed action is
                    // broadcast and the screen closes without waiting for the timeout. Message
                    // types other than these two are ignored.
                    case ApServer.MSG_BIND_ERROR: {
                        Log.e("my","HANDLER_MESSAGE_BIND_ERROR");
                        ToastUtil.showToast(context, R.string.port_is_occupied);
                        Intent intent =new Intent();
                        intent.setAction("com.soldedex.RADAR_SET_WIFI_FAILED");
                        sendBroadcast(intent);

                        finish();
                        break;
                    }

                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        // Stops the server if the activity is destroyed before a report has already stopped it.
        if (apServer != null) {
            apServer.stop();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            //返回按钮，提示放弃添加
            if (exitDialog == null || !exitDialog.isShowing()) {
                exitDialog = new ConfirmDialog2(context, R.color.selector_blue_text_button, R.color.selector_gray_text_button);
                exitDialog.setMessage(getResources().getString(R.string.give_up_add_device));
                exitDialog.setConfirmText(getResources().getString(R.string.exit));
                exitDialog.setCancelText(getResources().getString(R.string.continue_to_wait));
                exitDialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction("com.soldedex.EXIT_ADD_DEVICE");
                        sendBroadcast(intent);
                        finish();
                    }
                });
                exitDialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitDialog.dismiss();
                    }
                });
                exitDialog.show();
            }
        } else if (v.getId() == R.id.bt_listen) {
            //立即监看按钮
            Intent intent = new Intent();
            // The success action is broadcast even though the device has not reported yet.
            intent.setAction("com.soldedex.RADAR_SET_WIFI_SUCCESS");
            sendBroadcast(intent);
            // No device report has arrived yet, so a contact is built from the setup data alone.
            // Unlike a report, this leaves customId, MAC, IP, type and subType unset.
            if (contact == null) {
                Contact localContact = ContactCache.getInstance().getContact(apDeviceNetwork.getDeviceId());
                Contact newContact;
                if (localContact != null) {
                    newContact = localContact;
                    newContact.userPassword = apDeviceNetwork.getDeviceUserPwd();
                    newContact.contactPassword = P2PManager.getInstance().encodePassword(apDeviceNetwork.getDeviceUserPwd());
                    newContact.setStatus(1);
                    newContact.setCapability(15);
                } else {
                    newContact = new Contact();
                    newContact.contactName = apDeviceNetwork.getDeviceId();
                    newContact.contactId = apDeviceNetwork.getDeviceId();
                    newContact.userPassword = apDeviceNetwork.getDeviceUserPwd();
                    newContact.contactPassword = P2PManager.getInstance().encodePassword(apDeviceNetwork.getDeviceUserPwd());
                    newContact.source = AppConstants.DEFAULT_SOURCE;
                    newContact.setStatus(1);
                    newContact.setCapability(15);
                }

                contact = newContact;
            }
            Intent intent1 = new Intent(context, ConfigurationDeviceActivity.class);
            intent1.putExtra("contact", contact);
            intent1.putExtra("isAp", true);
            intent1.putExtra("apDeviceNetwork", apDeviceNetwork);
            intent1.putExtra("visitorPwd", apDeviceNetwork.getVisitorPwd());
            intent1.putExtra("visitorUserPwd", apDeviceNetwork.getVisitorUserPwd());
            intent1.putExtra("connectType", connectType);
            startActivity(intent1);
            finish();
        } else if (v.getId() == R.id.tx_not_listen) {
            //暂不监听
            showConnectFailDialog();
        }
    }

    private void showConnectFailDialog() {
        // Shown only when no fail dialog is already visible. Its button listener does nothing
        // itself.
        if (failDialog == null || !failDialog.isShowing()) {
            failDialog = new ConfirmDialog(context);
            failDialog.setContentText(getResources().getString(R.string.connect_wifi_fail));
            failDialog.setContentGravity(Gravity.CENTER);
            failDialog.setButtonText(getResources().getString(R.string.i_get_it));
            failDialog.setOnButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            failDialog.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is consumed on ACTION_DOWN and returns true, so the activity is
        // not closed directly. It shows the same exit prompt as the back button, built with
        // ConfirmDialog2's default colours.
        if (keyCode == KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN) {
            if (exitDialog == null || !exitDialog.isShowing()) {
                exitDialog = new ConfirmDialog2(context);
                exitDialog.setMessage(getResources().getString(R.string.give_up_add_device));
                exitDialog.setConfirmText(getResources().getString(R.string.exit));
                exitDialog.setCancelText(getResources().getString(R.string.continue_to_wait));
                exitDialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction("com.soldedex.EXIT_ADD_DEVICE");
                        sendBroadcast(intent);
                        finish();
                    }
                });
                exitDialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitDialog.dismiss();
                    }
                });
                exitDialog.show();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    /**
     * Stays null until a matching device report arrives or the listen button builds one.
     */
    private Contact contact;
    private ApDeviceNetwork apDeviceNetwork;
    int connectType;
    /**
     * Taken from the device report. It is written here but not read anywhere in this class.
     */
    private String ipFlag;

    /**
     * Starts false and is set to false again in onDestroy.
     */
    boolean isActive = false;


}
