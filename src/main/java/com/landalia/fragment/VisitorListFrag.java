/*
 * Lists the guests sharing one device, shows the shared count and the remaining share count, and
 * starts sharing or guest deletion through ApiManager. The GetGuestListResult and Contact read
 * from the arguments are the fragment's only data. Both deletion paths remove the guest from that
 * result, refresh the adapter and rerun updateCounts. The share button shows a limit dialog when
 * no shares remain. Otherwise it requests an invite code and, on success, asks the host
 * ShareAndVisitorListActivity to show its share fragment.
 */
package com.landalia.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.activity.ShareAndVisitorListActivity;
import com.landalia.activity.VisitorPermissionSetActivity;
import com.landalia.adapter.VisitorAdapter;
import com.landalia.data.Contact;
import com.landalia.global.MyApp;
import com.landalia.util.CommonUtils;
import com.landalia.util.ToastUtil;
import com.landalia.widget.ConfirmDialog;
import com.landalia.widget.ConfirmDialog2;
import com.landalia.widget.LoadingDialog;
import com.libhttp.entity.GetGuestListResult;
import com.libhttp.entity.GetInviteCodeResult;
import com.libhttp.entity.HttpResult;
import com.libhttp.subscribers.SubscriberListener;
import com.p2p.core.network.ApiManager;
import com.p2p.core.analytics.EventReporter;

public class VisitorListFrag extends BaseFragment implements View.OnClickListener {

    RecyclerView recyclerView;

    private Button sharedNumberButton;
    private Button canShareNumberButton;

    private Button shareButton;

    private TextView deviceNameView;

    VisitorAdapter adapter;

    /**
     * Read once from the arguments; the adapter is built from its guest list, so each removal here
     * is followed by adapter.refresh.
     */
    GetGuestListResult guestListResult;

    private Context context;
    private ShareAndVisitorListActivity activity;

    ConfirmDialog limitDialog;
    ConfirmDialog2 deleteDialog;

    private Contact contact;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CommonUtils.setStatusBarDrawable(getActivity(), R.drawable.shap_navigation_bar);
        View view = inflater.inflate(R.layout.fragment_visitor_list, container, false);
        context = getActivity();
        // The cast requires the host to be ShareAndVisitorListActivity; any other host throws
        // ClassCastException here.
        activity = (ShareAndVisitorListActivity) getActivity();
        // Precondition: the arguments must carry a GetGuestListResult, because initViews
        // dereferences it to build the adapter and the counts.
        guestListResult = (GetGuestListResult) getArguments().getSerializable("GetGuestListResult");
        contact = (Contact) getArguments().getSerializable("contact");
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        shareButton = (Button) view.findViewById(R.id.bt_share);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        sharedNumberButton = (Button) view.findViewById(R.id.bt_shared_number);
        canShareNumberButton = (Button) view.findViewById(R.id.bt_can_share_number);

        deviceNameView = (TextView) view.findViewById(R.id.tx_deviceName);
        shareButton.setOnClickListener(this);

        adapter = new VisitorAdapter(context, guestListResult.getGuestList());
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        adapter.setOnVisitorActionListener(new VisitorAdapter.OnVisitorActionListener() {
            @Override
            public void onDeleteClick(GetGuestListResult.GuestListBean guestListBean, int position) {
                showDeleteDialog(guestListBean, position);
            }

            @Override
            public void onItemClick(GetGuestListResult.GuestListBean guestListBean, int position) {
                Intent intent = new Intent(context, VisitorPermissionSetActivity.class);
                intent.putExtra("visitor", guestListBean);
                intent.putExtra("contact", contact);
                // Request code 1 is matched in onActivityResult, where result code 100 makes the
                // fragment remove the returned guest from the list.
                startActivityForResult(intent, 1);
            }

        });

