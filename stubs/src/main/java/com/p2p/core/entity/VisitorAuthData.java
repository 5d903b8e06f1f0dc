// Stand-in for the camera device SDK: the visitor permission table a device sends back.
// Format (made by the stand-in device): [0] result code, [1..8] version (big-endian long),
// [9] bit mask of the permission indexes the device offers, [10] guest count, then per guest:
// id length, id bytes (UTF-8), 8 bytes of permission bits (big-endian long).
package com.p2p.core.entity;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public class VisitorAuthData {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final String deviceId;
    private int resultCode = -1;
    private long version;
    private int enabledMask;
    private final Map<String, GuestAuth> guests = new LinkedHashMap<>();

    public VisitorAuthData(String deviceId, byte[] data) {
        this.deviceId = deviceId;
        if (data == null || data.length < 11) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        resultCode = buffer.get();
        version = buffer.getLong();
        enabledMask = buffer.get() & 0xff;
        int count = buffer.get() & 0xff;
        for (int i = 0; i < count && buffer.remaining() > 0; i++) {
            byte[] id = new byte[buffer.get() & 0xff];
            buffer.get(id);
            String guestId = new String(id, UTF8);
            guests.put(guestId, new GuestAuth(guestId, buffer.getLong()));
        }
    }

    /** Builds the table the way the device sends it. */
    public static byte[] build(int resultCode, long version, int enabledMask, Map<String, Long> guestBits) {
        int size = 11;
        for (String id : guestBits.keySet()) {
            size += 1 + id.getBytes(UTF8).length + 8;
        }
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.put((byte) resultCode).putLong(version).put((byte) enabledMask).put((byte) guestBits.size());
        for (Map.Entry<String, Long> entry : guestBits.entrySet()) {
            byte[] id = entry.getKey().getBytes(UTF8);
            buffer.put((byte) id.length).put(id).putLong(entry.getValue());
        }
        return buffer.array();
    }

    public long getVersion() {
        return version;
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean isPermissionEnabled(int index) {
        return (enabledMask & (1 << index)) != 0;
    }

    /** A guest the device has no entry for has no permissions. */
    public GuestAuth getGuestAuth(String guestId) {
        GuestAuth auth = guests.get(guestId);
        if (auth == null) {
            auth = new GuestAuth(guestId, 0);
            guests.put(guestId, auth);
        }
        return auth;
    }

    public static class GuestAuth {
        private final String guestId;
        private long bits;

        GuestAuth(String guestId, long bits) {
            this.guestId = guestId;
            this.bits = bits;
        }

        public String getGuestId() {
            return guestId;
        }

        public int getPermissionValue(int index) {
            return (int) ((bits >> index) & 1);
        }

        public void setPermissionValue(int index, int value) {
            if (value == 0) {
                bits &= ~(1L << index);
            } else {
                bits |= 1L << index;
            }
        }

        public long getPermissionBits() {
            return bits;
        }
    }
}
