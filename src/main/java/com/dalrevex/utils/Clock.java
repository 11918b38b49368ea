package com.dalrevex.utils;

/**
 * Time sources: wall-clock milliseconds, and microseconds for measuring elapsed time.
 */
public final class Clock {

    private Clock() {
    }

    public static long getMilliSeconds() {
        return System.currentTimeMillis();
    }

    public static long getMicroSeconds() {
        return System.nanoTime() / 1000L;
    }
}
