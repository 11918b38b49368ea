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
}
