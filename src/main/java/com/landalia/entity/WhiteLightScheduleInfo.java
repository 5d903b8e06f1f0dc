package com.landalia.entity;

import java.io.Serializable;

/**
 * One entry of a device's white-light schedule table: at hour:min the light goes on
 * (scheduleON 1) or off (0); scheduleON_EN 1 means the entry is enabled. Ordered by time of day.
 */
public class WhiteLightScheduleInfo implements Serializable, Comparable<WhiteLightScheduleInfo> {

    private byte hour;
    private byte min;
    private byte scheduleON;
    private byte scheduleON_EN;
    private byte index;

    public WhiteLightScheduleInfo(byte hour, byte min, byte scheduleON, byte scheduleON_EN, byte index) {
        this.hour = hour;
        this.min = min;
        this.scheduleON = scheduleON;
        this.scheduleON_EN = scheduleON_EN;
        this.index = index;
    }

    public byte getHour() {
        return hour;
    }

    public void setHour(byte hour) {
        this.hour = hour;
    }

    public byte getMin() {
        return min;
    }

    public void setMin(byte min) {
        this.min = min;
    }

    public byte getScheduleON() {
        return scheduleON;
    }

    public void setScheduleON(byte scheduleON) {
        this.scheduleON = scheduleON;
    }

    public byte getScheduleON_EN() {
        return scheduleON_EN;
    }

    public void setScheduleON_EN(byte scheduleON_EN) {
        this.scheduleON_EN = scheduleON_EN;
    }

    public byte getIndex() {
        return index;
    }

    @Override
    public int compareTo(WhiteLightScheduleInfo another) {
        return (hour * 60 + min) - (another.hour * 60 + another.min);
    }
}
