/*
 * Reads and writes the length prefix as eight ASCII decimal digits, zero-padded on the left.
 */
package com.dalrevex.server.connection;

import com.dalrevex.utils.Checker;
import com.dalrevex.utils.Streams;

import java.io.IOException;
import java.io.InputStream;

/**
 * 八字节十进制文本长度的报文长度解析器
 */
public class EightBytesMessagesSizeResolver implements MessageSizeResolver {

    @Override
    public int decodeResponseSize(InputStream stream) throws IOException {
        byte[] msgHeader = new byte[8];
        int headerSize = Streams.readFully(stream, msgHeader);
        Checker.checkState(headerSize != -1, "Can not read anything, No byte is available because the stream is at end of file.");
        // The header must hold only digits, because parseInt rejects anything else; for example
        // "00000042" gives 42.
        return Integer.parseInt(new String(msgHeader));
    }

    @Override
    public byte[] encodeRequestSize(int length) {
        // A length of 42 becomes "00000042". Lengths above 99999999 produce more than eight
        // characters.
        return String.format("%08d", length).getBytes();
    }
}
