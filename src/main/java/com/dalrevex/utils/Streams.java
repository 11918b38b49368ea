package com.dalrevex.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Streams {

	public static byte[] readFully(InputStream stream) throws IOException {
		Checker.checkArgument(stream != null, "InputStream must not be null.");
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] bytes = new byte[2048];
		int size;
		// read returns -1 at end of stream and never 0 for this non-empty buffer. The caller still
		// owns and closes the stream.
		while((size = stream.read(bytes)) > 0) {
			buffer.write(bytes, 0, size);
		}
		return buffer.toByteArray();
	}

	/**
	 * Reads until bytes is full or the stream ends, since one read may return only part of what
	 * was sent. Returns the count read, or -1 when the stream ended before the first byte.
	 */
	public static int readFully(InputStream stream, byte[] bytes) throws IOException {
		int count = 0, size = 0;
		while (count < bytes.length && (size = stream.read(bytes, count, bytes.length - count)) != -1) {
			count += size;
		}
		return count == 0 ? size : count;
	}
}
