/*
 * Opens a new socket for each communicate call, sends the request, reads the response and closes
 * the socket, repeating up to the builder's retry count on failure. Nothing is cached, so borrow
 * refuses, and returns, remove and release have no effect.
 */
package com.dalrevex.server.connection;

import com.dalrevex.logger.Logger;
import com.dalrevex.logger.LoggerFactory;

import java.io.IOException;

/**
 * 短链接，每次通讯即建立链接，用于通讯还是需要调用{@link #communicate(byte[])}方法。
 * 
 */
public class ShortConnectionPool implements ConnectionPool {

    private final static Logger log = LoggerFactory.getLogger(ShortConnectionPool.class);

    private final ConnectionPoolBuilder builder;

    private final SocketBuilder socketBuilder;

    ShortConnectionPool(SocketBuilder socketBuilder, ConnectionPoolBuilder builder) {
        this.builder = builder;
        this.socketBuilder = socketBuilder;
    }

    @Override
    public SocketIO borrow() {
        // Callers that handle both pool types through ConnectionPool must use communicate here;
        // borrow always throws.
        throw new UnsupportedOperationException("Short connection connection unsupported borrow connection.");
    }

    @Override
    public void returns(SocketIO io) {
        // empty
    }

    @Override
    public void remove(SocketIO io) {
        // empty
    }

    @Override
    public void release() {
        // empty
    }

    @Override
    public byte[] communicate(byte[] request) throws IOException {
        Exception error = null;
        for (int i = 0; i < builder.getRetryTimes(); i++) {
            // build sits outside the try, so an exception from build, such as a missing host or
            // port, ends the loop at once without further attempts.
            SocketIO io = socketBuilder.build();
            try {
                io.connect();
                return io.communicate(request);
            } catch (Exception e) {
                error = e;
                log.warn("Communicate retried, caused by: " + e.getMessage(), e);
            } finally {
                // The close runs on success too, but only after io.communicate has produced the
                // return value.
                io.close();
            }
        }

        // Reached only after every attempt failed; with the DEFAULT retry count of 2, that means
        // two sockets were opened and closed.
        throw new IOException("Communicate failed with retry " + builder.getRetryTimes() + " times. caused by: "
                + (error == null ? "" : error.getMessage()), error);
    }
}
