// Stand-in for the WeChat SDK's API handle (com.tencent.mm.sdk.openapi.IWXAPI).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    /** Hands the response carried by the intent's extras to the handler; false if it carries none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    /** WeChat answers by starting the app's wxapi.WXEntryActivity with the response. */
    boolean sendReq(BaseReq req);

    /**
     * Stand-in only, in place of WeChat's token and user-info HTTP calls: the user's info for a
     * sign-in code, as the JSON WeChat returns ({"unionid","nickname","headimgurl"}), or null when
     * the code is unknown or already used.
     */
    String getUserInfo(String code);
}
