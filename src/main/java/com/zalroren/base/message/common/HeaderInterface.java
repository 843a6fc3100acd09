package com.zalroren.base.message.common;

import java.io.ByteArrayOutputStream;

/**
 * Contract of a message header: a fixed number of bytes that precede the
 * message data on the wire.
 */
public interface HeaderInterface {

    /**
     * Return the number of bytes that writeBytesOn writes.
     */
    int length();

    /**
     * Write the header bytes, exactly length() of them, on the stream.
     */
    void writeBytesOn(ByteArrayOutputStream out);
}
