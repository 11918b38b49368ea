package com.dalrevex.utils;

public final class ByteHelper {

    private ByteHelper() {
    }

    /**
     * True for a printable ASCII byte other than the space.
     */
    public static boolean visible(byte b) {
        return b > 0x20 && b < 0x7F;
    }
}
