package com.dalrevex.logger;

/**
 * Logger factory adapter to create logger instance.
 *
 */
interface LoggerFactoryAdapter {

    /**
     * Return the named logger instance for the given name.
     *
     * @param name the logger name
     * @return the named logger instance
     */
    Logger getLogger(String name);
}
