package com.dalrevex.logger;

public final class LoggerFactory {

    /**
     * Return the named logger instance for the given class.
     *
     * @param clazz the class
     * @param <T>   the class for logger name
     * @return the named logger instance
     */
    public static <T> Logger getLogger(Class<T> clazz) {
        return getLogger(clazz.getName());
    }

    /**
     * Return the named logger instance for the given name.
     *
     * @param name the logger name
     * @return the named logger instance
     */
    public static Logger getLogger(String name) {
        LoggerFactoryAdapter adapter;
        // SLF4J support is loaded by name, so this class never links against SLF4J types directly.
        // Any loading failure falls back to the built-in logger.
        if (ApiLoggerProperties.INSTANCE.useApiLogger()) {
            // A new factory per call still shares loggers, because the factory's cache is static.
            adapter = new ApiLoggerFactory();
        } else {
            try {
                adapter = (LoggerFactoryAdapter) Class.forName("com.dalrevex.logger.Slf4jLoggerFactory")
                        .newInstance();
            } catch (Exception e) {
                Util.report("Can not load SLF4J logger, reuse API Logger.", e);
                adapter = new ApiLoggerFactory();
            }
        }
        return adapter.getLogger(name);
    }
}
