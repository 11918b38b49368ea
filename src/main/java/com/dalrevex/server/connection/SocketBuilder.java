/*
 * Holds the target address, timeouts, socket options, buffer size, socket factory and length
 * resolver for new connections. Setters chain and change this instance in place. build checks that
 * a target was set and creates an unconnected SocketIO. SocketIO keeps a reference to this builder
 * and reads these values through the getters when connecting and on every exchange, so settings
 * changed later still affect existing connections.
 */
package com.dalrevex.server.connection;

import com.dalrevex.utils.Checker;

import java.io.IOException;

import javax.net.SocketFactory;

/**
 * Socket 构建器
 */
public final class SocketBuilder {

    /**
     * DEFAULT has no target, so build on it fails its check until target is called. Because target
     * changes DEFAULT in place, that call affects every other user of DEFAULT.
     */
    public static final SocketBuilder DEFAULT = SocketBuilder.builder().connectTimeoutMillis(100).readTimeoutMillis(1000);

    // 服务地址：IP、域名
    private String host = "";

    // 端口号
    private int port = -1;

    // 读取报文的缓存大小
    private int bufferSize = 64 * 1024;

    // Socket连接超时时间
    private int connectTimeoutMillis = 100;

    // Socket读取超时时间
    private int readTimeoutMillis = 3000;

    // 禁用nagle 算法
    private boolean tcpNoDelay = true;

    // 延长链接的生命周期
    private boolean soLinger = false;

    // 生命周期
    private int soLingerTimeoutSeconds = 0;

    // Socket工厂，可以通过工厂来增加SSL认证
    private SocketFactory socketFactory = SocketFactory.getDefault();

    // 报文长度处理器
    private MessageSizeResolver messageSizeResolver = MessageSizeResolver.messageSizeResolver;

    public static SocketBuilder builder() {
        return new SocketBuilder();
    }

    /**
     * 设置目标访问地址
     */
    public SocketBuilder target(String host, int port) {
        // No check is made here; build rejects an empty host or a negative port.
        this.host = host;
        this.port = port;
        return this;
    }

    /**
     * 设置连接超时时长
     */
    public SocketBuilder connectTimeoutMillis(int connectTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
        return this;
    }

    /**
     * 设置读取超时时长
     */
    public SocketBuilder readTimeoutMillis(int readTimeoutMillis) {
        // SocketIO uses this value twice: as the socket read timeout for each read, and as the
        // deadline for reading a whole response.
        this.readTimeoutMillis = readTimeoutMillis;
        return this;
    }

    public SocketBuilder soLinger(boolean soLinger, int soLingerTimeoutSeconds) {
        this.soLinger = soLinger;
        this.soLingerTimeoutSeconds = soLingerTimeoutSeconds;
        return this;
    }

    public SocketBuilder tcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
        return this;
    }

    /**
     * 设置Socket工厂
     */
    public SocketBuilder socketFactory(SocketFactory factory) {
        this.socketFactory = factory;
        return this;
    }

    /**
     * 设置报文长度处理器
     */
    public SocketBuilder messageSizeResolver(MessageSizeResolver messageSizeResolver) {
        this.messageSizeResolver = messageSizeResolver;
        return this;
    }

    /**
     * 设置报文读取缓存大小
     */
    public SocketBuilder bufferSize(int bufferSize) {
        // This caps the read buffer in SocketIO; a shorter declared response uses a smaller
        // buffer. Without a length prefix, a read shorter than this size ends the response.
        this.bufferSize = bufferSize;
        return this;
    }

    public int getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    public int getReadTimeoutMillis() {
        return readTimeoutMillis;
    }

    public int getSoLingerTimeoutSeconds() {
        return soLingerTimeoutSeconds;
    }

    public SocketIO build() throws IOException {
        // The defaults of "" and -1 fail this check, so target must be called first; port 0
        // passes, and a null host throws when isEmpty is called.
        Checker.checkArgument(!host.isEmpty() && port > -1, "The value of host or port was illegal.");
        // The returned SocketIO is not connected yet; connect must be called before communicate.
        return new SocketIO(this);
    }

    public boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    public boolean isSoLinger() {
        return soLinger;
    }

    public SocketFactory getSocketFactory() {
        return socketFactory;
    }

    public MessageSizeResolver getMessageSizeResolver() {
        return messageSizeResolver;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Host and port are not copied, so the copy must get a target before build. The resolver and
     * factory objects are shared with this builder, not duplicated.
     */
    public SocketBuilder copy() {
        return SocketBuilder.builder().soLinger(this.soLinger, this.soLingerTimeoutSeconds)
                .bufferSize(this.bufferSize).connectTimeoutMillis(this.connectTimeoutMillis)
                .readTimeoutMillis(this.readTimeoutMillis).messageSizeResolver(this.messageSizeResolver)
                .socketFactory(this.socketFactory).tcpNoDelay(this.tcpNoDelay);
    }
}
