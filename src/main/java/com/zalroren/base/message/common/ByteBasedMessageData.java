package com.zalroren.base.message.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * The data part of a Message, held as bytes.
 */
public class ByteBasedMessageData {

    private static final byte[] NO_BYTES = new byte[0];

    private final Message owner;
    private byte[] bytes;

    /**
     * Create empty data for the message.
     */
    public ByteBasedMessageData(Message owner) {
        super();
        this.owner = owner;
        this.bytes = NO_BYTES;
    }

    /**
     * Create the data from all the bytes left in the stream.
     */
    public ByteBasedMessageData(InputStream in, Message owner) throws IOException {
        super();
        this.owner = owner;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        this.bytes = out.toByteArray();
    }

    /**
     * Return the number of data bytes.
     */
    public int length() {
        return bytes.length;
    }

    /**
     * Return a copy of the data bytes.
     */
    public byte[] getBytes() {
        return bytes.clone();
    }

    /**
     * Write the data bytes on the stream.
     */
    public void writeBytesOn(ByteArrayOutputStream out) {
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Return the data as text, decoded with the owner's byte encoding.
     */
    public String toString() {
        String encoding = (owner == null) ? null : owner.getByteEncoding();
        if (encoding != null) {
            try {
                return new String(bytes, encoding);
            } catch (UnsupportedEncodingException ex) {
                // fall back to the platform encoding
            }
        }
        return new String(bytes);
    }
}
