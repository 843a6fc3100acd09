package com.zalroren.base.collections;

/**
 * Thrown when a required key or element is missing.
 */
public class KeyNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public KeyNotFoundException(String message) {
        super(message);
    }
}