        updateCounts();
    }


    /**
     * Both counts are read again from the result object, so they reflect any removeGuest call. The
     * device label is set only when a contact was passed.
     */
    private void updateCounts() {
        sharedNumberButton.setText(guestListResult.getGuestCount() + "");
        canShareNumberButton.setText(guestListResult.getCanShareCount() + "");
        if (contact != null) {
            deviceNameView.setText(getResources().getString(R.string.tab_device) + ":" + contact.contactName);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_share: {
                EventReporter.reportEvent(context, "share_manage_share", "share manage share");
                // A remaining share count of zero or less shows the limit dialog instead of
                // sending a request.
                if (guestListResult.getCanShareCount() <= 0) {
                    showLimitDialog();
                } else {
                    requestInviteCode();
                }
            }
            break;
        }
    }


    private void showLimitDialog() {
        // A new dialog is built only when none is showing, so repeated taps do not stack dialogs.
        if (limitDialog == null || !limitDialog.isShowing()) {
            limitDialog = new ConfirmDialog(context);
            limitDialog.setContentText(getResources().getString(R.string.most_add_visitor));
            limitDialog.setContentGravity(Gravity.TOP);
            limitDialog.setButtonText(getResources().getString(R.string.i_get_it));
            limitDialog.show();
        }
    }

    private void requestInviteCode() {

        // onStart shows a loading dialog with a 30-second timeout, and both onNext and onError
        // stop it before reporting anything.
        ApiManager.getInstance().getInviteCode(contact.contactId, "13", new SubscriberListener<GetInviteCodeResult>() {
            @Override
            public void onNext(GetInviteCodeResult getInviteCodeResult) {
                handleInviteCodeResult(getInviteCodeResult);
            }

            @Override
            public void onStart() {
                showLoadingDialog(0, new LoadingDialog.TimeoutListener() {
                    @Override
                    public void onTimeout() {
                        ToastUtil.show(context, R.string.other_was_checking);
                    }
                }, new LoadingDialog.OnCancelListener() {
                }, 30000L);
            }

            @Override
            public void onError(String errorCode, Throwable e) {
                if (loadingDialog != null) {
                    if (loadingDialog.isLoading()) {
                        loadingDialog.stopLoading();
                    }
                }
                ToastUtil.showError(context, CommonUtils.formatString(R.string.operator_error, errorCode));
            }

            public void handleInviteCodeResult(GetInviteCodeResult getInviteCodeResult) {
                if (loadingDialog != null) {
                    if (loadingDialog.isLoading()) {
                        loadingDialog.stopLoading();
                    }
                }
                // Results flagged by CommonUtils.isErrorResult show their error message. Otherwise
                // the error_code string decides: "0" opens the share fragment with the result,
                // "10902012" sends the app-wide SESSION_ID_ERROR broadcast, and any other code is
                // shown in the operator-error message.
                if (CommonUtils.isErrorResult(getInviteCodeResult)) {
                    ToastUtil.showError(context, CommonUtils.getErrorMessage(getInviteCodeResult));
                } else {
                    switch (getInviteCodeResult.getError_code()) {
                        case "0":
                            activity.showShareFragment(getInviteCodeResult);
                            break;
                        case "10902012":
                            Intent intent = new Intent();
                            intent.setAction("com.soldedex.SESSION_ID_ERROR");
                            MyApp.app.sendBroadcast(intent);
                            break;
                        default:
                            ToastUtil.showError(context, CommonUtils.formatString(R.string.operator_error, getInviteCodeResult.getError_code()));
                            break;
                    }
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on result code 100 for request 1. It reads the guest from the returned
        // intent's "visitor" extra and updates the list and counts the same way a direct delete
        // does.
        if (requestCode == 1 && resultCode == 100) {
            GetGuestListResult.GuestListBean guestListBean = (GetGuestListResult.GuestListBean) data.getSerializableExtra("visitor");
            guestListResult.removeGuest(guestListBean);
            adapter.refresh();
            updateCounts();

        }
    }


    /**
     * A new confirm dialog is built on each call; only its confirm button dismisses it and sends
     * the server delete.
     */
    private void showDeleteDialog(final GetGuestListResult.GuestListBean guest,
                                  final int position) {
        deleteDialog = new ConfirmDialog2(context,
                R.color.selector_blue_text_button,
                R.color.selector_gray_text_button);
        deleteDialog.setContentText(getResources().getString(R.string.delete_visitor_prompt));

        deleteDialog.setConfirmText(getResources().getString(R.string.delete));
        deleteDialog.setCancelText(getResources().getString(R.string.cancel));

        deleteDialog.setOnConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                deleteVisitor(guest, position);
            }
        });
        deleteDialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
        deleteDialog.show();
    }

    /**
     * The guest is removed locally only after the server replies with error code "0". Errors, the
     * session broadcast and other codes leave the list and counts as they were.
     */
    public void deleteVisitor(final GetGuestListResult.GuestListBean guest, final int position) {
        ApiManager.getInstance().deleteGuest(contact.contactId, guest.getGuestID(), new SubscriberListener<HttpResult>() {
            @Override
            public void onNext(HttpResult httpResult) {
                handleDeleteResult(httpResult);
            }

            @Override
            public void onStart() {
                showLoadingDialog(0, new LoadingDialog.TimeoutListener() {
                    @Override
                    public void onTimeout() {
                        ToastUtil.show(context, R.string.other_was_checking);
                    }
                }, new LoadingDialog.OnCancelListener() {
                }, 30000L);
            }

            @Override
            public void onError(String errorCode, Throwable e) {
                dismissLoadingDialog();
                ToastUtil.showError(context, CommonUtils.formatString(R.string.operator_error, errorCode));
            }

            public void handleDeleteResult(HttpResult httpResult) {
                dismissLoadingDialog();
                if (CommonUtils.isErrorResult(httpResult)) {
                    ToastUtil.showError(context, CommonUtils.getErrorMessage(httpResult));
                } else {
                    switch (httpResult.getError_code()) {
                        case "0":
                            guestListResult.removeGuest(guest);
                            adapter.refresh();
                            updateCounts();
                            break;
                        case "10902012":
                            Intent intent = new Intent();
                            intent.setAction("com.soldedex.SESSION_ID_ERROR");
                            MyApp.app.sendBroadcast(intent);
                            break;
                        default:
                            ToastUtil.showError(context, CommonUtils.formatString(R.string.operator_error, httpResult.getError_code()));
                            break;
                    }
                }

            }
        });

    }
}
