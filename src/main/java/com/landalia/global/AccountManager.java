/*
 * Stores the active account in the private preferences file "account", with one string key per
 * Account field, and mirrors its id into AppConstants.accountId. setActiveAccount writes or clears
 * the file, getActiveAccount rebuilds an Account from it, and restore copies the stored id at
 * start. After either setActiveAccount or restore, accountId matches the file.
 */
package com.landalia.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.landalia.entity.Account;

/**
 * Keeps the active account in the preferences file "account".
 */
public class AccountManager {

    private static final String FILE = "account";
    private static AccountManager instance;

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * @return the active account, null when signed out
     */
    public Account getActiveAccount(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        String threeNumber = sp.getString("three_number", "");
        // An absent or empty three_number means signed out, whatever the other keys hold.
        if (TextUtils.isEmpty(threeNumber)) {
            return null;
        }
        Account account = new Account();
        account.three_number = threeNumber;
        account.phone = sp.getString("phone", null);
        account.email = sp.getString("email", null);
        account.sessionId = sp.getString("sessionId", null);
        account.rCode1 = sp.getString("rCode1", null);
        account.rCode2 = sp.getString("rCode2", null);
        account.countryCode = sp.getString("countryCode", null);
        account.logintype = sp.getString("logintype", null);
        account.wxheadimgurl = sp.getString("wxheadimgurl", null);
        account.wxnickname = sp.getString("wxnickname", null);
        account.autoid = sp.getString("autoid", null);
        account.SessionId2 = sp.getString("SessionId2", null);
        return account;
    }

    /**
     * Stores the account as the active one and sets AppConstants.accountId; null signs out.
     */
    public void setActiveAccount(Context context, Account account) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit();
        // Clearing first drops every key of the previous account, so a null account leaves the
        // file empty and a new account keeps no stale fields.
        editor.clear();
        if (account != null) {
            editor.putString("three_number", account.three_number);
            editor.putString("phone", account.phone);
            editor.putString("email", account.email);
            editor.putString("sessionId", account.sessionId);
            editor.putString("rCode1", account.rCode1);
            editor.putString("rCode2", account.rCode2);
            editor.putString("countryCode", account.countryCode);
            editor.putString("logintype", account.logintype);
            editor.putString("wxheadimgurl", account.wxheadimgurl);
            editor.putString("wxnickname", account.wxnickname);
            editor.putString("autoid", account.autoid);
            editor.putString("SessionId2", account.SessionId2);
        }
        // commit writes synchronously, so a getActiveAccount right afterwards reads the new
        // values.
        editor.commit();
        // A null account or a null id yields "", the signed-out value.
        AppConstants.accountId = account == null || account.three_number == null ? "" : account.three_number;
    }

    /**
     * Sets AppConstants.accountId from the stored account ("" when none); called at app start.
     */
    public void restore(Context context) {
        Account account = getActiveAccount(context);
        // three_number is non-empty here, because getActiveAccount returns null otherwise.
        AppConstants.accountId = account == null ? "" : account.three_number;
    }
}
