package com.dalrevex.config;

/**
 * Maps a service code to the server type that serves it.
 */
public final class ServiceType {

    static final String UNKNOWN = "UNKNOWN";

    private ServiceType() {
    }

    /**
     * The {CUSTOM} block wins; otherwise the code's first letter: E CSSP, K KMS, D OTPS, T TKMS,
     * U UAS. Any other code gives UNKNOWN, for which no group is configured.
     */
    public static String getServiceType(String code) {
        String custom = Loader.getInstance().getCustomServersMap().get(code);
        if (custom != null) {
            return custom;
        }
        switch (code.isEmpty() ? ' ' : code.charAt(0)) {
            case 'E':
                return "CSSP";
            case 'K':
                return "KMS";
            case 'D':
                return "OTPS";
            case 'T':
                return "TKMS";
            case 'U':
                return "UAS";
            default:
                return UNKNOWN;
        }
    }
}
