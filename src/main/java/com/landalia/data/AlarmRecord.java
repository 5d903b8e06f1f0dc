package com.landalia.data;

/**
 * A device alarm kept in the alarm-record table: the device, the alarm type, the defence area
 * (group, item) and the time it came (ms). areaName is filled in by the alarm list.
 */
public class AlarmRecord {
    public String deviceId;
    public int alarmType;
    public int group;
    public int item;
    public long alarmTime;
    public String areaName;
}
