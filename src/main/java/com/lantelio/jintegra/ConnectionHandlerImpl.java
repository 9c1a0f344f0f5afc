package com.lantelio.jintegra;

import com.lantelio.spi.ConnectionHandler;
import com.lantelio.spi.Manager;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.OutputStream;
import java.net.InetAddress;

class ConnectionHandlerImpl implements ConnectionHandler {
    private static String[] stringBindings, localHosts;
    private static int localPort;

    static boolean initialized = false;

    public static void setLocalHosts(String[] localHosts) {
        ConnectionHandlerImpl.localHosts = localHosts;
    }

    public static void setLocalPort(int localPort) {
        ConnectionHandlerImpl.localPort = localPort;
    }

    public static String[] getLocalHosts() {
        return localHosts;
    }

    public static int getLocalPort() {
        return localPort;
    }

    /**
     * Returns the string bindings built during initialization.
     */
    public static String[] getStringBindings() {
        return stringBindings;
    } // end getStringBindings

    public PDUFeedable newConnection(OutputStream client,
                                     InetAddress address, int port) {
        return new ServerConnection(client, localHosts, localPort, address, port);
    }

    static synchronized void initialize(int localPort) {
        //make sure we only initialise once
        if (initialized)
            return;
        else
            initialized = true;

        PDUManager pduManager = (PDUManager) Manager.get(ConnectionHandlerImpl.class, PDUManager.class);
        if (pduManager == null) {
            throw new RuntimeException(ErrorMessages.NO_SPI_DES);
        }

        pduManager.init(localPort);
        localHosts = pduManager.getLocalHostNames();
        ConnectionHandlerImpl.localPort = pduManager.getLocalPort();

        pduManager.registerConnectionHandler(new ConnectionHandlerImpl());

        stringBindings = new String[localHosts.length];
        for (int i = 0, len = stringBindings.length; i < len; i++) {
            stringBindings[i] = (new StringBuffer()).append(localHosts[i]).append("").append(ConnectionHandlerImpl.localPort).append("").toString();
        }

        SpiShutdown.install();
    } // end initialize

    static Class loadClassByName(String name) {
        Class returnValue = null;
        try {
            returnValue = Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
        return returnValue;
    }

    private static String decodeHandlerString(String str) {
        char[] ca = str.toCharArray();
        for (int i = 0, len = ca.length; i < len; i++)
            ca[i] ^= ("\u0003\u0013\u00030/".charAt(i % 5));
        return new String(ca);
    }
}
