/*
 * Receives WeChat SDK callbacks in a short-lived activity and turns each response into a toast, a
 * broadcast, or both, then closes itself with no transition. onCreate and onNewIntent both hand
 * the incoming intent to the IWXAPI, which calls onReq or onResp on this same instance. Responses
 * of type 1 are treated as SendAuth replies. On success their authorization code is broadcast
 * within this app's package; otherwise the close broadcast is sent. Responses of type 2 only
 * produce toasts.
 */
package com.soldedex.wxapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.soldedex.R;
import com.landalia.activity.BaseActivity;
import com.landalia.util.CommonUtils;
import com.landalia.util.ToastUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    Context activity;
    private String uid;
    private String token;
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activity = this;
            api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
            // This dispatches the launching intent to this handler's onReq or onResp.
            api.handleIntent(getIntent(), this);
            loadUserInfo();
    }

    @Override
    protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            // An intent delivered to an already running instance is dispatched the same way, so
            // its response is still handled.
            api.handleIntent(intent, this);
    }

    public void loadUserInfo() {
            uid = CommonUtils.getUserId(activity);
            token = CommonUtils.getUserToken(activity);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // The switch keys on errCode and then on getType(). Any errCode not listed here ends in
        // the default branch, and a type other than 1 or 2 gets no toast and no broadcast.
        int result = resp.errCode;
        Intent authIntent = new Intent();
        authIntent.setAction("com.soldedex.CLOSE_WXBIND_NETDIALOG");
        switch (result) {
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            if (resp.getType() == 2) {
                    ToastUtil.showToast(activity, R.string.auth_reject);
            }
            if(resp.getType() == 1){
                    // The close broadcast goes out before the toast, and only for type 1.
                    sendBroadcast(authIntent);
                    ToastUtil.showToast(activity, R.string.auth_reject);
            }
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            if (resp.getType() == 2) {
                    ToastUtil.showToast(activity, R.string.user_cancle);
            }
            if(resp.getType() == 1){
                    sendBroadcast(authIntent);
            }
            break;
        case BaseResp.ErrCode.ERR_UNSUPPORT:
            if (resp.getType() == 2) {
                    ToastUtil.showToast(activity, R.string.wx_share_not_support);
            }
            if(resp.getType() == 1){
                    sendBroadcast(authIntent);
                    ToastUtil.showToast(activity, R.string.wx_share_not_support);
            }
            break;
        case BaseResp.ErrCode.ERR_OK:
            if (resp.getType() == 2) {
                    ToastUtil.showToast(activity, R.string.wechat_share_success);
            }
            if(resp.getType() == 1){
                    // The cast is only reached for type 1. setPackage limits this broadcast to
                    // receivers inside this app, unlike the close broadcast above.
                    String code = ((SendAuth.Resp) resp).code;
                    Intent intent = new Intent("com.soldedex.GetAccessTokenTask");
                    intent.setPackage(getPackageName());
                    intent.putExtra("code", code);
                    sendBroadcast(intent);
            }						
            break;
        case BaseResp.ErrCode.ERR_COMM:
            Log.e("dxsTest", "weixin errcode :"+result);
            // falls through to the generic failure handling
        default:
            // The numeric errCode is formatted into the failure text, so the user sees which code
            // came back.
            if (resp.getType() == 2) {
                    ToastUtil.showTextToast(activity, CommonUtils.formatString(R.string.wechat_share_fail, result));
            }
            if(resp.getType() == 1){
                    sendBroadcast(authIntent);
                    ToastUtil.showTextToast(activity, CommonUtils.formatString(R.string.auth_cancle, result));
            }
            break;
                }
                // finish runs after every branch. overridePendingTransition(0, 0) right after it
                // suppresses the exit animation.
                finish();
                overridePendingTransition(0, 0);
    }

	@Override
	public int getPageId() {
		return 96;
	}
}
