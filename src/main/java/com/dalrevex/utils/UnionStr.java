package com.dalrevex.utils;

import com.dalrevex.config.Loader;
import com.dalrevex.interfaces.UnionServer;
import com.dalrevex.interfaces.UnionServerGroup;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class UnionStr {

    /**
     * This machine's address as the configured servers see it; filled by initClientIpAddr.
     */
    public static String hostIp;

    private UnionStr() {
    }

    /**
     * The jar or classes folder that clazz was loaded from, as a path with URL escapes such as
     * %20 decoded.
     */
    public static String codeSourcePath(Class<?> clazz) {
        URL location = clazz.getProtectionDomain().getCodeSource().getLocation();
        try {
            return location.toURI().getSchemeSpecificPart();
        } catch (URISyntaxException e) {
            return location.getPath();
        }
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * The transTime head value, e.g. 20261217093000.
     */
    public static String getCurrentTimeBuf() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /**
     * Takes the local address of the route to the first configured server; connecting a datagram
     * socket sends nothing. Without a server, or when that fails, the local host address is used.
     */
    public static void initClientIpAddr(Loader loader) {
        for (UnionServerGroup group : loader.getMasterServers().values()) {
            for (UnionServer server : group.getServers()) {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.connect(new InetSocketAddress(server.getIp(), server.getPort()));
                    InetAddress local = socket.getLocalAddress();
                    if (local != null && !local.isAnyLocalAddress()) {
                        hostIp = local.getHostAddress();
                        return;
                    }
                } catch (Exception ignored) {
                    // try the next server, then the local host address
                }
            }
        }
        hostIp = localHostAddress();
    }

    /**
     * Falls back to the local host address when no configuration has been loaded.
     */
    public static String getClientIpAddr() {
        return hostIp != null ? hostIp : localHostAddress();
    }

    private static String localHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
