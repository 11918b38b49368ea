package com.dalrevex.connect;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A filter stream that always supports mark and reset: a stream without them is buffered.
 */
public class UnionInputStream extends FilterInputStream {

    public UnionInputStream(InputStream in) {
        super(in.markSupported() ? in : new BufferedInputStream(in));
    }
}
