package com.dalrevex.logger;

/**
 * The logger every class of the API writes through. Messages take {} placeholders, filled by the
 * arguments in order.
 */
public interface Logger {

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void warn(String message, Throwable throwable);

    void error(String message, Object... args);

    void error(String message, Throwable throwable);
}
