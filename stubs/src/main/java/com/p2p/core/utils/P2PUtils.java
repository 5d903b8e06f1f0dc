// Stand-in for the camera device SDK: its helpers (version text, key pairs, the Wi-Fi config
// packet sent to a device hotspot over UDP, and the address of that hotspot).
// Packet formats (the stand-in's own): config = "P2PC", int ssidType, then deviceId, ssid,
// ssidPwd, devicePwd as 2-byte-length UTF-8 strings; reply = "P2PR", int result, deviceId.
package com.p2p.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.p2p.core.P2PManager;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;

public class P2PUtils {
    /** Address of the device hotspot that config packets go to. Points at this machine. */
    public static String apAddress = System.getProperty("p2p.apAddress", "127.0.0.1");
    /** Local address the UDP client listens on. */
    public static String localAddress = System.getProperty("p2p.localAddress", "127.0.0.1");
    /** Whether this build can show panorama devices in the panorama view. */
    public static boolean panoramaSupported = Boolean.parseBoolean(System.getProperty("p2p.panorama", "true"));

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final byte[] CONFIG_MAGIC = {'P', '2', 'P', 'C'};
    private static final byte[] REPLY_MAGIC = {'P', '2', 'P', 'R'};
    private static final SecureRandom random = new SecureRandom();

    public static boolean isPanoramaSupported() {
        return panoramaSupported;
    }

    /** Dotted text stays as it is; a packed number becomes its four bytes, e.g. 16909060 -> "1.2.3.4". */
    public static String formatVersion(String versionNO) {
        if (versionNO == null || versionNO.contains(".") || !versionNO.matches("\\d{1,10}")) {
            return versionNO;
        }
        long v = Long.parseLong(versionNO);
        return ((v >> 24) & 0xff) + "." + ((v >> 16) & 0xff) + "." + ((v >> 8) & 0xff) + "." + (v & 0xff);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** {plain, device form}: a new random numeric password and its encrypted form. */
    public static String[] generateKeys(int type) {
        StringBuilder plain = new StringBuilder();
        plain.append(1 + random.nextInt(9));
        for (int i = 1; i < 8; i++) {
            plain.append(random.nextInt(10));
        }
        return new String[]{plain.toString(), P2PManager.getInstance().encryptPassword(plain.toString())};
    }

    public static String[] generateApKeys(int type) {
        return generateKeys(type);
    }

    public static String[] generatePasswordPair(int type) {
        return generateKeys(type);
    }

    public static byte[] buildApConfigData(String deviceId, String ssid, String ssidPwd, int ssidType, String devicePwd) {
        byte[][] fields = {bytes(deviceId), bytes(ssid), bytes(ssidPwd), bytes(devicePwd)};
        int size = 8;
        for (byte[] field : fields) {
            size += 2 + field.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.put(CONFIG_MAGIC).putInt(ssidType);
        for (byte[] field : fields) {
            buffer.putShort((short) field.length).put(field);
        }
        return buffer.array();
    }

    public static byte[] buildApConfig(String deviceId, String ssid, String ssidPwd, int ssidType, String devicePwd) {
        return buildApConfigData(deviceId, ssid, ssidPwd, ssidType, devicePwd);
    }

    public static byte[] buildConfigPacket(String deviceId, String ssid, String ssidPwd, int ssidType, String devicePwd) {
        return buildApConfigData(deviceId, ssid, ssidPwd, ssidType, devicePwd);
    }

    /** The device side: {deviceId, ssid, ssidPwd, devicePwd, ssidType} or null if not a config packet. */
    public static String[] parseApConfigData(byte[] data, int length) {
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, length);
        try {
            if (!hasMagic(buffer, CONFIG_MAGIC)) {
                return null;
            }
            int ssidType = buffer.getInt();
            return new String[]{string(buffer), string(buffer), string(buffer), string(buffer), String.valueOf(ssidType)};
        } catch (BufferUnderflowException e) {
            return null;
        }
    }

    public static byte[] buildApReply(int result, String deviceId) {
        byte[] id = bytes(deviceId);
        return ByteBuffer.allocate(10 + id.length).put(REPLY_MAGIC).putInt(result)
                .putShort((short) id.length).put(id).array();
    }

    /** A reply as the app's handlers read it: {"result", "deviceId"}; null if not a reply. */
    public static Bundle parseApReply(byte[] data, int length) {
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, length);
        try {
            if (!hasMagic(buffer, REPLY_MAGIC)) {
                return null;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("result", buffer.getInt());
            bundle.putString("deviceId", string(buffer));
            return bundle;
        } catch (BufferUnderflowException e) {
            return null;
        }
    }

    public static String getApIp(Context context) {
        return apAddress;
    }

    public static String getSendAddress(Context context) {
        return getApIp(context);
    }

    public static String getLocalIp(Context context) {
        return getApIp(context);
    }

    private static boolean hasMagic(ByteBuffer buffer, byte[] magic) {
        for (byte b : magic) {
            if (buffer.get() != b) {
                return false;
            }
        }
        return true;
    }

    private static byte[] bytes(String s) {
        return s == null ? new byte[0] : s.getBytes(UTF8);
    }

    private static String string(ByteBuffer buffer) {
        byte[] b = new byte[buffer.getShort() & 0xffff];
        buffer.get(b);
        return new String(b, UTF8);
    }
}
