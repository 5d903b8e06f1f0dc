package com.landalia.entity;

/**
 * One row of a visitor's permission list: the device's permission index (4 alarm, 5 unlock,
 * 6 playback), its switch state (-1 unknown, 0 off, 1 on) and the shown name.
 */
public class PermissionItem {
    private int permissionIndex;
    private int switchState;
    private String name;

    public PermissionItem(int permissionIndex, int switchState, String name) {
        this.permissionIndex = permissionIndex;
        this.switchState = switchState;
        this.name = name;
    }

    public int getPeimissionIndex() {
        return permissionIndex;
    }

    public int getSwitchState() {
        return switchState;
    }

    public void setSwitchState(int switchState) {
        this.switchState = switchState;
    }

    public String getName() {
        return name;
    }
}
