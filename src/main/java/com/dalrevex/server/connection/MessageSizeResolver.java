/*
 * Defines how the length prefix of a request is written and how the length prefix of a response is
 * read, and holds a shared default instance.
 */
package com.dalrevex.server.connection;

import java.io.IOException;
import java.io.InputStream;

/**
 * 消息报文读取器，支持基于Socket连接的长度获取。
 *
 */
public interface MessageSizeResolver {

    /**
     * This shared two-byte resolver is the initial messageSizeResolver of every SocketBuilder.
     */
    MessageSizeResolver messageSizeResolver = new DefaultMessageSizeResolver();

    /**
     * 根据消息长度前缀解析报文长度。
     */
    int decodeResponseSize(InputStream stream) throws IOException;

    /**
     * 编码请求报文长度
     * 
     * @param size
     *            用户数据报文的长度。
     * @return 返回用户请求报文的头（长度），如{@code byte[2]}存放两个长度字节。
     */
    byte[] encodeRequestSize(int size);
}
