/*
 * Contract for objects that write their own encoding to a byte stream.
 */
package com.dalrevex.utils.ans1;

import java.io.IOException;
import java.io.OutputStream;

public interface DerEncoder {
    /**
     * Write failures reach the caller as IOException.
     */
    public void derEncode(OutputStream out) throws IOException;
}
