package com.zalroren.xml.common;

/**
 * Raised when an XML document cannot be parsed.
 */
public class XMLParsingException extends Exception {

    private static final long serialVersionUID = 1L;

    public XMLParsingException(String message) {
        super(message);
    }

    public XMLParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
