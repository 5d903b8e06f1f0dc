/*
 * Mutable record of one user's identity, contact details, avatar bytes and an integer type, held
 * in public fields with no logic.
 */
package com.landalia.data;

public class UserInfo {

    public int id;
    public String token;
    public String name;
    public String email;
    public String phone;
    public byte[] avatarBytes;
    public String account;
    public String remark;
    public String nickname;
    public int type;

}
