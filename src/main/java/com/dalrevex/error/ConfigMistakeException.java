package com.dalrevex.error;

/**
 * Thrown when a configured value, such as a certificate file, is wrong.
 */
public class ConfigMistakeException extends RuntimeException {

    public ConfigMistakeException(String message) {
        super(message);
    }
}
