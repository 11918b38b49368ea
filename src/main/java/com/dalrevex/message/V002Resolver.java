/*
 * Writes a number as width unsigned big-endian bytes and reads it back, so counts and name lengths
 * reach 65535 and value lengths 4294967295.
 */
package com.dalrevex.message;

import com.dalrevex.error.EncodeMessageException;

/**
 * Version V002: the field count (2 bytes), name lengths (2) and value lengths (4) are big-endian
 * binary.
 */
public class V002Resolver extends MessageResolver {

    static final String TAG = "V002";

    public V002Resolver() {
        super(TAG, 2, 2, 4);
    }

    @Override
    byte[] encodeNumber(long value, int width) {
        // Set bits above the width mean the value doesn't fit; a negative value fails too, since
        // its high bits are set.
        if (value >>> (8 * width) != 0) {
            throw new EncodeMessageException("The value " + value + " does not fit in " + width + " bytes of a V002 message.");
        }
        byte[] bytes = new byte[width];
        for (int i = width - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }

    @Override
    long decodeNumber(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            // Masking keeps bytes above 127 unsigned; 0x01 0x2C gives 300.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
