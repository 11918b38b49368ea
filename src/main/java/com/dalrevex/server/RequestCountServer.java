/*
 * Wraps another Server and counts its traffic. communicate raises a running total and an in-flight
 * counter around the forwarded call, and every other Server method forwards unchanged. compareTo
 * orders wrappers by in-flight requests, so the least busy one sorts first. equals and hashCode
 * follow the wrapped server.
 */
package com.dalrevex.server;

import com.dalrevex.server.connection.SocketBuilder;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Record the number of requests and return data
 */
public class RequestCountServer implements Server, Comparable<RequestCountServer> {

    /** Total number of requests */
    private final AtomicLong counts = new AtomicLong();
    /** Requests currently being processed by the server */
    private final AtomicInteger requestCount = new AtomicInteger(0);
    /** server */
    private final Server server;


    public RequestCountServer(Server server) {
        this.server = server;
    }

    @Override
    public Charset getCharset() {
        return server.getCharset();
    }

    @Override
    public String getId() {
        return server.getId();
    }

    @Override
    public String getHost() {
        return server.getHost();
    }

    @Override
    public int getPort() {
        return server.getPort();
    }

    @Override
    public String getApplicationName() {
        return server.getApplicationName();
    }

    @Override
    public String getServerGroup() {
        return server.getServerGroup();
    }

    @Override
    public long getCheckTime() {
        return server.getCheckTime();
    }

    @Override
    public String getZone() {
        return server.getZone();
    }

    @Override
    public boolean isAlive() {
        return server.isAlive();
    }

    @Override
    public boolean isReadyToServe() {
        return server.isReadyToServe();
    }

    @Override public void destroy() {
        server.destroy();
    }

    @Override public SocketBuilder getSocketBuilder() {
        return server.getSocketBuilder();
    }

    @Override
    public byte[] communicate(byte[] messageBytes) throws IOException {
        // Count number of requests +1
        this.counts.incrementAndGet();

        // The in-flight counter rises before the try and falls in finally, so it goes back to its
        // earlier value even when the call throws; with two calls running at once it reads 2.
        this.requestCount.incrementAndGet();
        try {
            // Return original server value
            return server.communicate(messageBytes);
        } finally {
            // Decrement after that server completes the request
            this.requestCount.decrementAndGet();
        }
    }

    @Override
    public int compareTo(RequestCountServer o) {
        // Compares in-flight counts only, e.g. 3 against 5 gives a negative result; the order
        // shifts as requests start and finish.
        return Integer.valueOf(requestCount.get()).compareTo(o.requestCount.get());
    }

    @Override
    public int hashCode() {
        // Uses the wrapped server's hash so that it agrees with equals below.
        return server.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Because of the class check, a wrapper never equals the bare server it wraps, only
        // another RequestCountServer around an equal server.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RequestCountServer that = (RequestCountServer) obj;
        return server.equals(that.server);
    }
}
