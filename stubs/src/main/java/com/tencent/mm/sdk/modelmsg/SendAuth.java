// Stand-in for the WeChat SDK's sign-in request/response (com.tencent.mm.sdk.modelmsg.SendAuth).
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {

    public static class Req extends BaseReq {
        @Override
        public int getType() {
            return 1;
        }
    }

    public static class Resp extends BaseResp {
        /** Exchanged for the user's info with IWXAPI.getUserInfo. */
        public String code;

        @Override
        public int getType() {
            return 1;
        }
    }
}
