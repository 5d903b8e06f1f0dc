package com.landalia.entity;

import java.io.Serializable;

/**
 * The WeChat user's profile, from WeChat's user-info reply.
 */
public class WXUserInfo implements Serializable {
    public String unionid;
    public String nickname;
    public String headimgurl;
}
