/*
 * Pads the decimal form of a number with leading zeros up to the width and parses it back digit by
 * digit, so counts and name lengths reach 999 and value lengths 99999.
 */
package com.dalrevex.message;

import com.dalrevex.error.DecodeMessageException;
import com.dalrevex.error.EncodeMessageException;

/**
 * Version V001: the field count (3 digits), name lengths (3) and value lengths (5) are zero-padded
 * decimal text, so a logged message reads as text.
 */
public class V001Resolver extends MessageResolver {

    static final String TAG = "V001";

    public V001Resolver() {
        super(TAG, 3, 3, 5);
    }

    @Override
    byte[] encodeNumber(long value, int width) {
        String digits = String.valueOf(value);
        // For 123456 at width 5 the six digits don't fit, and encoding fails rather than cutting
        // digits off.
        if (digits.length() > width) {
            throw new EncodeMessageException("The value " + value + " does not fit in " + width + " digits of a V001 message.");
        }
        StringBuilder padded = new StringBuilder();
        for (int i = digits.length(); i < width; i++) {
            padded.append('0');
        }
        return padded.append(digits).toString().getBytes();
    }

    @Override
    long decodeNumber(byte[] bytes) {
        long value = 0;
        for (byte digit : bytes) {
            // Any non-digit, a space or sign included, fails; for "042" the value runs 0, 4, 42.
            if (digit < '0' || digit > '9') {
                throw new DecodeMessageException("A V001 length is not decimal.");
            }
            value = value * 10 + (digit - '0');
        }
        return value;
    }
}
