package com.dalrevex.error;

/**
 * A failed service reply, carrying its response code.
 */
public class ApiCallingException extends RuntimeException {

    private final int code;

    public ApiCallingException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
