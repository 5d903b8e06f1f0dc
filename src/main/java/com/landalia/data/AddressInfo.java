package com.landalia.data;

/**
 * A defence area of a device (group, item) and the name given to it.
 */
public class AddressInfo {
    private int group;
    private int item;
    private String name;

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public int getItem() {
        return item;
    }

    public void setItem(int item) {
        this.item = item;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
