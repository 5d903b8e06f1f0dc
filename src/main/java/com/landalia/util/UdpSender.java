/*
 * Opens a socket on a free local port and sends the whole array once to the resolved host and
 * port. The finally block closes the socket even when resolving the address or sending throws.
 */
package com.landalia.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends one UDP datagram.
 */
public class UdpSender {

    public static void send(byte[] data, int port, String ip) throws Exception {
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
        } finally {
            socket.close();
        }
    }
}
