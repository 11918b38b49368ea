package com.dalrevex.error;

/**
 * Thrown when a reply isn't a well-formed message.
 */
public class DecodeMessageException extends RuntimeException {

    public DecodeMessageException(String message) {
        super(message);
    }
}
