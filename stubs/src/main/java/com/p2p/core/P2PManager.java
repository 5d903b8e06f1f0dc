// Stand-in for the camera device SDK: P2PManager, the client of the cameras. It is a plain
// stand-in of a camera, not a rebuilt device: per device id it keeps in memory what commands set
// (passwords, visitor permissions, white light and its schedule table, lamp, RTSP, Wi-Fi,
// sensors, defence, alarm binding, alarm e-mail) so later queries answer what was set. A device with no
// password yet takes the first one it is given; after that a wrong password is refused (ack 9999)
// and the visitor password only gets what a visitor may do (ack 9996). Answers go to the
// P2PListener set with setListener, posted on the main looper. Devices that take a Wi-Fi (hotspot
// config packet, smart link) sit at P2PUtils.localAddress and report to the app's port 9988.
// Hooks for runs and tests: putDevice (a device with a given address and password), setFirmware (its
// firmware and a newer one to update to), raiseAlarm, addRecording (a recording the device holds,
// which getRecordFiles lists and startPlayback alone plays; an NVR holds one per channel, named by
// the channel's number), addSensor (a wired or wireless sensor, which getSensorWorkMode lists)
// and setReachable (a device out of reach rejects a call with code 9).
package com.p2p.core;

import android.os.Handler;
import android.os.Looper;

