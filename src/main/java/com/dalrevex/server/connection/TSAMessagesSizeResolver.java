/*
 * Reads and writes a four-byte, big-endian length followed by one extra byte, with the length
 * counting that byte as well as the body.
 */
package com.dalrevex.server.connection;

import com.dalrevex.utils.Checker;
import com.dalrevex.utils.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * TSA使用的报文长度解析器
 */
public final class TSAMessagesSizeResolver implements MessageSizeResolver {

        @Override
        public int decodeResponseSize(InputStream stream) throws IOException {
            byte[] msgHeader = new byte[4];
            int headerSize = Streams.readFully(stream, msgHeader);
            Checker.checkState(headerSize != -1, "Can not read anything, No byte is available because the stream is at end of file.");
            // 跳过长度之后的附加字节，长度中已计入该字节
            stream.read();
            // A header of 00 00 00 0B gives 11, and subtracting the extra byte leaves 10 body
            // bytes to read.
            return new BigInteger(1, msgHeader).intValue() - 1;
        }

        @Override
        public byte[] encodeRequestSize(int length) {
            // 长度计入报文头后的附加字节
            length = length + 1;
            // The fifth array element is never assigned, so the extra byte is sent as 0; 10 body
            // bytes give the header 00 00 00 0B 00.
            byte[] header = new byte[5];
            header[0] = (byte) ((length >>> 24) & 0xFF);
            header[1] = (byte) ((length >>> 16) & 0xFF);
            header[2] = (byte) ((length >>> 8) & 0xFF);
            header[3] = (byte) ((length) & 0xFF);
            return header;
        }

}
