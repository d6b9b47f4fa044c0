/*
 * Probes by opening a TCP connection to the loopback address on a fixed port, returning true if it
 * connects within one second and false on any I/O failure.
 */
package com.veldevel.ocp.service.odpclient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.springframework.stereotype.Component;

/**
 * Tells whether the proxy client beside this server listens on its port.
 */
@Component
public class OdpClientChecker {

    private static final int LOCAL_ODP_CLIENT_PORT = 2888;
    private static final int CONNECT_TIMEOUT_MILLIS = 1000;

    public boolean checkConnectable() {
        // The socket is closed right after the probe, whether it connected or not.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", LOCAL_ODP_CLIENT_PORT), CONNECT_TIMEOUT_MILLIS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
