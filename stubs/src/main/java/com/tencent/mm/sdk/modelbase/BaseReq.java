// Stand-in for the WeChat SDK's request base (com.tencent.mm.sdk.modelbase.BaseReq).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    /** 1 = auth (SendAuth), 2 = send a message (SendMessageToWX). */
    public abstract int getType();
}
