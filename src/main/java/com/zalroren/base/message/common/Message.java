package com.zalroren.base.message.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Base message: a header (HeaderInterface) followed by data. The class
 * drives parsing and serialising; subclasses supply the parts through the
 * hooks createHeaderFromStream, defaultHeader, initializeMessageData,
 * readDataFromStream, writeDataOnStream, getMaximumSize and getByteEncoding.
 * <p>
 * On the wire a message is the header bytes followed by the data bytes;
 * getBytes() returns exactly that, length() bytes in all.
 */
public abstract class Message {

    private HeaderInterface header;
    private String channelName;
    private boolean hasHeader;

    /**
     * Create an empty message without a header: the header is the subclass
     * default for a headerless message and the data is initialised empty.
     */
    protected Message() {
        super();
        header = defaultHeader();
        initializeMessageData();
    }

    /**
     * Create a message from raw bytes.
     *
     * @param rawBytes the bytes to parse.
     * @param channelName the name of the channel (configuration section) the message belongs to.
     * @param hasHeader true if messages on this channel carry a header.
     * @param headerInBytes true if rawBytes start with that header; false if
     * rawBytes are data only, in which case the message gets the default header.
     * @throws TransactionParsingException if rawBytes exceed getMaximumSize()
     * or the header or data cannot be read.
     */
    protected Message(byte[] rawBytes, String channelName, boolean hasHeader, boolean headerInBytes)
    throws TransactionParsingException {
        super();
        this.channelName = channelName;
        this.hasHeader = hasHeader;
        if (rawBytes == null) {
            rawBytes = new byte[0];
        }
        if (rawBytes.length > getMaximumSize()) {
            throw new TransactionParsingException("Message of " + rawBytes.length
                + " bytes exceeds the maximum size of " + getMaximumSize() + " bytes");
        }
        InputStream in = new ByteArrayInputStream(rawBytes);
        if (hasHeader && headerInBytes) {
            header = createHeaderFromStream(in);
        }
        else {
            header = defaultHeader();
        }
        readDataFromStream(in);
    }

    /**
     * Return the header of this message.
     */
    public HeaderInterface getHeader() {
        return header;
    }

    /**
     * Return true if this message's channel uses a header.
     */
    public boolean hasHeader() {
        return hasHeader;
    }

    /**
     * Return the name of the channel the message belongs to; null for a
     * message created empty.
     */
    public String getChannelName() {
        return channelName;
    }

    /**
     * Return the bytes of the message: the header bytes followed by the data bytes.
     */
    public byte[] getBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(length(), 32));
        header.writeBytesOn(out);
        writeDataOnStream(out);
        return out.toByteArray();
    }

    /**
     * Return the number of bytes getBytes() returns: header length plus data length.
     */
    public abstract int length();

    /**
     * Read a header from the start of the stream.
     */
    protected abstract HeaderInterface createHeaderFromStream(InputStream in)
    throws TransactionParsingException;

    /**
     * Return the header a message gets when its bytes hold no header;
     * hasHeader() and getChannelName() are already set when it is called.
     */
    protected abstract HeaderInterface defaultHeader();

    /**
     * Set up empty data for a message created without bytes.
     */
    protected abstract void initializeMessageData();

    /**
     * Read the data from the rest of the stream, after the header.
     */
    protected abstract void readDataFromStream(InputStream in)
    throws TransactionParsingException;

    /**
     * Write the data bytes on the stream, after the header.
     */
    protected abstract void writeDataOnStream(ByteArrayOutputStream out);

    /**
     * Return the largest number of raw bytes a message may be parsed from.
     */
    protected abstract int getMaximumSize();

    /**
     * Return the name of the character encoding of the text in the message data.
     */
    protected abstract String getByteEncoding();
}
