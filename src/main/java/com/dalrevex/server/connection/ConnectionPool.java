package com.dalrevex.server.connection;

import com.dalrevex.server.Communicator;

import java.io.IOException;

/**
 * 无状态的Socket连接池，支持Socket通讯{@code #communicate(byte[]) }。
 * 
 */
public interface ConnectionPool extends Communicator {

    /**
     * 获得一个可用的链接
     * <p>
     * 当无连接可用时重新创建
     */
    SocketIO borrow() throws IOException;

    /**
     * 返回一个连接
     */
    void returns(SocketIO io);

    /**
     * 从连接池中移除一个连接。。
     */
    void remove(SocketIO io);

    /**
     * 释放所有连接
     */
    void release();
}
