/*
 * Hosts a two-step binding flow for a login passed in as either the "wxUserInfo" or the
 * "fbUserInfo" extra, and the first extra takes priority when both are set. onCreate shows the
 * before-bind fragment and passes the login on to it. When that fragment reports onBindAction, it
 * is replaced by the bind fragment with the same extra. Fragments drive a shared loading dialog
 * through two broadcasts, which the receiver maps to showNetDialog and hideNetDialog.
 */
package com.landalia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.entity.FBLoginResult;
import com.landalia.entity.WXUserInfo;
import com.landalia.fragment.WXBeforeBindFragment;
import com.landalia.fragment.WXBindFragment;
import com.landalia.util.ToastUtil;
import com.landalia.widget.LoadingDialog;

/**
 * Implements OnBindActionListener so that the before-bind fragment can ask to move to the bind
 * step.
 */
public class WXBindActivity extends BaseActivity implements View.OnClickListener,WXBeforeBindFragment.OnBindActionListener {
    private FragmentManager fragmentManager;
    /**
     * Reassigned before each fragment change, because a transaction can be committed only once.
     */
    private FragmentTransaction transaction;
    private ImageView backButton;
    private TextView titleView;
    private WXUserInfo wxUser;
    private LoadingDialog loadingDialog;
    private Context context;
    private FBLoginResult fbLoginResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_wxbind);
        fragmentManager = getSupportFragmentManager();
        wxUser = (WXUserInfo) getIntent().getSerializableExtra("wxUserInfo");
        fbLoginResult = (FBLoginResult) getIntent().getSerializableExtra("fbUserInfo");
        showBeforeBindFragment();
        registerReceivers();
    }

    /**
     * Lets the fragments show or hide this activity's loading dialog by broadcast, without holding
     * a reference to it.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.soldedex.SHOW_WXBIND_NETDIALOG":
                    showNetDialog();
                    break;
                case "com.soldedex.CLOSE_WXBIND_NETDIALOG":
                    hideNetDialog();
                    break;
            }
        }
    };

    private void showNetDialog() {
        // The dialog is built once and reused until hideNetDialog drops it. Repeated show
        // broadcasts just call show on the same instance.
        if (null == loadingDialog) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setTimeout(30 * 1000);
            loadingDialog.setTimeoutListener(new LoadingDialog.TimeoutListener() {
                @Override
                public void onTimeout() {
                    ToastUtil.show(context, R.string.other_was_checking);
                }
            });
            loadingDialog.setMessage(context.getResources().getString(R.string.login_ing));
        }
        loadingDialog.show();
    }

    private void hideNetDialog() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
            // Setting it to null makes the next show build a fresh dialog with its timeout and
            // message again.
            loadingDialog = null;
        }
    }

    private void showBeforeBindFragment() {
        transaction = fragmentManager.beginTransaction();

        Bundle bundle = new Bundle();
        if (null != wxUser) {
            bundle.putSerializable("wxUserInfo", wxUser);
        } else if (null != fbLoginResult) {
            bundle.putSerializable("fbUserInfo", fbLoginResult);
        }

        // A restored before-bind fragment is replaced by this new one, which carries the listener
        // set just above.
        WXBeforeBindFragment fragment = new WXBeforeBindFragment();
        fragment.setListener(this);
        fragment.setArguments(bundle);
        // A bind step restored after a configuration change such as rotation stays shown.
        boolean bindStepShown = fragmentManager.findFragmentById(R.id.frag_wxbind) instanceof WXBindFragment;
        if (!bindStepShown) {
            transaction.replace(R.id.frag_wxbind, fragment);
            transaction.commit();
        }
        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tv_title);
        // The title changes only for a restored bind step or a Facebook login; otherwise the
        // layout's own title stays.
        if (bindStepShown) {
            titleView.setText(R.string.ver_wx_account);
        } else if (null != fbLoginResult) {
            titleView.setText(R.string.fb_login);
        }
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.soldedex.SHOW_WXBIND_NETDIALOG");
        filter.addAction("com.soldedex.CLOSE_WXBIND_NETDIALOG");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        // Any dialog still open is dismissed here, after the receiver is removed so that no late
        // broadcast reopens it.
        hideNetDialog();
    }

    @Override
    public int getPageId() {
        return 95;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    public void onBindAction() {
        titleView.setText(R.string.ver_wx_account);
        transaction = fragmentManager.beginTransaction();
        Bundle b = new Bundle();
        if (null != wxUser) {
            b.putSerializable("wxUserInfo", wxUser);
        } else if (null != fbLoginResult) {
            b.putSerializable("fbUserInfo", fbLoginResult);
        }
        WXBindFragment wxBindFragment = new WXBindFragment();
        wxBindFragment.setArguments(b);
        transaction.replace(R.id.frag_wxbind, wxBindFragment);
        transaction.commit();
    }


}
