package com.landalia.entity;

import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * A device share link as the cloud hands it out (GetInviteCodeResult.getShareLink), e.g.
 * http://host/share?deviceId=123&sharerName=Tom&inviteCode=abc. It is a share link when it is an
 * http(s) address carrying a device id and an invite code.
 */
public class ShareUrlEntity implements Serializable {
    private String deviceId;
    private String sharerName;
    private String inviteCode;

    public ShareUrlEntity(String link) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        Uri uri = Uri.parse(link);
        if (!uri.isHierarchical() || !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
            return;
        }
        deviceId = uri.getQueryParameter("deviceId");
        sharerName = uri.getQueryParameter("sharerName");
        inviteCode = uri.getQueryParameter("inviteCode");
    }

    public boolean isShareUrl() {
        return !TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(inviteCode);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSharerName() {
        return sharerName;
    }

    public String getInviteCode() {
        return inviteCode;
    }
}
