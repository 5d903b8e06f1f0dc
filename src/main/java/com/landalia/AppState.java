package com.landalia;

/**
 * What the live view and playback screens are doing now: whether a device is being watched, its
 * connection state and id, and whether a playback is running.
 */
public class AppState {
    private static boolean monitoring;
    /**
     * 0 idle, 1 connecting or connected.
     */
    private static int monitorState;
    private static boolean playbackActive;
    private static String deviceId = "";

    public static void setMonitoring(boolean isMonitoring) {
        monitoring = isMonitoring;
    }

    public static void setMonitorState(int state) {
        monitorState = state;
    }

    public static void setPlaybackActive(boolean active) {
        playbackActive = active;
    }

    public static void setDeviceId(String id) {
        deviceId = id;
    }

    /**
     * Sets the monitor state and the id of the device it belongs to in one step.
     */
    public static void updateState(int state, String id) {
        setMonitorState(state);
        setDeviceId(id);
    }
}
