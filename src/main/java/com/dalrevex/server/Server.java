package com.dalrevex.server;

import com.dalrevex.server.connection.SocketBuilder;

import java.nio.charset.Charset;

/**
 * Server interface
 */
public interface Server extends Communicator {

    /**
     * Return the character encoding method of the data
     * @return Charset
     */
    Charset getCharset();

    /**
     * Return server unique id
     * @return id
     */
    String getId();

    /**
     * Return server host
     * @return host
     */
    String getHost();

    /**
     * Return server port
     * @return port
     */
    int getPort();

    /**
     * Return application name
     * @return applicationName
     */
    String getApplicationName();

    /**
     * Return server grouping
     * @return serverGroup
     */
    String getServerGroup();

    /**
     * Return health check interval, in milliseconds
     * @return 单位毫秒
     */
    long getCheckTime();

    /**
     * return the region
     * @return 区域
     */
    String getZone();

    /**
     * return whether the server is alive
     * @return boolean
     */
    boolean isAlive();

    /**
     * Whether the server is ready to service
     * @return boolean
     */
    boolean isReadyToServe();

    /**
     * destroy server
     */
    void destroy();

    /**
     * Return Socket builder
     *
     * @return SocketBuilder
     */
    SocketBuilder getSocketBuilder();
}
