package com.dalrevex.server;

import java.io.IOException;

/**
 * communicator
 */
public interface Communicator {

    /**
     * Send communication packets based on packet format
     * @param messageBytes message byte array
     * @return byte[]
     * @throws IOException If an error occurs while connecting
     */
    byte[] communicate(byte[] messageBytes) throws IOException;

}
