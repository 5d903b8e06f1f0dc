/*
 * Runs a first WeChat login check on a background thread and acts on the server's reply on the UI
 * thread. doInBackground asks NetManager to log in with the WeChat unionid and returns the raw
 * JSON. It returns null when there is no user info, no unionid, or a checked exception.
 * handleLoginResult parses that JSON, shows a toast for results flagged as errors, and otherwise
 * branches on the error code. A code of "0" hands over to WxLoginHelper.thirdPartyLogin, whose own
 * reply completes the login.
 */
package com.soldedex.wxapi;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.soldedex.R;
import com.landalia.activity.WXBindActivity;
import com.landalia.entity.WXUserInfo;
import com.landalia.util.CommonUtils;
import com.landalia.util.ToastUtil;
import com.p2p.core.network.LoginResult;
import com.p2p.core.network.NetManager;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class WxLoginTask extends AsyncTask<Void, Void, JSONObject>{
	public static String loginTypeOne = "1";
    public static String loginTypeTwo = "2";
    public static String loginTypeThree = "3";
	
	private Context context;
	private WXUserInfo userInfo;
	private String account;
	private String password;
	private String countryCode;

	
	/**
	 * The task keeps the Context it is given and later uses it to show toasts, send broadcasts and
	 * start activities.
	 */
	public WxLoginTask(Context context,WXUserInfo userInfo,String account,String password,String countryCode){
		this.context  = context;
		this.userInfo = userInfo;
		this.account = account;
		this.password = password;
		this.countryCode = countryCode;
	}
	
	
	
	@Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject jsonObject = null;
        try {
            // Without user info or a unionid no request is sent. null is returned, and
            // handleLoginResult turns it into the fixed-code toast.
            if (null != userInfo && !TextUtils.isEmpty(userInfo.unionid)) {
                jsonObject = NetManager.getInstance(context).thirdPartyLogin(this.countryCode, userInfo.unionid, account, password, "", "1");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
    
	@Override
    protected void onPostExecute(JSONObject jsonObject) {
        // onPostExecute runs on the UI thread, so the toasts, broadcasts and activity starts below
        // happen there.
        handleLoginResult(jsonObject);
    }
    
    protected void handleLoginResult(final JSONObject jsonObject) {
        if (jsonObject == null) {
        	ToastUtil.showTextToast(context, "30401001");
        } else {
        	LoginResult result = NetManager.parseResult(jsonObject);
            String code = result.getError_code();
            Intent authIntent = new Intent();
            authIntent.setAction("com.soldedex.CLOSE_WXBIND_NETDIALOG");
            // Results flagged as errors stop here with an error toast and no close broadcast; only
            // the rest reach the switch on code.
            if (CommonUtils.isErrorResult(result)) {
            	ToastUtil.showErrorToast(context, CommonUtils.getErrorMessage(result));
            } else {
                switch (code) {
                case "0":
                    context.sendBroadcast(authIntent);
                    // The second request goes through WxLoginHelper with an empty account and
                    // password. Its reply, not this one, decides whether the account is saved.
                    WxLoginHelper.thirdPartyLogin(context, userInfo, "", "", WxLoginHelper.loginTypeOne);
                    break;
                case "10902002":
                    context.sendBroadcast(authIntent);
                    Intent intent = new Intent(context, WXBindActivity.class);
	                intent.putExtra("wxUserInfo",userInfo);
                    context.startActivity(intent);
                    break;
                case "998":
                    // the server asks for the request to be repeated
                    new WxLoginTask(context,userInfo,account,password,countryCode).execute();
                    break;
                case "999":
                    context.sendBroadcast(authIntent);
                    ToastUtil.showToast(context, R.string.other_was_checking);
                    break;
                case "10902004":
                	context.sendBroadcast(authIntent);
                    ToastUtil.showToast(context, R.string.account_no_exist);
                    break;
                case "10902005":
                	context.sendBroadcast(authIntent);
                    ToastUtil.showToast(context, R.string.password_error);
                    break;
                case "10902007":
                	context.sendBroadcast(authIntent);
                    ToastUtil.showToast(context, R.string.please_add_countrycode);
                    break;
                default:
                    context.sendBroadcast(authIntent);
                    ToastUtil.showTextToast(context, CommonUtils.getStringWithArg(R.string.operator_error, code));
                    break;
                }
            }
        }
    }
    
}
