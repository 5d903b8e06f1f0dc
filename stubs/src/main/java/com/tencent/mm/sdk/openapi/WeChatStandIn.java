// Stand-in for the WeChat app as the SDK reaches it: answers requests like WeChat would, through
// the app's own <package>.wxapi.WXEntryActivity, and keeps the signed-in WeChat user's info.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class WeChatStandIn implements IWXAPI {

    private static final String EXTRA_TYPE = "wx_resp_type";
    private static final String EXTRA_ERR_CODE = "wx_resp_errcode";
    private static final String EXTRA_CODE = "wx_resp_code";

    /** The WeChat user signed in on this phone. */
    public static String unionid = "wx-union-0001";
    public static String nickname = "WeChat user";
    public static String headimgurl = "";

    private static Integer nextAnswer;
    private static int lastCode;
    private static final Map<String, String> userInfoByCode = new HashMap<>();

    /** The user's answer to the next request only (e.g. BaseResp.ErrCode.ERR_AUTH_DENIED). */
    public static void setNextAnswer(int errCode) {
        nextAnswer = errCode;
    }

    private final Context context;

    WeChatStandIn(Context context) {
        this.context = context;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        // Reads only the extras that sendReq here writes, not the extras of a response from WeChat
        // itself.
        if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
            return false;
        }
        BaseResp resp;
        if (intent.getIntExtra(EXTRA_TYPE, 0) == 1) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = intent.getStringExtra(EXTRA_CODE);
            resp = auth;
        } else {
            resp = new SendMessageToWX.Resp();
        }
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
        handler.onResp(resp);
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        // Unlike the SDK, which hands the request to WeChat, this answers at once by starting the
        // app's own WXEntryActivity with the preset or OK result, and returns true.
        int errCode = nextAnswer != null ? nextAnswer : BaseResp.ErrCode.ERR_OK;
        nextAnswer = null;
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_TYPE, req.getType());
        intent.putExtra(EXTRA_ERR_CODE, errCode);
        if (req.getType() == 1 && errCode == BaseResp.ErrCode.ERR_OK) {
            // Codes come from a counter kept in this process rather than from WeChat.
            String code = "wxcode" + (++lastCode);
            userInfoByCode.put(code, userInfoJson());
            intent.putExtra(EXTRA_CODE, code);
        }
        context.startActivity(intent);
        return true;
    }

    @Override
    public String getUserInfo(String code) {
        return userInfoByCode.remove(code);
    }

    private static String userInfoJson() {
        try {
            return new JSONObject().put("unionid", unionid).put("nickname", nickname)
                    .put("headimgurl", headimgurl).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
