/*
 * Formats and routes each log call. A call below the level set in ApiLoggerProperties is dropped;
 * otherwise a line is built from time, process id, level, name and message, with any stack trace
 * after it, and the text goes to ApiLoggerProperties.writeLog and to each appender whose classes
 * match this logger's name. Every setting but the name is read from the shared
 * ApiLoggerProperties.INSTANCE on each call, so a change there takes effect with the next message.
 */
package com.dalrevex.logger;

import com.dalrevex.logger.ApiLoggerProperties.Level;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The built-in logger, configured by api-log.properties: writes "time [pid] LEVEL name - message"
 * to the log file (and the console), and to every appender whose classes match this logger's name.
 */
final class ApiLogger implements Logger {

    private final String name;

    ApiLogger(String name) {
        this.name = name;
    }

    @Override
    public boolean isDebugEnabled() {
        return enabled(Level.DEBUG);
    }

    @Override
    public boolean isInfoEnabled() {
        return enabled(Level.INFO);
    }

    @Override
    public void debug(String message, Object... args) {
        log(Level.DEBUG, format(message, args), null);
    }

    @Override
    public void info(String message, Object... args) {
        log(Level.INFO, format(message, args), null);
    }

    @Override
    public void warn(String message, Object... args) {
        log(Level.WARN, format(message, args), null);
    }

    @Override
    public void warn(String message, Throwable throwable) {
        // The Throwable overloads log the message as it is, with no placeholder filling.
        log(Level.WARN, message, throwable);
    }

    @Override
    public void error(String message, Object... args) {
        log(Level.ERROR, format(message, args), null);
    }

    @Override
    public void error(String message, Throwable throwable) {
        log(Level.ERROR, message, throwable);
    }

    private boolean enabled(Level level) {
        // A message passes when the configured level is lessThanOrEqual to the message's own
        // level.
        return ApiLoggerProperties.INSTANCE.getLevel().lessThanOrEqual(level);
    }

    private void log(Level level, String message, Throwable throwable) {
        if (!enabled(level)) {
            return;
        }
        ApiLoggerProperties properties = ApiLoggerProperties.INSTANCE;
        StringBuilder line = new StringBuilder()
                .append(properties.getCurrentTimeWithFormat())
                .append(" [").append(properties.getProcessId()).append("] ")
                .append(level.name()).append(' ').append(name).append(" - ").append(message);
        if (throwable != null) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            // Trimmed, so the text ends on the last trace line without a trailing newline.
            line.append('\n').append(trace.toString().trim());
        }
        String text = line.toString();
        properties.writeLog(text);
        for (ApiLoggerAppender appender : properties.getAppender()) {
            if (matches(appender.getClasses())) {
                appender.writeLog(text);
            }
        }
    }

    /**
     * An appender takes a logger whose name is one of its comma-separated classes, or lies in one
     * of them as a package.
     */
    private boolean matches(String classes) {
        for (String clazz : classes.split(",")) {
            String prefix = clazz.trim();
            // The added dot keeps prefix com.a from matching the name com.ab.x; blank entries, as
            // from a trailing comma, never match.
            if (!prefix.isEmpty() && (name.equals(prefix) || name.startsWith(prefix + "."))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills each {} with the next argument; placeholders beyond the arguments stay as they are.
     */
    static String format(String message, Object... args) {
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        StringBuilder builder = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            // A null argument is written as "null".
            builder.append(message, from, at).append(arg);
            from = at + 2;
        }
        // For "a {} b {}" with the single argument 1 the result is "a 1 b {}"; with more arguments
        // than placeholders, the extra ones are dropped.
        return builder.append(message.substring(from)).toString();
    }
}
