package com.landalia.entity;

import java.util.Arrays;

/**
 * One sensor record of an alarm host, as the device sends it: byte 0 is the sensor kind, bytes 0
 * to 3 identify the sensor, byte 4 holds the lamp state of a control sensor (1 or 3 on, 2 or 4
 * off, 0 unknown).
 */
public class Sensor {
    /**
     * Kind of a control sensor (a remote switch with a lamp).
     */
    public static final byte KIND_CONTROL = 5;
    private static final int LAMP_STATE_INDEX = 4;

    private final byte[] sensorData;
    private final byte kind;
    private byte lampState;
    private String name;

    /**
     * The record is copied, so the caller may reuse its buffer for the next record.
     */
    public Sensor(int type, byte[] data, byte firstByte) {
        this.sensorData = Arrays.copyOf(data, data.length);
        this.kind = firstByte;
        if (data.length > LAMP_STATE_INDEX) {
            lampState = data[LAMP_STATE_INDEX];
        }
    }

    public boolean isControlSensor() {
        return kind == KIND_CONTROL;
    }

    public byte getLampState() {
        return lampState;
    }

    public void setLampState(byte lampState) {
        this.lampState = lampState;
    }

    public byte[] getSensorData() {
        return sensorData;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
