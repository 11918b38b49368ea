package com.dalrevex.error;

/**
 * Thrown when a request can't be encoded into a message.
 */
public class EncodeMessageException extends RuntimeException {

    public EncodeMessageException(String message) {
        super(message);
    }
}
