// Stand-in for the camera device SDK: the callback through which the stand-in device answers.
// The app installs one with P2PManager.getInstance().setListener(...). Every call arrives on the
// main looper, never inside the command call.
package com.p2p.core;

public interface P2PListener {
    /** Call events of a live view (onCallEvent). */
    int CALL_ACCEPT = 1;
    int CALL_READY = 2;
    int CALL_DISPLAY = 3;
    /** code: 0 = password/permission refused, 9 = device unreachable, other = error. */
    int CALL_REJECT = 4;

    /** Command names of onAck/onResult. */
    String CHECK_PASSWORD = "CHECK_PASSWORD";
    String CHECK_DEVICE_STATE = "CHECK_DEVICE_STATE";
    String CHECK_DEVICE_UPDATE = "CHECK_DEVICE_UPDATE";
    String DO_DEVICE_UPDATE = "DO_DEVICE_UPDATE";
    String CANCEL_DEVICE_UPDATE = "CANCEL_DEVICE_UPDATE";
    String SET_INIT_PASSWORD = "SET_INIT_PASSWORD";
    String SET_DEVICE_PASSWORD = "SET_DEVICE_PASSWORD";
    String SET_VISITOR_DEVICE_PASSWORD = "SET_VISITOR_DEVICE_PASSWORD";
    String AP_START = "AP_START";
    String SET_AP_STA_WIFI_INFO = "SET_AP_STA_WIFI_INFO";
    String GET_VISITOR_AUTHORITY = "GET_VISITOR_AUTHORITY";
    String SET_VISITOR_AUTHORITY = "SET_VISITOR_AUTHORITY";
    String GET_RTSP_TYPE = "GET_RTSP_TYPE";
    String SET_RTSP_TYPE = "SET_RTSP_TYPE";
    String SET_RTSP = "SET_RTSP";
    /** Alarm e-mail of a device: GET's data = the address (UTF-8, "" = none); SET's result 0 = bound. */
    String GET_ALARM_EMAIL = "GET_ALARM_EMAIL";
    String SET_ALARM_EMAIL = "SET_ALARM_EMAIL";
    String SET_WHITELIGHT = "SET_WHITELIGHT";
    String GET_WHITELIGHT_STATE = "GET_WHITELIGHT_STATE";
    String GET_WHITELIGHT_SUPPORT = "GET_WHITELIGHT_SUPPORT";
    String SET_SCHEDULE = "SET_SCHEDULE";
    String GET_SCHEDULE = "GET_SCHEDULE";
    String SET_DEVICE_TIME = "SET_DEVICE_TIME";
    String GET_REMOTE_DEFENCE = "GET_REMOTE_DEFENCE";
    String GET_SENSOR_WORKMODE = "GET_SENSOR_WORKMODE";
    String KEEP_CLIENT = "KEEP_CLIENT";
    String DELETE_BINDALARM_ID = "DELETE_BINDALARM_ID";
    /** Recordings of a device: result = their number, data = their names (UTF-8), one a line. */
    String GET_RECORD_FILES = "GET_RECORD_FILES";
    /** Lamp state: result 1 = off (closed), other = on. */
    String LAMP_STATUS = "LAMP_STATUS";

    /** Live view: accept, ready, first frame, or reject with a code and message. */
    void onCallEvent(String deviceId, int event, int code, String message);

    /** Live view: number of viewers of the device. */
    void onWatcherCount(String deviceId, int count);

    /** Transport answer to a command: 9997 accepted, 9998 resend, 9999 wrong password, 9996 no permission. */
    void onAck(String command, String deviceId, int result, int msgId);

    /** Result of a command: result 0 = done unless the command says otherwise; data may be null. */
    void onResult(String command, String deviceId, int result, byte[] data);

    /** Playback: 0/1 stopped/paused, 2 playing, 16 fast mode on, 18 fast mode off. */
    void onPlaybackState(int state);

    /** Playback position in seconds. */
    void onPlaybackProgress(int max, int current);

    /** Alarm raised by a device. */
    void onAlarm(String deviceId, int alarmType, int group, int item, int mainType, int subType);

    /** LAN search finished; P2PManager.getSearchResult() holds what was found. */
    void onSearchEnd();
}
