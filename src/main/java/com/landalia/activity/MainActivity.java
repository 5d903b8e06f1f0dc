/*
 * Keeps contacts as a copy of ContactCache, which loadContacts() reloads at start, on the two
 * contact broadcasts and after edits; DeviceAdapter draws its rows from that list. With an account
 * id set, onCreate syncs devices, starts the device update checks for the listed ids and runs the
 * once-a-day app update check; without one, the sign-in area shows. WeChat sign-in returns its
 * code through accessTokenReceiver, and Facebook sign-in completes through onActivityResult. The
 * tabs switch between the list and two fragments made on first use.
 */
package com.landalia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.data.Contact;
import com.landalia.data.PreferenceStore;
import com.landalia.entity.FBLoginResult;
import com.landalia.entity.WXUserInfo;
import com.landalia.devicesync.DeviceSyncManager;
import com.landalia.devicesync.DeviceSyncUploader;
import com.landalia.fragment.KeyboardFrag;
import com.landalia.fragment.UtilsFrag;
import com.landalia.global.AppConstants;
import com.landalia.global.CheckDeviceUpdateService;
import com.landalia.global.ContactCache;
import com.landalia.listener.SyncCallback;
import com.landalia.listener.ThirdPartyLoginListener;
import com.landalia.util.AppUpdateManager;
import com.landalia.util.CommonUtils;
import com.landalia.util.DeviceUpdateChecker;
import com.landalia.util.PlaybackEntry;
import com.landalia.util.PlayerNavigator;
import com.landalia.util.ToastUtil;
import com.landalia.widget.EditDeviceDialog;
import com.libhttp.entity.AppUpdateResult;
import com.libhttp.entity.ThirdPartyLoginResult;
import com.libhttp.subscribers.SubscriberListener;
import com.p2p.core.network.ApiManager;
import com.social.LoginPlatform;
import com.social.login.FacebookLoginManager;
import com.soldedex.wxapi.WxLoginTask;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * Home screen and launcher: the device list of the signed-in account (the sign-in while none is),
 * the alarm-record and album tabs, and the entries to adding devices, LAN devices, About, Mall and
 * Help. At start it syncs the devices with the cloud and starts the update and location checks.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The automatic app-update check runs at most once a day.
     */
    private static final long AUTO_CHECK_UPDATE_INTERVAL = 24 * 60 * 60 * 1000L;

    private Context context;
    private View devicesLayout;
    private View loginLayout;
    private View tabContent;
    private ListView deviceList;
    private PtrFrameLayout ptrFrame;
    private Button devicesTab;
    private Button alarmTab;
    private Button albumTab;
    private DeviceAdapter adapter;
    /**
     * Shared by the adapter and the item click; only loadContacts changes it, replacing the whole
     * content from ContactCache.
     */
    private final List<Contact> contacts = new ArrayList<Contact>();
    private KeyboardFrag alarmFrag;
    private UtilsFrag albumFrag;
    /**
     * Made on first use by wxApi().
     */
    private IWXAPI wxApi;
    /**
     * Kept so onActivityResult can pass the result to the Facebook login in progress; null until
     * the first Facebook sign-in.
     */
    private FacebookLoginManager<FBLoginResult> fbLoginManager;

    /**
     * refresh.contants (the cache reloaded) and ADD_CONTACT_SUCCESS (a device added) both reload
     * the list from ContactCache.
     */
    private BroadcastReceiver contactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadContacts();
        }
    };

    /**
     * The WeChat sign-in code from WXEntryActivity: exchanged for the user's info, which signs in
     * through WxLoginTask.
     */
    private BroadcastReceiver accessTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // With no user info there is nothing to sign in with, so the broadcast is dropped.
            String userInfo = wxApi().getUserInfo(intent.getStringExtra("code"));
            if (userInfo == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject(userInfo);
                WXUserInfo info = new WXUserInfo();
                // optString gives empty text for missing keys, so a partial answer still reaches
                // WxLoginTask.
                info.unionid = json.optString("unionid");
                info.nickname = json.optString("nickname");
                info.headimgurl = json.optString("headimgurl");
                new WxLoginTask(context, info, "", "", WxLoginTask.loginTypeOne).execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        initViews();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.soldedex.refresh.contants");
        filter.addAction("com.soldedex.ADD_CONTACT_SUCCESS");
        registerReceiver(contactReceiver, filter);
        registerReceiver(accessTokenReceiver, new IntentFilter("com.soldedex.GetAccessTokenTask"));
        // Loaded before the sync, so the device update check gets the ids already cached.
        loadContacts();
        selectTab(devicesTab);
        // Everything below needs a signed-in account.
        if (!TextUtils.isEmpty(AppConstants.accountId)) {
            startSync();
            // Example: three cached devices give an array of their three ids; with none, the
            // per-device check is skipped.
            if (contacts.size() > 0) {
                String[] ids = new String[contacts.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = contacts.get(i).contactId;
                }
                CheckDeviceUpdateService.startCheck(context, ids);
            }
            DeviceUpdateChecker.getInstance().checkDeviceUpdate();
            autoCheckAppUpdate();
        }
    }

    private void initViews() {
        devicesLayout = findViewById(R.id.ll_devices);
        loginLayout = findViewById(R.id.ll_login);
        tabContent = findViewById(R.id.fl_tab_content);
        deviceList = (ListView) findViewById(R.id.lv_devices);
        // The no-device view shows while the list is empty.
        deviceList.setEmptyView(findViewById(R.id.tv_no_device));
        adapter = new DeviceAdapter();
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = contacts.get(position);
                Intent intent = new Intent();
                intent.putExtra("contact", contact);
                // 0 means the normal network rather than a hotspot; the navigator fills in which
                // screen to open.
                intent.putExtra("connectType", 0);
                PlayerNavigator.getInstance().resolveMonitorIntent(context, contact, intent);
                startActivity(intent);
            }
        });
        ptrFrame = (PtrFrameLayout) findViewById(R.id.ptr_devices);
        ptrFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Pull to refresh reruns the same sync, and endPull closes the spinner on finish
                // or error.
                startSync();
            }
        });
        devicesTab = (Button) findViewById(R.id.btn_tab_devices);
        alarmTab = (Button) findViewById(R.id.btn_tab_alarm);
        albumTab = (Button) findViewById(R.id.btn_tab_album);
        devicesTab.setOnClickListener(this);
        alarmTab.setOnClickListener(this);
        albumTab.setOnClickListener(this);
        findViewById(R.id.btn_login_wechat).setOnClickListener(this);
        findViewById(R.id.btn_login_facebook).setOnClickListener(this);
        findViewById(R.id.btn_add_device).setOnClickListener(this);
        findViewById(R.id.btn_local_devices).setOnClickListener(this);
        findViewById(R.id.btn_about).setOnClickListener(this);
        findViewById(R.id.btn_mall).setOnClickListener(this);
        findViewById(R.id.btn_help).setOnClickListener(this);
    }

    /**
     * Shows the devices ContactCache holds for the signed-in account, and the sign-in while no
     * account is active.
     */
    private void loadContacts() {
        contacts.clear();
        contacts.addAll(ContactCache.getInstance().getContacts());
        adapter.notifyDataSetChanged();
        // Sign-in shows only while no account id is set.
        loginLayout.setVisibility(TextUtils.isEmpty(AppConstants.accountId) ? View.VISIBLE : View.GONE);
    }

    /**
     * Syncs the devices with the cloud; the changed devices come back through refresh.contants.
     */
    private void startSync() {
        new DeviceSyncManager(context).startSync(new SyncCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(String code, Throwable e) {
                endPull();
            }

            @Override
            public void onFinish() {
                endPull();
            }
        });
    }

    private void endPull() {
        // The sync started by onCreate runs without the pull spinner, so refreshComplete is called
        // only while the spinner shows.
        if (ptrFrame.isRefreshing()) {
            ptrFrame.refreshComplete();
        }
    }

    /**
     * Asks the cloud for a newer app at most once in AUTO_CHECK_UPDATE_INTERVAL and offers it.
     */
    private void autoCheckAppUpdate() {
        long now = System.currentTimeMillis();
        // Example: a last check 23 hours ago is less than 86,400,000 ms, so nothing is asked; one
        // 25 hours ago runs a check.
        if (now - PreferenceStore.getInstance().getLastAutoCheckUpdateTime(context) < AUTO_CHECK_UPDATE_INTERVAL) {
            return;
        }
        // The time is stored before the request, so a failed or ignored answer still waits a day.
        PreferenceStore.getInstance().setLastAutoCheckUpdateTime(now, context);
        ApiManager.getInstance().checkAppUpdate(new SubscriberListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onNext(Object o) {
                AppUpdateResult result = (AppUpdateResult) o;
                // The update is offered only for error code "0" with update flag 1, and only while
                // the page is still open.
                if ("0".equals(result.getError_code()) && result.getUpdateFlag() == 1 && !isFinishing()) {
                    AppUpdateManager.getInstance().showUpdateDialog(context, result);
                }
            }

            @Override
            public void onError(String msg, Throwable e) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_tab_devices:
            case R.id.btn_tab_alarm:
            case R.id.btn_tab_album:
                // All three tabs share selectTab, which tells them apart by object identity.
                selectTab((Button) v);
                break;
            case R.id.btn_login_wechat:
                // The code comes back through the GetAccessTokenTask broadcast.
                wxApi().sendReq(new SendAuth.Req());
                break;
            case R.id.btn_login_facebook:
                signInWithFacebook();
                break;
            case R.id.btn_add_device:
                startActivity(new Intent(context, ChooseAddDeviceWayActivity.class));
                break;
            case R.id.btn_local_devices:
                startActivity(new Intent(context, LocalDeviceListActivity.class));
                break;
            case R.id.btn_about:
                startActivity(new Intent(context, AboutActivity.class));
                break;
            case R.id.btn_mall:
                startActivity(new Intent(context, MallActivity.class));
                break;
            case R.id.btn_help:
                // Help reuses MallActivity with the stored help URL.
                Intent help = new Intent(context, MallActivity.class);
                help.putExtra("isHelpUrl", true);
                help.putExtra("url", PreferenceStore.getInstance().getHelpUrl(context));
                startActivity(help);
                break;
            default:
                break;
        }
    }

    /**
     * The device list is part of this screen; the alarm and album tabs are fragments made on first
     * use and then shown or hidden.
     */
    private void selectTab(Button tab) {
        devicesTab.setSelected(tab == devicesTab);
        alarmTab.setSelected(tab == alarmTab);
        albumTab.setSelected(tab == albumTab);
        devicesLayout.setVisibility(tab == devicesTab ? View.VISIBLE : View.GONE);
        tabContent.setVisibility(tab == devicesTab ? View.GONE : View.VISIBLE);
        // The device list needs no fragment work.
        if (tab == devicesTab) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Only the chosen tab's fragment is created, and only once; the other stays null until its
        // tab is picked, and showOrHide skips it meanwhile.
        if (tab == alarmTab && alarmFrag == null) {
            alarmFrag = new KeyboardFrag();
            transaction.add(R.id.fl_tab_content, alarmFrag);
        } else if (tab == albumTab && albumFrag == null) {
            albumFrag = new UtilsFrag();
            transaction.add(R.id.fl_tab_content, albumFrag);
        }
        showOrHide(transaction, alarmFrag, tab == alarmTab);
        showOrHide(transaction, albumFrag, tab == albumTab);
        transaction.commit();
    }

    private void showOrHide(FragmentTransaction transaction, Fragment fragment, boolean show) {
        if (fragment == null) {
            return;
        }
        if (show) {
            transaction.show(fragment);
        } else {
            transaction.hide(fragment);
        }
    }

    private void openSettings(Contact contact) {
        Intent intent = new Intent(context, MainControlActivity.class);
        intent.putExtra("contact", contact);
        intent.putExtra("type", contact.contactType);
        intent.putExtra("connectType", 0);
        // false: opened from the list, not from a live view.
        intent.putExtra("isMonitor", false);
        startActivity(intent);
    }

    private IWXAPI wxApi() {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
        }
        return wxApi;
    }

    /**
     * Facebook sign-in: a bound user is signed in by the login's success step; an unbound one
     * (10902002, as for WeChat) goes to binding with the Facebook user.
     */
    private void signInWithFacebook() {
        final FBLoginResult fbUser = new FBLoginResult();
        fbLoginManager = new FacebookLoginManager<>(LoginPlatform.FACEBOOK);
        fbLoginManager.login(WxLoginTask.loginTypeOne, fbUser, new ThirdPartyLoginListener<ThirdPartyLoginResult>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(ThirdPartyLoginResult result) {
                // The manager completes the sign-in itself.
                fbLoginManager.onLoginSuccess(MainActivity.this, result, fbUser);
            }

            @Override
            public void onError(String code, Throwable t) {
                if ("10902002".equals(code)) {
                    Intent intent = new Intent(context, WXBindActivity.class);
                    // The Facebook user goes along so the binding screen can use it; any other
                    // code is shown in the error toast.
                    intent.putExtra("fbUserInfo", fbUser);
                    startActivity(intent);
                } else {
                    ToastUtil.show(context, CommonUtils.formatString(R.string.operator_error, code));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login completes through the activity result.
        if (fbLoginManager != null) {
            // Every result is forwarded once a Facebook sign-in has been started.
            fbLoginManager.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    private void openShare(Contact contact) {
        Intent intent = new Intent(context, ShareAndVisitorListActivity.class);
        intent.putExtra("contact", contact);
        startActivity(intent);
    }

    /**
     * Rename: stored and pushed to the cloud. Delete: removed here and in the cloud.
     */
    private void openEdit(Contact contact) {
        final EditDeviceDialog dialog = new EditDeviceDialog(context, contact);
        dialog.setListener(new EditDeviceDialog.OnEditListener() {
            @Override
            public void onDelete(Contact c) {
                ContactCache.getInstance().deleteContact(c);
                // The delete sent to the cloud carries the device's stored modify time.
                DeviceSyncUploader.getInstance().removeDevice(c.contactId, c.getModifyTime());
                loadContacts();
            }

            @Override
            public void onSave(Contact c, String newName) {
                c.contactName = newName;
                // The modify time, in whole seconds, is refreshed before saving and pushing, so
                // the cloud copy carries the time of the rename.
                c.setModifyTime(String.valueOf(System.currentTimeMillis() / 1000));
                ContactCache.getInstance().updateContact(c);
                DeviceSyncUploader.getInstance().pushDevice(c);
                dialog.dismiss();
                loadContacts();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers registered in onCreate are dropped here.
        unregisterReceiver(contactReceiver);
        unregisterReceiver(accessTokenReceiver);
    }

    @Override
    public int getPageId() {
        // Reported by BaseActivity as page_1.
        return 1;
    }

    /**
     * Draws contacts and is the single click listener for every row button; each button finds its
     * contact through the view's tag.
     */
    class DeviceAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Listeners are attached once per inflated row; recycled rows keep them.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_home_device, parent, false);
                view.findViewById(R.id.btn_device_playback).setOnClickListener(this);
                view.findViewById(R.id.btn_device_settings).setOnClickListener(this);
                view.findViewById(R.id.btn_device_share).setOnClickListener(this);
                view.findViewById(R.id.btn_device_edit).setOnClickListener(this);
            }
            Contact contact = contacts.get(position);
            ((TextView) view.findViewById(R.id.tv_device_name)).setText(contact.contactName);
            ((TextView) view.findViewById(R.id.tv_device_id)).setText(contact.contactId);
            // Tags are set again on every bind because a recycled row may have shown another
            // contact.
            view.findViewById(R.id.btn_device_playback).setTag(contact);
            view.findViewById(R.id.btn_device_settings).setTag(contact);
            view.findViewById(R.id.btn_device_share).setTag(contact);
            view.findViewById(R.id.btn_device_edit).setTag(contact);
            return view;
        }

        @Override
        public void onClick(View v) {
            Contact contact = (Contact) v.getTag();
            switch (v.getId()) {
                case R.id.btn_device_playback:
                    PlaybackEntry.open(context, contact);
                    break;
                case R.id.btn_device_settings:
                    openSettings(contact);
                    break;
                case R.id.btn_device_share:
                    openShare(contact);
                    break;
                case R.id.btn_device_edit:
                    openEdit(contact);
                    break;
                default:
                    break;
            }
        }
    }
}
