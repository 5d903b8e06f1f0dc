// Stand-in for the vendor's cloud client library: reply to ApiManager.getInviteCode. The share link
// carries deviceId, sharerName and inviteCode as query parameters.
package com.libhttp.entity;

public class GetInviteCodeResult extends HttpResult {

    private String shareLink;

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }
}
