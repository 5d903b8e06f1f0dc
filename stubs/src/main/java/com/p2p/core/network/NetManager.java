// Stand-in for the vendor's cloud client: the blocking form of the sign-in check that WxLoginTask runs
// off the main thread. It asks the in-memory cloud of ApiManager (same accounts and identity
// bindings) with the plain password and answers with the cloud's JSON; it opens no session.
package com.p2p.core.network;

import android.content.Context;

import com.libhttp.entity.ThirdPartyLoginResult;
import com.p2p.core.utils.PasswordEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class NetManager {

    private static NetManager instance;

    public static synchronized NetManager getInstance(Context context) {
        if (instance == null)
            instance = new NetManager();
        return instance;
    }

    /**
     * loginType as for ApiManager.thirdPartyLogin; password is plain. Null means no reply.
     */
    public JSONObject thirdPartyLogin(String loginType, String unionId, String account, String password,
                                      String token, String option)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        ThirdPartyLoginResult r = ApiManager.getInstance().signIn(loginType, unionId, account,
                new PasswordEncoder().encode(password), null);
        try {
            JSONObject json = new JSONObject();
            json.put("error_code", r.getError_code());
            json.put("UserID", r.getUserID());
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public static LoginResult parseResult(JSONObject json) {
        LoginResult result = new LoginResult();
        result.setError_code(json.optString("error_code"));
        return result;
    }
}
