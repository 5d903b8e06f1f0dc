/*
 * Public fields with no logic of their own; ContactDao.saveWechatLoginInfo passes one to
 * WechatLoginDao.saveOrUpdate.
 */
package com.landalia.data;

/**
 * One row of the wechatloginrecoder table.
 */
public class WechatLoginInfo {
    public int id;
    public String loginType;
    public String unionId;
    public String contactId;
    public String email;
    public String countryCode;
    public String phone;
    public String autoId;
    public String wxName;
    public String wxImgUrl;
}
