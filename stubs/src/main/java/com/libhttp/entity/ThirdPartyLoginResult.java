// Stand-in for the vendor's cloud client library: reply to ApiManager.thirdPartyLogin (sign-in with a
// WeChat/Facebook identity), carrying the account, its new session and the mall and help page URLs.
package com.libhttp.entity;

public class ThirdPartyLoginResult extends HttpResult {

    private String userID;
    private String phoneNO;
    private String email;
    private String countryCode;
    private String sessionID;
    private String sessionID2;
    private String p2PVerifyCode1;
    private String p2PVerifyCode2;
    private String autoAllotID;
    private String mallUrl;
    private String helpUrl;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getPhoneNO() {
        return phoneNO;
    }

    public void setPhoneNO(String phoneNO) {
        this.phoneNO = phoneNO;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getSessionID2() {
        return sessionID2;
    }

    public void setSessionID2(String sessionID2) {
        this.sessionID2 = sessionID2;
    }

    public String getP2PVerifyCode1() {
        return p2PVerifyCode1;
    }

    public void setP2PVerifyCode1(String p2PVerifyCode1) {
        this.p2PVerifyCode1 = p2PVerifyCode1;
    }

    public String getP2PVerifyCode2() {
        return p2PVerifyCode2;
    }

    public void setP2PVerifyCode2(String p2PVerifyCode2) {
        this.p2PVerifyCode2 = p2PVerifyCode2;
    }

    public String getAutoAllotID() {
        return autoAllotID;
    }

    public void setAutoAllotID(String autoAllotID) {
        this.autoAllotID = autoAllotID;
    }

    public String getMallUrl() {
        return mallUrl;
    }

    public void setMallUrl(String mallUrl) {
        this.mallUrl = mallUrl;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }
}
