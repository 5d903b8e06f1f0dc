// Stand-in for the vendor's cloud client library: reply to ApiManager.modifyVisitorPermission, with
// the permission bits the cloud now keeps for the guest (decimal text).
package com.libhttp.entity;

public class ModifyVisitorPermissionResult extends HttpResult {

    private String permission;

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
