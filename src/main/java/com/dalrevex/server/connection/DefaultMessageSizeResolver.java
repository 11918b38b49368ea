/*
 * Encodes and decodes a two-byte, big-endian, unsigned length prefix, and is the resolver
 * SocketBuilder uses unless it is given another.
 */
package com.dalrevex.server.connection;

import com.dalrevex.utils.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * 默认报文长度解析器，使用双字节编码
 */
final class DefaultMessageSizeResolver implements MessageSizeResolver {

    @Override
    public int decodeResponseSize(InputStream stream) throws IOException {
        // 默认响应报文的前两个字节为报文体长度。
        byte[] msgHeader = new byte[2];
        int headerSize = Streams.readFully(stream, msgHeader);
        if (headerSize == -1) {
            throw new IOException("Can not read anything, No byte is available because the stream is at end of file.");
        }
        // The signum of 1 makes the bytes read as unsigned, so 0x02 0xB1 gives 689 and 0xFF 0xFF
        // gives 65535, not a negative number.
        return new BigInteger(1, msgHeader).intValue();
    }

    @Override
    public byte[] encodeRequestSize(int length) {
        // 默认请求包的前两个字节为用户报文长度。
        byte[] header = new byte[2];
        // Only the low 16 bits are kept, so lengths from 0 to 65535 come back unchanged; 689
        // becomes 0x02 0xB1.
        header[0] = (byte) ((length >>> 8) & 0xFF);
        header[1] = (byte) ((length) & 0xFF);
        return header;
    }
}
