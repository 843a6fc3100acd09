package com.zalroren.base.exceptions;

/**
 * Unchecked application-level processing failure carrying an {@link ErrorStatus}.
 */
public class ApplicationProcessingException extends ResRuntimeException {

    private static final long serialVersionUID = 1L;

    public ApplicationProcessingException(ErrorStatus status) {
        super(status);
    }

    public ApplicationProcessingException(ErrorStatus status, boolean retryable) {
        super(status, retryable);
    }

    /** An error of severity "E" described by message. */
    public ApplicationProcessingException(String message) {
        this(new ErrorStatus(message));
    }

    public ApplicationProcessingException(String message, boolean retryable) {
        this(new ErrorStatus(message), retryable);
    }
}
