/*
 * Holds the signed-in account as public strings, which AccountManager stores in preferences under
 * keys of the same names.
 */
package com.landalia.entity;

import java.io.Serializable;

/**
 * The signed-in account.
 */
public class Account implements Serializable {
    /**
     * A non-empty value marks the account as signed in, and it becomes AppConstants.accountId.
     */
    public String three_number;
    public String phone;
    public String email;
    public String sessionId;
    public String rCode1;
    public String rCode2;
    public String countryCode;
    public String logintype;
    public String wxheadimgurl;
    public String wxnickname;
    public String autoid;
    public String SessionId2;
}