import com.p2p.core.entity.VisitorAuthData;
import com.p2p.core.utils.P2PUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class P2PManager {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int WRONG = -1;
    private static final int ADMIN = 0;
    private static final int VISITOR = 1;
    /** Permission indexes a stand-in device offers to visitors (4, 5 and 6). */
    private static final int VISITOR_PERMISSION_MASK = (1 << 4) | (1 << 5) | (1 << 6);
    /** Length of a stand-in recording, in seconds. */
    private static final int RECORDING_SECONDS = 60;
    /** Port the app listens on for the devices' online reports. */
    private static final int REPORT_PORT = 9988;

    private static P2PManager instance;
    private static Handler mainHandler;
    private P2PListener listener;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<LanDevice> searchResult = new ArrayList<>();
    private int msgId;
    private Device callDevice;
    private boolean callAccepted;
    private boolean talking;
    private File recordFile;
    private Playback playback;
    private ReportTask reportTask;

    /** What a stand-in device keeps. */
    private static class Device {
        final String id;
        String ip;
        String password;
        String userPassword;
        String visitorPassword;
        int whiteLight;
        byte[] schedule = new byte[48];
        String time;
        int lamp;
        int defence;
        int rtspType;
        String rtspPassword;
        String wifiSsid;
        String wifiPassword;
        int wifiType;
        final Map<String, Long> guests = new LinkedHashMap<>();
        final List<byte[]> wiredSensors = new ArrayList<>();
        final List<byte[]> wirelessSensors = new ArrayList<>();
        final List<String> recordings = new ArrayList<>();
        byte lastSensorCommand;
        int gpioGroup = -1;
        int gpioPin = -1;
        String lastCustomCmd;
        int doorOpenCount;
        int pictureCount;
        int type = 7;
        int subType = 0;
        long joinedAt;
        boolean alarmBound = true;
        boolean alarming;
        /** Alarm e-mail: the address, its password, and the SMTP server, sender, port and encryption. */
        String alarmEmail = "";
        String emailPassword;
        String smtpServer;
        String smtpSender;
        int smtpPort;
        int smtpEncrypt;
        int watchers;
        String firmware = "13.0.0.1";
        /** The newer firmware the device can update to; null when it has the newest. */
        String newFirmware;
        boolean updateFails;
        int updatePercent = -1;
        boolean unreachable;

        Device(String id) {
            this.id = id;
        }
    }

    /** A device answering a LAN search. */
    public static class LanDevice {
        public final String deviceId;
        public final String ip;

        LanDevice(String deviceId, String ip) {
            this.deviceId = deviceId;
            this.ip = ip;
        }
    }

    /** What BasePanoPlayBackActivity hears of the playback it runs. */
    public interface PlaybackObserver {
        void onPlaybackTime(long timeStamp);

        void onPlaybackStateChanged(int state);
    }

    private class Playback implements Runnable {
        final PlaybackObserver observer;
        final long startTime;
        final int max = RECORDING_SECONDS;
        int current;
        int state;
        boolean fast;

        Playback(PlaybackObserver observer) {
            this.observer = observer;
            this.startTime = System.currentTimeMillis();
        }

        void setState(int newState) {
            state = newState;
            if (newState == 16) {
                fast = true;
            } else if (newState == 18) {
                fast = false;
            }
            final int s = newState;
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPlaybackState(s);
                    }
                }
            });
            if (observer != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        observer.onPlaybackStateChanged(s);
                    }
                });
            }
            main().removeCallbacks(this);
            if (newState >= 2) {
                main().postDelayed(this, 1000);
            }
        }

        void progress() {
            final int c = current;
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPlaybackProgress(max, c);
                    }
                }
            });
            if (observer != null) {
                final long timeStamp = startTime + current * 1000L;
                post(new Runnable() {
                    @Override
                    public void run() {
                        observer.onPlaybackTime(timeStamp);
                    }
                });
            }
        }

        @Override
        public void run() {
            synchronized (P2PManager.this) {
                if (playback != this || state < 2) {
                    return;
                }
                current = Math.min(max, current + (fast ? 4 : 1));
                progress();
                if (current >= max) {
                    setState(0);
                } else {
                    main().postDelayed(this, 1000);
                }
            }
        }
    }

    private P2PManager() {
    }

    public static synchronized P2PManager getInstance() {
        if (instance == null) {
            instance = new P2PManager();
        }
        return instance;
    }

    public void setListener(P2PListener listener) {
        this.listener = listener;
    }

    // ---- hooks for runs and tests ----

    /** Puts a device with a fresh state: its LAN address (may be null) and device-form password (null = none yet). */
    public synchronized void putDevice(String deviceId, String ip, String password) {
        Device device = new Device(deviceId);
        device.ip = ip;
        device.password = password;
        devices.put(deviceId, device);
    }

    /** Gives a device its firmware version and a newer one to update to (null = none); failing: the update breaks off at half. */
    public synchronized void setFirmware(String deviceId, String version, String newVersion, boolean failing) {
        Device device = find(deviceId);
        device.firmware = version;
        device.newFirmware = newVersion;
        device.updateFails = failing;
    }

    /** Puts a recording (a file name) on a device, after the ones it holds. */
    public synchronized void addRecording(String deviceId, String file) {
        find(deviceId).recordings.add(file);
    }

    /**
     * Gives a device a sensor, after the ones it holds: a wired (21-byte) or wireless (24-byte) record
     * with its kind in byte 0 (5 = a control sensor), its number in bytes 1 to 3 and its lamp state in byte 4.
     */
    public synchronized void addSensor(String deviceId, boolean wireless, int kind, int number, int lampState) {
        byte[] record = new byte[wireless ? 24 : 21];
        record[0] = (byte) kind;
        record[1] = (byte) (number >> 16);
        record[2] = (byte) (number >> 8);
        record[3] = (byte) number;
        record[4] = (byte) lampState;
        Device device = find(deviceId);
        (wireless ? device.wirelessSensors : device.wiredSensors).add(record);
    }

    /** Takes a device out of reach (false) or back: a call to a device out of reach is rejected with code 9. */
    public synchronized void setReachable(String deviceId, boolean reachable) {
        find(deviceId).unreachable = !reachable;
    }

    /** Forgets every device, for a fresh set of cameras; the listener stays. */
    public synchronized void clearDevices() {
        stopSmartLink();
        devices.clear();
    }

    /** Makes a device raise an alarm, as a device push would. */
    public synchronized void raiseAlarm(final String deviceId, final int alarmType, final int group, final int item) {
        final Device device = find(deviceId);
        if (!device.alarmBound) {
            return;
        }
        device.alarming = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAlarm(device.id, alarmType, group, item, device.type, device.subType);
                }
            }
        });
    }

    // ---- passwords and keys ----

    /** Device form of a plain password: deterministic, decimal digits. */
    public String encryptPassword(String plain) {
        if (plain == null) {
            return "";
        }
        byte[] digest = sha256(plain.getBytes(UTF8));
        long value = ((digest[0] & 0xffL) << 24) | ((digest[1] & 0xffL) << 16) | ((digest[2] & 0xffL) << 8) | (digest[3] & 0xffL);
        return String.valueOf(value);
    }

    public String encodePassword(String plain) {
        return encryptPassword(plain);
    }

    public String getDeviceSecret(String plain) {
        return encryptPassword(plain);
    }

    public String getApKey(String plain) {
        return encryptPassword(plain);
    }

    /** Hides plain under key: hex of (plain + 2 check bytes) XOR the key's SHA-256 stream. */
    public String encryptSecret(String key, String plain, int bits) {
        if (key == null || plain == null) {
            return "";
        }
        byte[] text = plain.getBytes(UTF8);
        byte[] check = sha256(text);
        byte[] data = ByteBuffer.allocate(text.length + 2).put(text).put(check[0]).put(check[1]).array();
        byte[] stream = sha256((key + ":" + bits).getBytes(UTF8));
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            hex.append(String.format("%02x", (data[i] ^ stream[i % stream.length]) & 0xff));
        }
        return hex.toString();
    }

    /** The inverse of encryptSecret; "" when secret was not made with this key. */
    public String decryptSecret(String key, String secret, int bits) {
        if (key == null || secret == null || secret.length() < 4 || secret.length() % 2 != 0
                || !secret.matches("[0-9a-fA-F]+")) {
            return "";
        }
        byte[] stream = sha256((key + ":" + bits).getBytes(UTF8));
        byte[] data = new byte[secret.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (Integer.parseInt(secret.substring(2 * i, 2 * i + 2), 16) ^ stream[i % stream.length]);
        }
        byte[] text = new byte[data.length - 2];
        System.arraycopy(data, 0, text, 0, text.length);
        byte[] check = sha256(text);
        if (check[0] != data[data.length - 2] || check[1] != data[data.length - 1]) {
            return "";
        }
        return new String(text, UTF8);
    }

    /** Guest key of a visitor password, bound to the account. */
    public String encodeGuestKey(String account, String visitorPassword, int bits) {
        return encryptSecret(account, visitorPassword, bits);
    }

    /** Visitor password from a guest key made for the account; "" on failure. */
    public String decodeGuestKey(String account, String guestKey, int bits) {
        return decryptSecret(account, guestKey, bits);
    }

    public String createDeviceKey(String account, String guestKey, int bits) {
        return decodeGuestKey(account, guestKey, bits);
    }

    public String queryKey(String account, String guestKey, int bits) {
        return decodeGuestKey(account, guestKey, bits);
    }

    public String decryptGuestKey(String account, String guestKey, int bits) {
        return decodeGuestKey(account, guestKey, bits);
    }

    // ---- live view ----

    public synchronized void connect(String userId, String password, boolean b, int i, String deviceId, String ipAddress,
                                     String account, int i2, String contactId, int subType, int videoMode, int audioMode,
                                     int streamMode) {
        final String target = deviceId != null && !deviceId.isEmpty() ? deviceId : contactId;
        final Device device = target == null || target.isEmpty() ? null : find(target);
        if (device == null || device.unreachable) {
            // No device to call, or one out of reach: unreachable.
            callDevice = null;
            callAccepted = false;
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onCallEvent(device == null ? "" : device.id, P2PListener.CALL_REJECT, 9, "device offline");
                    }
                }
            });
            return;
        }
        callDevice = device;
        callAccepted = auth(device, password) != WRONG;
        final boolean accepted = callAccepted;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (accepted) {
                    listener.onCallEvent(device.id, P2PListener.CALL_ACCEPT, 0, null);
                } else {
                    listener.onCallEvent(device.id, P2PListener.CALL_REJECT, 0, "password error");
                }
            }
        });
    }

    public synchronized void openAudioAndVideo(int audio, int video) {
        if (callDevice == null || !callAccepted) {
            return;
        }
        final Device device = callDevice;
        device.watchers++;
        final int watchers = device.watchers;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCallEvent(device.id, P2PListener.CALL_READY, 0, null);
                    listener.onCallEvent(device.id, P2PListener.CALL_DISPLAY, 0, null);
                    listener.onWatcherCount(device.id, watchers);
                }
            }
        });
    }

    public synchronized void hangUp() {
        if (callDevice != null && callAccepted && callDevice.watchers > 0) {
            callDevice.watchers--;
        }
        callDevice = null;
        callAccepted = false;
        talking = false;
        stopRecording();
    }

    /** Intercom: the phone's voice goes to the device while on. */
    public synchronized void setTalk(boolean on) {
        talking = on && callAccepted;
    }

    /** Starts writing the stream of the call or playback to path; false without a stream or file. */
    public synchronized boolean startRecording(String path) {
        if (path == null || recordFile != null || !(callAccepted || playback != null)) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try {
            new FileOutputStream(file).close();
        } catch (IOException e) {
            return false;
        }
        recordFile = file;
        return true;
    }

    /** Ends the recording: 1 when the file is there, 0 otherwise. */
    public synchronized int stopRecording() {
        File file = recordFile;
        recordFile = null;
        return file != null && file.exists() ? 1 : 0;
    }

    public boolean startRecord(String path) {
        return startRecording(path);
    }

    public int stopRecord() {
        return stopRecording();
    }

    // ---- commands ----

    public synchronized void verifyPassword(String deviceId, String password) {
        Device device = find(deviceId);
        int level = auth(device, password);
        ack(P2PListener.CHECK_PASSWORD, deviceId, level == ADMIN ? 9997 : level == VISITOR ? 9996 : 9999);
    }

    public synchronized void getDeviceSettings(String deviceId, String password) {
        Device device = find(deviceId);
        if (admitted(P2PListener.GET_WHITELIGHT_STATE, deviceId, device, password, false)) {
            result(P2PListener.GET_WHITELIGHT_SUPPORT, deviceId, 3, null);
            result(P2PListener.GET_WHITELIGHT_STATE, deviceId, device.whiteLight, null);
            result(P2PListener.LAMP_STATUS, deviceId, device.lamp, null);
        }
    }

    public synchronized void getDeviceStatus(String deviceId, String password) {
        Device device = find(deviceId);
        if (admitted(P2PListener.GET_REMOTE_DEFENCE, deviceId, device, password, false)) {
            result(P2PListener.GET_REMOTE_DEFENCE, deviceId, device.defence, null);
        }
    }

    public synchronized void setWhiteLight(String deviceId, String password, int onOff) {
        Device device = find(deviceId);
        if (admitted(P2PListener.SET_WHITELIGHT, deviceId, device, password, false)) {
            device.whiteLight = onOff;
            result(P2PListener.SET_WHITELIGHT, deviceId, 0, null);
        }
    }

    public synchronized void getWhiteLightState(String deviceId, String password) {
        Device device = find(deviceId);
        if (admitted(P2PListener.GET_WHITELIGHT_STATE, deviceId, device, password, false)) {
            result(P2PListener.GET_WHITELIGHT_STATE, deviceId, device.whiteLight, null);
        }
    }

    /** The 48-byte white light schedule table (6 entries of 8 bytes). */
    public synchronized void sendScheduleData(String deviceId, String password, byte[] data) {
        Device device = find(deviceId);
        if (admitted(P2PListener.SET_SCHEDULE, deviceId, device, password, true)) {
            device.schedule = data.clone();
        }
    }

    /** Reads the schedule table back: result 0 with its 48 bytes. */
    public synchronized void getScheduleData(String deviceId, String password) {
        Device device = find(deviceId);
        if (admitted(P2PListener.GET_SCHEDULE, deviceId, device, password, false)) {
            result(P2PListener.GET_SCHEDULE, deviceId, 0, device.schedule.clone());
        }
    }

    /** Sets the device clock; result 0 with the time the device now keeps. */
    public synchronized void setDeviceTime(String deviceId, String password, String time) {
        Device device = find(deviceId);
        if (admitted(P2PListener.SET_DEVICE_TIME, deviceId, device, password, true)) {
            device.time = time;
            result(P2PListener.SET_DEVICE_TIME, deviceId, 0, time.getBytes(UTF8));
        }
    }

    public synchronized void setLampStatus(String deviceId, String password, int state) {
        Device device = find(deviceId);
        if (admitted("SET_LAMP_STATUS", deviceId, device, password, false)) {
            device.lamp = state;
            result(P2PListener.LAMP_STATUS, deviceId, device.lamp, null);
        }
    }

    /** Pulses a GPIO pin (door lock), timing = {level, ms, level}. */
    public synchronized void setGpioControl(String deviceId, String password, int group, int pin, int[] timing) {
        Device device = find(deviceId);
        if (admitted("SET_GPIO", deviceId, device, password, false)) {
            device.gpioGroup = group;
            device.gpioPin = pin;
        }
    }

    public synchronized void sendCustomCmd(String deviceId, String password, String cmd) {
        Device device = find(deviceId);
        if (admitted("CUSTOM_CMD", deviceId, device, password, false)) {
            device.lastCustomCmd = cmd;
        }
    }

    public synchronized void sendOpenDoor(String deviceId, String password) {
        Device device = find(deviceId);
        if (admitted("OPEN_DOOR", deviceId, device, password, false)) {
            device.doorOpenCount++;
        }
    }

    /** Remote snapshot: 1 takes a picture on the device's card, 3 deletes them. */
    public synchronized void sendPictureCommand(String deviceId, String password, int cmd, int mode) {
        Device device = find(deviceId);
        if (admitted("PICTURE", deviceId, device, password, false)) {
            if (cmd == 1) {
                device.pictureCount++;
            } else if (cmd == 3) {
                device.pictureCount = 0;
            }
        }
    }

    /** Alarm host sensors: answers the sensor table (14-byte header, 21-byte wired and 24-byte wireless records). */
    public synchronized void getSensorWorkMode(String deviceId, String password) {
        Device device = find(deviceId);
        if (admitted(P2PListener.GET_SENSOR_WORKMODE, deviceId, device, password, false)) {
            int wired = device.wiredSensors.size() * 21;
            int wireless = device.wirelessSensors.size() * 24;
            ByteBuffer data = ByteBuffer.allocate(14 + wired + wireless).order(ByteOrder.LITTLE_ENDIAN);
            data.put(new byte[3]).put((byte) 0).put((byte) device.wiredSensors.size()).putInt(wired)
                    .put((byte) device.wirelessSensors.size()).putInt(wireless);
            for (byte[] sensor : device.wiredSensors) {
                data.put(sensor, 0, 21);
            }
            for (byte[] sensor : device.wirelessSensors) {
                data.put(sensor, 0, 24);
            }
            result(P2PListener.GET_SENSOR_WORKMODE, deviceId, 1, data.array());
        }
    }

    public synchronized void sendSensorCommand(String deviceId, String password, byte cmd, byte[] sensorData) {
        Device device = find(deviceId);
        if (admitted("SENSOR_COMMAND", deviceId, device, password, false)) {
            device.lastSensorCommand = cmd;
        }
    }

    /** Silences the device's siren. */
    public synchronized void keepClient(String deviceId, String password) {
        Device device = find(deviceId);
        if (admitted(P2PListener.KEEP_CLIENT, deviceId, device, password, false)) {
            device.alarming = false;
            result(P2PListener.KEEP_CLIENT, deviceId, 0, null);
        }
    }

    /** Stops the device pushing its alarms to this phone. */
    public synchronized void clearBindAlarmId(String alarmId) {
        Device device = devices.get(alarmId);
        result(P2PListener.DELETE_BINDALARM_ID, alarmId, device != null && device.alarmBound ? 0 : 1, null);
        if (device != null) {
            device.alarmBound = false;
        }
    }

    public synchronized void sendApStart(String contactId, String password, int type) {
        find(contactId);
        result(P2PListener.AP_START, contactId, 0, null);
    }

    /** First password of a device: 0 when set, 43 when it already has this one, ack 9999 for another. */
    public synchronized void setInitPassword(String target, String password, String userPassword, String userPassword2) {
        Device device = find(target);
        if (device.password != null && !device.password.equals(password)) {
            ack(P2PListener.SET_INIT_PASSWORD, target, 9999);
            return;
        }
        int result = device.password == null ? 0 : 43;
        device.password = password;
        device.userPassword = userPassword;
        result(P2PListener.SET_INIT_PASSWORD, target, result, null);
    }

    public synchronized void setVisitorPassword(String target, String devicePassword, String visitorPassword) {
        Device device = find(target);
        if (admitted(P2PListener.SET_VISITOR_DEVICE_PASSWORD, target, device, devicePassword, true)) {
            device.visitorPassword = visitorPassword;
            result(P2PListener.SET_VISITOR_DEVICE_PASSWORD, target, 0, null);
        }
    }

    public void setDeviceVisitorPassword(String target, String devicePassword, String visitorPassword) {
        setVisitorPassword(target, devicePassword, visitorPassword);
    }

    public synchronized void setDevicePassword(String target, String currentPassword, String newPassword,
                                               String newUserPassword, String newUserPassword2) {
        Device device = find(target);
        if (admitted(P2PListener.SET_DEVICE_PASSWORD, target, device, currentPassword, true)) {
            device.password = newPassword;
            device.userPassword = newUserPassword;
            result(P2PListener.SET_DEVICE_PASSWORD, target, 0, null);
        }
    }

    public synchronized void setApStaWifiInfo(String contactId, String password, String ssid, String wifiPassword, int type) {
        Device device = find(contactId);
        if (admitted(P2PListener.SET_AP_STA_WIFI_INFO, contactId, device, password, true)) {
            device.wifiSsid = ssid;
            device.wifiPassword = wifiPassword;
            device.wifiType = type;
            result(P2PListener.SET_AP_STA_WIFI_INFO, contactId, 0, null);
        }
    }

    public synchronized void checkDeviceState(String contactId, String password) {
        admitted(P2PListener.CHECK_DEVICE_STATE, contactId, find(contactId), password, false);
    }

    /** The device side of the hotspot config packet (P2PSocketClient): stores Wi-Fi and password, replies 0 then 100. */
    public synchronized byte[][] answerApConfig(byte[] packet, int length) {
        String[] config = P2PUtils.parseApConfigData(packet, length);
        if (config == null) {
            return null;
        }
        Device device = find(config[0]);
        device.wifiSsid = config[1];
        device.wifiPassword = config[2];
        device.wifiType = Integer.parseInt(config[4]);
        device.userPassword = config[3];
        device.password = encryptPassword(config[3]);
        joinWifi(device);
        if (reportTask == null || !reportTask.isAlive() || !reportTask.deviceIds.contains(device.id)) {
            reportOnline(Collections.singletonList(device));
        }
        return new byte[][]{P2PUtils.buildApReply(0, device.id), P2PUtils.buildApReply(100, device.id)};
    }

    /** Smart link: the cameras still waiting for Wi-Fi take this one, join it and report to the app. */
    public synchronized void startSmartLink(String ssid, String password, byte type) {
        List<Device> joined = new ArrayList<>();
        for (Device device : devices.values()) {
            if (device.wifiSsid == null) {
                device.wifiSsid = ssid;
                device.wifiPassword = password;
                device.wifiType = type;
                joinWifi(device);
                joined.add(device);
            }
        }
        reportOnline(joined);
    }

    public synchronized void stopSmartLink() {
        if (reportTask != null) {
            reportTask.running = false;
            reportTask = null;
        }
    }

    /** Firmware check: result 1 when the device has newer firmware, else 0; data "current|newest" version. */
    public synchronized void checkDeviceUpdate(String deviceId, String password) {
        Device device = find(deviceId);
        if (admitted(P2PListener.CHECK_DEVICE_UPDATE, deviceId, device, password, false)) {
            String newest = device.newFirmware != null ? device.newFirmware : device.firmware;
            result(P2PListener.CHECK_DEVICE_UPDATE, deviceId, device.newFirmware != null ? 1 : 0,
                    (device.firmware + "|" + newest).getBytes(UTF8));
        }
    }

    /** Firmware update: results 10, 20, .. 100 percent (then the device runs the new firmware), -1 when it fails. */
    public synchronized void doDeviceUpdate(final String deviceId, String password) {
        final Device device = find(deviceId);
        if (!admitted(P2PListener.DO_DEVICE_UPDATE, deviceId, device, password, true)) {
            return;
        }
        if (device.newFirmware == null) {
            result(P2PListener.DO_DEVICE_UPDATE, deviceId, -1, null);
            return;
        }
        device.updatePercent = 0;
        main().postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (P2PManager.this) {
                    if (device.updatePercent < 0) {
                        return;
                    }
                    device.updatePercent += 10;
                    if (device.updateFails && device.updatePercent > 50) {
                        device.updatePercent = -1;
                    } else if (device.updatePercent == 100) {
                        device.firmware = device.newFirmware;
                        device.newFirmware = null;
                    } else {
                        main().postDelayed(this, 200);
                    }
                    if (listener != null) {
                        listener.onResult(P2PListener.DO_DEVICE_UPDATE, deviceId, device.updatePercent, null);
                    }
                    if (device.updatePercent == 100) {
                        device.updatePercent = -1;
                    }
                }
            }
        }, 200);
    }

    /** Stops a running firmware update; result 0. */
    public synchronized void cancelDeviceUpdate(String deviceId, String password) {
        Device device = find(deviceId);
        if (admitted(P2PListener.CANCEL_DEVICE_UPDATE, deviceId, device, password, true)) {
            device.updatePercent = -1;
            result(P2PListener.CANCEL_DEVICE_UPDATE, deviceId, 0, null);
        }
    }

    /** Device online states have no receiver in the app; the stand-in devices are all online. */
    public void requestFriendStatus(String[] ids, int type) {
    }

    public void getFriendStatus(String[] ids, int type) {
        requestFriendStatus(ids, type);
    }

    public synchronized void queryVisitorPermission(String deviceId, String password, String guestId) {
        Device device = find(deviceId);
        if (admitted(P2PListener.GET_VISITOR_AUTHORITY, deviceId, device, password, true)) {
            if (!device.guests.containsKey(guestId)) {
                device.guests.put(guestId, 0L);
            }
            result(P2PListener.GET_VISITOR_AUTHORITY, deviceId, 0,
                    VisitorAuthData.build(0, device.guests.get(guestId), VISITOR_PERMISSION_MASK, device.guests));
        }
    }

    public synchronized void setVisitorPermission(String deviceId, String password, VisitorAuthData.GuestAuth guestAuth) {
        Device device = find(deviceId);
        if (admitted(P2PListener.SET_VISITOR_AUTHORITY, deviceId, device, password, true)) {
            long bits = guestAuth.getPermissionBits() & VISITOR_PERMISSION_MASK;
            device.guests.put(guestAuth.getGuestId(), bits);
            result(P2PListener.SET_VISITOR_AUTHORITY, deviceId, 0,
                    VisitorAuthData.build(0, bits, VISITOR_PERMISSION_MASK, device.guests));
        }
    }

    public synchronized void removeGuest(String guestId) {
        for (Device device : devices.values()) {
            device.guests.remove(guestId);
        }
    }

    public synchronized void getRtspState(String contactId, String password) {
        Device device = find(contactId);
        if (admitted(P2PListener.GET_RTSP_TYPE, contactId, device, password, true)) {
            result(P2PListener.GET_RTSP_TYPE, contactId, device.rtspType, null);
        }
    }

    public synchronized void setRtspType(String deviceId, String password, int type) {
        Device device = find(deviceId);
        if (admitted(P2PListener.SET_RTSP_TYPE, deviceId, device, password, true)) {
            device.rtspType = type;
            result(P2PListener.SET_RTSP_TYPE, deviceId, 0, null);
        }
    }

    public synchronized void setRtspPassword(String contactId, String password, String rtspPassword, String extra) {
        Device device = find(contactId);
        if (admitted(P2PListener.SET_RTSP, contactId, device, password, true)) {
            device.rtspPassword = rtspPassword;
            result(P2PListener.SET_RTSP, contactId, 0, null);
        }
    }

    /** The address the device sends its alarms to ("" = none). */
    public synchronized void getAlarmEmail(String deviceId, String password) {
        Device device = find(deviceId);
        if (admitted(P2PListener.GET_ALARM_EMAIL, deviceId, device, password, true)) {
            result(P2PListener.GET_ALARM_EMAIL, deviceId, 0, device.alarmEmail.getBytes(UTF8));
        }
    }

    /** Binds the alarm e-mail, with the SMTP server, sender, port and encryption it is sent through; result 0. */
    public synchronized void setAlarmEmail(String deviceId, String password, String email, String emailPassword,
                                           String smtpServer, String sender, int port, int encrypt) {
        Device device = find(deviceId);
        if (admitted(P2PListener.SET_ALARM_EMAIL, deviceId, device, password, true)) {
            device.alarmEmail = email;
            device.emailPassword = emailPassword;
            device.smtpServer = smtpServer;
            device.smtpSender = sender;
            device.smtpPort = port;
            device.smtpEncrypt = encrypt;
            result(P2PListener.SET_ALARM_EMAIL, deviceId, 0, null);
        }
    }

    // ---- LAN search ----

    /** Finds the devices that have a LAN address; ends with onSearchEnd. */
    public synchronized void searchLocalDevices() {
        searchResult.clear();
        for (Device device : devices.values()) {
            if (device.ip != null && !device.ip.isEmpty()) {
                searchResult.add(new LanDevice(device.id, device.ip));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSearchEnd();
                }
            }
        });
    }

    public synchronized List<LanDevice> getSearchResult() {
        return new ArrayList<>(searchResult);
    }

    // ---- playback of a device's recording ----

    /** The device's recordings: result = their number, data = their names, one a line. */
    public synchronized void getRecordFiles(String deviceId, String password) {
        Device device = find(deviceId);
        if (admitted(P2PListener.GET_RECORD_FILES, deviceId, device, password, false)) {
            StringBuilder names = new StringBuilder();
            for (String file : device.recordings) {
                names.append(names.length() > 0 ? "\n" : "").append(file);
            }
            result(P2PListener.GET_RECORD_FILES, deviceId, device.recordings.size(), names.toString().getBytes(UTF8));
        }
    }

    /**
     * Opens a recording the device holds (an NVR's channel: the recording named by its number) and
     * plays it from the start; answers state 2 and the position. False for any other name.
     */
    public synchronized boolean startPlayback(String deviceId, String file, PlaybackObserver observer) {
        if (!find(deviceId).recordings.contains(file)) {
            return false;
        }
        stopRecording();
        if (playback != null) {
            main().removeCallbacks(playback);
        }
        playback = new Playback(observer);
        playback.progress();
        playback.setState(2);
        return true;
    }

    public synchronized void pausePlayback() {
        if (playback != null) {
            playback.setState(1);
        }
    }

    public synchronized void resumePlayback() {
        if (playback != null) {
            playback.setState(playback.fast ? 16 : 2);
        }
    }

    public synchronized void seekPlayback(int position) {
        if (playback != null) {
            playback.current = Math.max(0, Math.min(playback.max, position));
            playback.progress();
        }
    }

    /** Fast play on (16) or off (18), from position (-1 = where it is). */
    public synchronized void fastPlayback(boolean on, int position) {
        if (playback != null) {
            if (position >= 0) {
                seekPlayback(position);
            }
            playback.setState(on ? 16 : 18);
            if (!on) {
                playback.setState(2);
            }
        }
    }

    public synchronized void stopPlayback() {
        if (playback != null) {
            main().removeCallbacks(playback);
            playback = null;
        }
        stopRecording();
    }

    // ---- inside ----

    /** A device on the Wi-Fi sits on this machine's network. */
    private static void joinWifi(Device device) {
        device.ip = P2PUtils.localAddress;
        device.joinedAt = System.nanoTime();
    }

    /** The devices tell the app they are online: a report to the app's port once a second, 30 times or until stopped. */
    private void reportOnline(List<Device> joined) {
        stopSmartLink();
        if (joined.isEmpty()) {
            return;
        }
        List<String> ids = new ArrayList<>();
        List<String> reports = new ArrayList<>();
        for (Device device : joined) {
            byte[] h = sha256(device.id.getBytes(UTF8));
            String mac = String.format("02:00:%02x:%02x:%02x:%02x", h[0] & 0xff, h[1] & 0xff, h[2] & 0xff, h[3] & 0xff);
            ids.add(device.id);
            reports.add("contactId=" + device.id + "&frag=" + device.ip.substring(device.ip.lastIndexOf('.') + 1)
                    + "&ipFlag=" + (device.password != null ? "1" : "0") + "&ip=" + device.ip
                    + "&type=" + device.type + "&subType=" + device.subType + "&customId=0&mac=" + mac);
        }
        reportTask = new ReportTask(ids, reports);
        reportTask.start();
    }

    private static class ReportTask extends Thread {
        final List<String> deviceIds;
        final List<String> reports;
        volatile boolean running = true;

        ReportTask(List<String> deviceIds, List<String> reports) {
            super("P2PManager-report");
            this.deviceIds = deviceIds;
            this.reports = reports;
        }

        @Override
        public void run() {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                InetAddress to = InetAddress.getByName(P2PUtils.localAddress);
                for (int i = 0; i < 30 && running; i++) {
                    for (String report : reports) {
                        byte[] data = report.getBytes(UTF8);
                        socket.send(new DatagramPacket(data, data.length, to, REPORT_PORT));
                    }
                    Thread.sleep(1000);
                }
            } catch (IOException | InterruptedException e) {
                // the reports end
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }
    }

    private Device find(String target) {
        String key = target == null ? "" : target;
        Device device = devices.get(key);
        if (device != null) {
            return device;
        }
        // By LAN address (or its last number); the device that joined the network last wins.
        for (Device d : devices.values()) {
            if (d.ip != null && (d.ip.equals(key) || d.ip.endsWith("." + key))
                    && (device == null || d.joinedAt >= device.joinedAt)) {
                device = d;
            }
        }
        if (device != null) {
            return device;
        }
        device = new Device(key);
        devices.put(key, device);
        return device;
    }

    private int auth(Device device, String password) {
        if (password == null || password.isEmpty()) {
            return WRONG;
        }
        if (device.password == null) {
            device.password = password;
        }
        if (device.password.equals(password)) {
            return ADMIN;
        }
        return password.equals(device.visitorPassword) ? VISITOR : WRONG;
    }

    /** Checks the password; on refusal answers ack 9999 (wrong) or 9996 (visitor on an owner command). */
    private boolean admitted(String command, String target, Device device, String password, boolean ownerOnly) {
        int level = auth(device, password);
        if (level == ADMIN || (level == VISITOR && !ownerOnly)) {
            return true;
        }
        ack(command, target, level == VISITOR ? 9996 : 9999);
        return false;
    }

    private void ack(final String command, final String target, final int result) {
        final int id = ++msgId;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAck(command, target, result, id);
                }
            }
        });
    }

    private void result(final String command, final String target, final int result, final byte[] data) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResult(command, target, result, data);
                }
            }
        });
    }

    private static synchronized Handler main() {
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static void post(Runnable runnable) {
        main().post(runnable);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
