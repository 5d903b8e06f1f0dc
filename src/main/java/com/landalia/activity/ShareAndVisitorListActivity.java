/*
 * Shows a progress ring while fetching the device's guest list through ApiManager. If guests
 * exist, it shows the visitor list; otherwise it fetches an invite code and shows the share page.
 * The network callbacks only store their result and drive the ring to 100 with a status, and the
 * ring's end callback then picks the fragment. Error results, the session error code and network
 * failures all close the page. The stage field records which page is showing, so Back can return
 * from the share page to a non-empty list.
 */
package com.landalia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldedex.R;
import com.example.libconfigprogress.ConfigProgress;
import com.example.libconfigprogress.ConfigProgressRing;
import com.example.libconfigprogress.ProgressListener;
import com.landalia.data.Contact;
import com.landalia.fragment.ShareFrag;
import com.landalia.fragment.VisitorListFrag;
import com.landalia.global.MyApp;
import com.landalia.util.CommonUtils;
import com.landalia.util.ToastUtil;
import com.libhttp.entity.GetGuestListResult;
import com.libhttp.entity.GetInviteCodeResult;
import com.libhttp.subscribers.SubscriberListener;
import com.p2p.core.network.ApiManager;

/**
 * 显示访客列表或分享页面
 */
public class ShareAndVisitorListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Used as the context for toasts from the network callbacks.
     */
    private Context activity;
    RelativeLayout titleLayout;
    TextView titleText;
    ImageView backButton;
    /**
     * Every page switch goes through this ring's end callback, which is driven by
     * setProgressWithStatus from the network callbacks.
     */
    ConfigProgressRing progressRing;//加载过程的进度条
    private Contact contact;
    VisitorListFrag visitorFragment;
    ShareFrag shareFragment;
    /**
     * Kept so the visitor list can be rebuilt when Back is pressed on the share page.
     */
    GetGuestListResult guestListResult;
    GetInviteCodeResult inviteCodeResult;
    int stage;//0：访客列表页；1：分享页

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_and_visitor_list);
        activity = ShareAndVisitorListActivity.this;
        contact = (Contact) getIntent().getSerializableExtra("contact");
        initViews();
        loadGuestList();//加载访客列表
    }


    private void initViews() {
        titleLayout = (RelativeLayout) findViewById(R.id.layout_title);
        titleText = (TextView) findViewById(R.id.tx_title);
        backButton = (ImageView) findViewById(R.id.back_btn);
        progressRing = (ConfigProgressRing) findViewById(R.id.view_progress);

        backButton.setOnClickListener(this);

        progressRing.setProgressListner(new ProgressListener() {
            @Override
            public void onProgressEnd(ConfigProgress view, int status) {
                //1：显示访客列表；2：显示分享页
                if (status == 1 && guestListResult != null) {
                    // Status 1 needs a stored list; without one, it falls through to the closing
                    // branch.
                    showVisitorList();
                } else if (status == 2) {
                    showShareFragment(inviteCodeResult);
                } else {
                    // Any other status, or status 1 with no stored list, closes the page. The
                    // toast is shown only when the ring has reached 100.
                    if (view.getProgress() == 100){
                        ToastUtil.showToast(activity, R.string.other_was_checking);
                    }
                    finish();
                }
            }

            @Override
            public void onProgressStart(ConfigProgress view) {
                // Sets the ring's duration to 100 * 1000 before the listener's default start
                // handling runs.
                view.setDuratime(100 * 1000);
                super.onProgressStart(view);
            }
        });
    }

    /**
     * 切换到指定的Fragment
     */
    public void replaceFragment(int fragmentContainerId, Fragment fragment) {
        // A reply that arrives after state is saved still shows its page. Any other exception
        // from the transaction is printed and ignored, and the current fragment stays.
        try {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.fragContainer, fragment);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 显示访客列表
     */
    private void showVisitorList() {
        // Recording stage 0 makes Back close the page from the list.
        stage = 0;
        titleLayout.setBackgroundResource(R.drawable.shap_navigation_bar);
        titleText.setText(getResources().getString(R.string.share_management));
        // A new fragment is built on each call from the stored guestListResult, so returning from
        // the share page shows the same data without another request.
        visitorFragment = new VisitorListFrag();
        Bundle bundle = new Bundle();
        bundle.putSerializable("GetGuestListResult", guestListResult);
        bundle.putSerializable("contact", contact);
        visitorFragment.setArguments(bundle);
        replaceFragment(R.id.fragContainer, visitorFragment);
    }

    public void showShareFragment(GetInviteCodeResult result) {
        // Stage 1 lets Back return to the list when the stored list has guests.
        stage = 1;
        titleLayout.setBackgroundResource(R.color.navigation_bar_start_blue);
        titleText.setText(getResources().getString(R.string.share_to_family));
        Bundle bundle = new Bundle();
        bundle.putSerializable("contact", contact);
        bundle.putSerializable("result", result);
        shareFragment = new ShareFrag();
        shareFragment.setArguments(bundle);
        replaceFragment(R.id.fragContainer, shareFragment);
    }

    /**
     * 加载访客列表
     */
    private void loadGuestList() {
        // The request is keyed by contact.contactId, so the launch intent must carry the contact.
        ApiManager.getInstance().getGuestList(contact.contactId, new SubscriberListener<GetGuestListResult>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onNext(GetGuestListResult result) {
                // The generic error check runs before the error code is read, and any error it
                // finds closes the page with its message.
                if (CommonUtils.isErrorResult(result)) {
                    ToastUtil.showMessage(activity, CommonUtils.getErrorMessage(result));
                    finish();
                } else {
                    switch (result.getError_code()) {

                        case "0":
                            guestListResult = result;
                            // With guests, the ring finishes with status 1. With none, the ring
                            // keeps running while the invite code is fetched.
                            if (result.getGuestCount() > 0)
                                progressRing.setProgressWithStatus(100, 1); //跳转到访客列表
                            else {
                                loadInviteCode();//加载邀请码
                            }
                            break;

                        // The session error is broadcast through the application instance so other
                        // components can react, and this page closes.
                        case "10902012":
                            Intent intent = new Intent();
                            intent.setAction("com.soldedex.SESSION_ID_ERROR");
                            MyApp.app.sendBroadcast(intent);
                            finish();
                            break;
                        default:
                            // Any other code is shown in the operator-error message before the
                            // page closes.
                            ToastUtil.showMessage(activity, CommonUtils.formatWithText(R.string.operator_error, result.getError_code()));
                            finish();
                            break;
                    }
                }
            }

            @Override
            public void onError(String error, Throwable e) {
                e.printStackTrace();
                // The error text is shown through ToastUtil.show here, while the other failure
                // paths use showMessage.
                ToastUtil.show(activity, CommonUtils.formatWithText(R.string.operator_error, error));
                finish();
            }
        });
    }

    /**
     * 加载邀请码
     */
    private void loadInviteCode() {
        // Reached only when the guest list is empty; a success finishes the ring with status 2.
        ApiManager.getInstance().getInviteCode(contact.contactId, "13", new SubscriberListener<GetInviteCodeResult>() {
            @Override

            public void onStart() {
            }

            @Override
            public void onNext(GetInviteCodeResult result) {
                if (CommonUtils.isErrorResult(result)) {
                    ToastUtil.showMessage(activity, CommonUtils.getErrorMessage(result));
                    finish();
                } else {
                    switch (result.getError_code()) {
                        case "0":
                            inviteCodeResult = result;
                            progressRing.setProgressWithStatus(100, 2);
                            break;
                        // Handled the same way as in loadGuestList: the session-error broadcast
                        // goes out and the page closes.
                        case "10902012":
                            Intent intent = new Intent();
                            intent.setAction("com.soldedex.SESSION_ID_ERROR");
                            MyApp.app.sendBroadcast(intent);
                            finish();
                            break;
                        default:
                            ToastUtil.showMessage(activity, CommonUtils.formatWithText(R.string.operator_error, result.getError_code()));
                            finish();
                            break;
                    }
                }
            }

            @Override
            public void onError(String error, Throwable e) {
                // Unlike loadGuestList's onError, this does not print the stack trace.
                ToastUtil.showMessage(activity, CommonUtils.formatWithText(R.string.operator_error, error));
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                // Back returns to the list only from the share page, and only when the stored list
                // has entries; in every other case the page closes.
                if (stage == 1 && guestListResult != null && guestListResult.getGuestList().size() > 0)
                    showVisitorList();
                else
                    finish();
                break;
        }
    }

    @Override
    public int getPageId() {
        return 106;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware Back key-down follows the same rule as the back button and is consumed.
        // Other keys go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (stage == 1 && guestListResult != null && guestListResult.getGuestList().size() > 0)
                showVisitorList();
            else
                finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
