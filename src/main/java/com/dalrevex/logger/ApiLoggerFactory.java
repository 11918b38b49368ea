/*
 * Caches one ApiLogger per name in a static map. Every ApiLoggerFactory instance, including the
 * new one LoggerFactory makes on each call, returns the same logger for a name.
 */
package com.dalrevex.logger;

import java.util.HashMap;
import java.util.Map;

final class ApiLoggerFactory implements LoggerFactoryAdapter {

    private static final Map<String, Logger> LOGGERS = new HashMap<String, Logger>();

    @Override
    public Logger getLogger(String name) {
        // Locking the shared map makes the check and put atomic, so two threads cannot create two
        // loggers for one name.
        synchronized (LOGGERS) {
            if (LOGGERS.containsKey(name)) {
                return LOGGERS.get(name);
            } else {
                Logger logger = new ApiLogger(name);
                LOGGERS.put(name, logger);
                return logger;
            }
        }
    }
}
