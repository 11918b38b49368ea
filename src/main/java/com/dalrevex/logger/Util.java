package com.dalrevex.logger;

/**
 * Reports the logger's own failures, which can't go through a logger.
 */
final class Util {

    private Util() {
    }

    static void report(String message, Exception e) {
        System.err.println("API logger :: " + message);
        if (e != null) {
            e.printStackTrace();
        }
    }
}
