package com.dalrevex.server;

/**
 * Request Message, the content sent to the request is encapsulated with this interface
 */
public interface RequestMessage {

    /**
     * Convert to bytes
     * @return Byte array
     */
    byte[] toBytes();

    /**
     * The group that the message belongs to
     * @return
     */
    String getGroup();

    /**
     * If the message is only sent to one server, then the UUID returned to the server, or null
     * @return If null, this message will be sent to all optional servers
     */
    String getUUID();

}
