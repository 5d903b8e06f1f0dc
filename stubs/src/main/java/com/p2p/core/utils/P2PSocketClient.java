// Stand-in for the camera device SDK: the UDP client that sends the Wi-Fi config packet to a
// device hotspot and posts the device's replies to the app's Handler as a Message whose data
// Bundle holds "result" (0 received, 100 config accepted, 255 not supported) and "deviceId".
// It is a real UDP socket. The device addressed at P2PUtils.apAddress is the in-process stand-in
// device: a config packet that reaches this socket from this machine is handed to it
// (P2PManager.answerApConfig) and its replies go back over UDP to the sender.
package com.p2p.core.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.p2p.core.P2PManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class P2PSocketClient {
    private static final String TAG = "P2PSocketClient";
    private static P2PSocketClient instance;
    private DatagramSocket socket;
    private Handler handler;
    private volatile boolean sending;
    private volatile String expectedDeviceId;

    private P2PSocketClient() {
    }

    public static synchronized P2PSocketClient getInstance(Context context) {
        if (instance == null) {
            instance = new P2PSocketClient();
        }
        return instance;
    }

    /** Binds the local UDP port and starts receiving. An open socket on the same port is kept. */
    public synchronized void open(int port) throws SocketException {
        if (socket != null && !socket.isClosed() && socket.getLocalPort() == port) {
            return;
        }
        close();
        final DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        try {
            s.bind(new InetSocketAddress(InetAddress.getByName(P2PUtils.localAddress), port));
        } catch (IOException e) {
            s.close();
            throw e instanceof SocketException ? (SocketException) e : new SocketException(e.getMessage());
        }
        socket = s;
        new Thread("P2PSocketClient-receive") {
            @Override
            public void run() {
                receive(s);
            }
        }.start();
    }

    public void startListen(int port) throws SocketException {
        open(port);
    }

    public void bind(int port) throws SocketException {
        open(port);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** Sends data to address:port once a second until stopSend(); replies of deviceId reach the Handler. */
    public synchronized void send(byte[] data, int port, String address, String deviceId) {
        stopSend();
        if (socket == null || socket.isClosed()) {
            try {
                open(0);
            } catch (SocketException e) {
                Log.e(TAG, "open failed", e);
                return;
            }
        }
        expectedDeviceId = deviceId;
        sending = true;
        final DatagramSocket s = socket;
        final byte[] packetData = data;
        final int packetPort = port;
        final String packetAddress = address;
        new Thread("P2PSocketClient-send") {
            @Override
            public void run() {
                try {
                    DatagramPacket packet = new DatagramPacket(packetData, packetData.length,
                            InetAddress.getByName(packetAddress), packetPort);
                    while (sending && !s.isClosed()) {
                        s.send(packet);
                        Thread.sleep(1000);
                    }
                } catch (IOException | InterruptedException e) {
                    Log.e(TAG, "send stopped", e);
                }
            }
        }.start();
    }

    public void stopSend() {
        sending = false;
    }

    public void stopSending() {
        stopSend();
    }

    public void stopListen() {
        stopSend();
    }

    public synchronized void close() {
        sending = false;
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    public void closeSocket() {
        close();
    }

    private void receive(DatagramSocket s) {
        byte[] buffer = new byte[2048];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
            } catch (IOException e) {
                break;
            }
            Bundle reply = P2PUtils.parseApReply(packet.getData(), packet.getLength());
            if (reply != null) {
                Handler h = handler;
                String expected = expectedDeviceId;
                if (h != null && (expected == null || expected.equals(reply.getString("deviceId")))) {
                    Message msg = h.obtainMessage();
                    msg.setData(reply);
                    h.sendMessage(msg);
                }
            } else if (packet.getAddress().isLoopbackAddress()) {
                byte[][] answers = P2PManager.getInstance().answerApConfig(packet.getData(), packet.getLength());
                if (answers != null) {
                    for (byte[] answer : answers) {
                        try {
                            s.send(new DatagramPacket(answer, answer.length, packet.getAddress(), packet.getPort()));
                        } catch (IOException e) {
                            Log.e(TAG, "reply failed", e);
                        }
                    }
                }
            }
        }
    }
}
