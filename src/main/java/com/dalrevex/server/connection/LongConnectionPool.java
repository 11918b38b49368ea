/*
 * Keeps connected SocketIO objects in a concurrent queue and reuses them across calls. borrow
 * takes connections from the queue, closes those idle past the builder's threshold, builds a new
 * one when the queue is empty, and connects it when needed. returns puts a connection back only
 * while it is still connected, and remove closes it. The count tracks connections built through
 * borrow minus those removed or released, and drives the leak warning. communicate wraps borrow,
 * exchange and return in a retry loop.
 */
package com.dalrevex.server.connection;

import com.dalrevex.logger.Logger;
import com.dalrevex.logger.LoggerFactory;
import com.dalrevex.utils.Clock;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 长链接连接池，缓存并复用Socket链接，用于通讯还是需要调用{@link #communicate(byte[])}方法。
 * 
 */
public class LongConnectionPool implements ConnectionPool {

    private final static Logger log = LoggerFactory.getLogger(LongConnectionPool.class);

    /**
     * Incremented only when borrow builds a new connection, and decremented by remove and by
     * release for each connection they close.
     */
    private final AtomicInteger count = new AtomicInteger(0);

    private final ConnectionPoolBuilder builder;

    private final ConcurrentLinkedQueue<SocketIO> caches = new ConcurrentLinkedQueue<SocketIO>();

    private final SocketBuilder socketBuilder;

    LongConnectionPool(SocketBuilder socketBuilder, ConnectionPoolBuilder builder) {
        this.builder = builder;
        this.socketBuilder = socketBuilder;
    }

    @Override
    public SocketIO borrow() throws IOException {
        SocketIO io = caches.poll();
        // With the default 600000 ms threshold, a cached connection last active 700000 ms ago is
        // closed through remove and the next one is polled; the loop stops at the first fresh
        // connection or when the queue is empty.
        while (io != null && Clock.getMilliSeconds() - io.getActiveTimeMillis() > builder.getIdleTimeMillis()) {
            remove(io);
            io = caches.poll();
        }

        if (io == null) {
            io = socketBuilder.build();
            count.incrementAndGet();
            // The warning is logged on every new connection while the count stays above the limit,
            // not just once.
            if (count.get() > builder.getWarnConnectionSize()) {
                log.warn("Too many socket connections {}", count.get());
            }
        }

        // New connections come unconnected from the builder, while cached ones were connected when
        // returned; either way the caller gets a connected SocketIO or an exception.
        if (!io.isConnected()) {
            try {
                io.connect();
            } catch (IOException e) {
                io.close();
                throw e;
            }
        }
        return io;
    }

    @Override
    public void returns(SocketIO io) {
        // Connections that were closed, including those just passed to remove, are not re-queued.
        if (io != null && io.isConnected()) {
            caches.add(io);
        }
    }

    @Override
    public void remove(SocketIO io) {
        if (io != null) {
            io.close();
            count.decrementAndGet();
        }
    }

    @Override
    public void release() {
        // Only idle connections sitting in the queue are closed here; connections currently
        // borrowed are not touched.
        while (!caches.isEmpty()) {
            SocketIO io = caches.poll();
            io.close();
            count.decrementAndGet();
        }
    }

    @Override
    public byte[] communicate(byte[] request) throws IOException {
        Exception error = null;
        for (int i = 0; i < builder.getRetryTimes(); i++) {
            SocketIO io = null;
            try {
                // Only the first attempt may reuse a cached connection; later attempts build and
                // connect a fresh one directly.
                if (i == 0) {
                    io = this.borrow();
                } else {
                    io = socketBuilder.build();
                    io.connect();
                }
                // The response is computed before the finally block runs, so a successful
                // connection goes back to the queue after the return value is fixed.
                return io.communicate(request);
            } catch (Exception e) {
                // When borrow itself threw, io is still null, and both remove and returns ignore
                // null. Otherwise remove closes the socket, so the returns call in finally no
                // longer caches it.
                this.remove(io);
                error = e;
                log.warn("Communicate retried, caused by: " + e.getMessage(), e);
            } finally {
                this.returns(io);
            }
        }

        // The last caught exception becomes the cause; earlier ones are only logged.
        throw new IOException("Communicate failed with retry " + builder.getRetryTimes() + " times. caused by: "
                + (error == null ? "" : error.getMessage()), error);
    }
}
