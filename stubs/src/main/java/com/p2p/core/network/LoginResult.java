// Stand-in for the vendor's cloud client library: the sign-in reply as NetManager.parseResult reads
// it from the cloud's JSON.
package com.p2p.core.network;

import com.libhttp.entity.HttpResult;

public class LoginResult extends HttpResult {
}
