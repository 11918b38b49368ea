package com.dalrevex.error;

/**
 * Errors raised by the API itself. Their codes are negative, which tells them apart from the
 * platform's response codes.
 */
public enum UnionError {

    FAIL_COMMUNICATE(-10001, "communicate with server failed"),
    FAIL_COMPILE_MESSAGE(-10002, "encode or decode message failed"),
    ERRCODEAPIPARAMETER(-10003, "illegal API parameter");

    private final int code;
    private final String message;

    UnionError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
