package com.zalroren.base.message.common;

/**
 * Raised when a message carries a protocol version the receiver does not
 * understand.
 */
public class VersionMismatchException extends TransactionParsingException {

    private static final long serialVersionUID = 1L;

    public VersionMismatchException() {
        super("Message version mismatch");
    }
}
