package com.landalia.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.p2p.core.utils.P2PUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Local UDP server that a camera reports to once it has joined the Wi-Fi. A report is one UTF-8
 * datagram of key=value pairs joined by '&amp;', for example
 * "contactId=3201234&amp;ip=127.0.0.1&amp;type=7&amp;subType=2&amp;customId=0&amp;mac=00:11:22:33:44:55".
 * Keys: contactId, frag, ipFlag ("1" when the camera already has a password), ip, mac (text) and
 * type, subType, customId (numbers). Without "ip" the sender's address is used. Each report is posted to the handler as what 2 with these
 * keys in its data; a port that can't be bound is posted as what 1. The address listened on is
 * the phone's local address setting of P2PUtils.
 */
public class ApServer {

    public static final int MSG_BIND_ERROR = 1;
    public static final int MSG_DEVICE_REPORT = 2;

    private int port;
    private Handler handler;
    private volatile DatagramSocket socket;
    private volatile boolean running;

    public ApServer(Context context, int port) {
        this.port = port;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void start() {
        running = true;
        final String address = P2PUtils.localAddress;
        new Thread() {
            @Override
            public void run() {
                try {
                    socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), port));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (running && handler != null) {
                        handler.sendEmptyMessage(MSG_BIND_ERROR);
                    }
                    running = false;
                    return;
                }
                if (!running) {
                    socket.close();
                    return;
                }
                byte[] buffer = new byte[1024];
                while (running) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                        Bundle data = parseReport(text, packet.getAddress().getHostAddress());
                        if (running && handler != null) {
                            Message msg = handler.obtainMessage(MSG_DEVICE_REPORT);
                            msg.setData(data);
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        // a closed socket ends the loop
                    }
                }
            }
        }.start();
    }

    public void stop() {
        running = false;
        if (socket != null) {
            socket.close();
        }
    }

    static Bundle parseReport(String text, String senderIp) {
        Bundle data = new Bundle();
        for (String pair : text.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (key.equals("type") || key.equals("subType") || key.equals("customId")) {
                try {
                    data.putInt(key, Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    // a malformed number is left out, so the reader's default applies
                }
            } else {
                data.putString(key, value);
            }
        }
        if (data.getString("ip") == null) {
            data.putString("ip", senderIp);
        }
        return data;
    }
}
