/*
 * Adapts this API's Logger to SLF4J. Each getLogger call wraps a new SLF4J logger of that name,
 * and every method hands its arguments unchanged to the SLF4J method of the same level, so level
 * checks, output and placeholder filling are SLF4J's.
 */
package com.dalrevex.logger;

/**
 * Loaded by name by LoggerFactory when SLF4J is on the classpath: every call goes to SLF4J.
 */
final class Slf4jLoggerFactory implements LoggerFactoryAdapter {

    @Override
    public Logger getLogger(String name) {
        return new Slf4jLogger(org.slf4j.LoggerFactory.getLogger(name));
    }

    private static final class Slf4jLogger implements Logger {

        private final org.slf4j.Logger logger;

        Slf4jLogger(org.slf4j.Logger logger) {
            this.logger = logger;
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isDebugEnabled();
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isInfoEnabled();
        }

        @Override
        public void debug(String message, Object... args) {
            // Passed as SLF4J's Object varargs, so SLF4J, not ApiLogger.format, fills the {}
            // placeholders.
            logger.debug(message, args);
        }

        @Override
        public void info(String message, Object... args) {
            logger.info(message, args);
        }

        @Override
        public void warn(String message, Object... args) {
            logger.warn(message, args);
        }

        @Override
        public void warn(String message, Throwable throwable) {
            // Maps to SLF4J's message-plus-throwable form, so the stack trace is logged.
            logger.warn(message, throwable);
        }

        @Override
        public void error(String message, Object... args) {
            logger.error(message, args);
        }

        @Override
        public void error(String message, Throwable throwable) {
            logger.error(message, throwable);
        }
    }
}
