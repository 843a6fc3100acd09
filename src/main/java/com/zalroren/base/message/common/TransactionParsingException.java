package com.zalroren.base.message.common;

/**
 * Raised when a transaction (a message) cannot be parsed from, or built
 * into, its byte form.
 */
public class TransactionParsingException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransactionParsingException() {
        super();
    }

    public TransactionParsingException(String message) {
        super(message);
    }
}
