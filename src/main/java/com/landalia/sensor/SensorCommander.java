package com.landalia.sensor;

import com.p2p.core.P2PManager;

/**
 * Commands to the sensors of an alarm host, sent over P2P.
 */
public class SensorCommander {

    private SensorCommander() {
    }

    private static class SingletonHolder {
        private static final SensorCommander INSTANCE = new SensorCommander();
    }

    public static SensorCommander getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Sends a command (1 query, 2 on, 3 off) to the sensor the record belongs to.
     */
    public void sendSensorCommand(String deviceId, String password, byte command, byte[] sensorData) {
        P2PManager.getInstance().sendSensorCommand(deviceId, password, command, sensorData);
    }

    /**
     * Asks for the sensor list; the device answers with RET_GET_SENSOR_WORKMODE.
     */
    public void requestSensorWorkMode(String deviceId, String password) {
        P2PManager.getInstance().getSensorWorkMode(deviceId, password);
    }

    /**
     * Silences the device's siren; the device answers with RET_KEEP_CLIENT.
     */
    public void closeAlarm(String deviceId, String password) {
        P2PManager.getInstance().keepClient(deviceId, password);
    }
}
