package com.dalrevex.config;

import java.util.Arrays;
import java.util.List;

/**
 * Allowed values of the configuration.
 */
public final class ConfigParams {

    public static final List<String> SERVER_TYPES = Arrays.asList("master", "backup");
    /** 0 short, 1 long, 2 short TLS, 3 long TLS */
    public static final List<String> CONNECT_TYPES = Arrays.asList("0", "1", "2", "3");
    public static final List<String> CONNECT_TYPES_LONG = Arrays.asList("1", "3");
    public static final List<String> CONNECT_TYPES_SSL = Arrays.asList("2", "3");

    private ConfigParams() {
    }
}
