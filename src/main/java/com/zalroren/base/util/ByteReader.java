/*
 * Decodes a byte array as UTF-8 by passing reads and close to an InputStreamReader over the array.
 */
package com.zalroren.base.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Reader over a byte array holding UTF-8 text (e.g. a request payload).
 */
public class ByteReader extends Reader {

    private final Reader in;

    public ByteReader(byte[] data) {
        in = new InputStreamReader(new ByteArrayInputStream(data), Charset.forName("UTF-8"));
    }

    /**
     * Returns -1 once the bytes are used up; malformed UTF-8 is replaced, not reported, since the
     * reader was built with a Charset.
     */
    public int read(char[] buffer, int offset, int length) throws IOException {
        return in.read(buffer, offset, length);
    }

    public void close() throws IOException {
        in.close();
    }
}
