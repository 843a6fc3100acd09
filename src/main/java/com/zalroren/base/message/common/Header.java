package com.zalroren.base.message.common;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Base of the fixed-layout message headers. Subclasses provide length()
 * and writeBytesOn(); a subclass that is read from a stream reads its own
 * fields after calling the Header(InputStream) constructor.
 */
public abstract class Header implements HeaderInterface {

    /**
     * One byte per character, the inverse of DataOutputStream.writeBytes,
     * so a field read by readString is written back byte for byte.
     */
    private static final Charset FIELD_CHARSET = Charset.forName("ISO-8859-1");

    /**
     * Create a header holding the subclass defaults.
     */
    protected Header() {
        super();
    }

    /**
     * Create a header that is to be read from a stream. Nothing is read here:
     * the stream is left positioned at the start of the header, for the
     * subclass constructor to read its fields.
     */
    protected Header(InputStream in) throws TransactionParsingException {
        super();
        if (in == null) {
            throw new TransactionParsingException("No stream to read a header from");
        }
    }

    /**
     * Read a fixed-width text field of exactly length bytes. The text is not
     * trimmed, so the field keeps its width when the header is written again.
     *
     * @throws java.io.EOFException if the stream ends within the field.
     */
    protected String readString(DataInputStream in, int length) throws IOException {
        byte[] field = new byte[length];
        in.readFully(field);
        return new String(field, FIELD_CHARSET);
    }
}
