/*
 * Unchecked exception carrying an ErrorStatus and a retryable flag, which defaults to false;
 * ResException.isRetryable(Throwable) also reads this flag.
 */
package com.zalroren.base.exceptions;

/**
 * Unchecked counterpart of {@link ResException}.
 */
public class ResRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorStatus errorStatus;
    private final boolean retryable;

    public ResRuntimeException(ErrorStatus status) {
        this(status, false);
    }

    public ResRuntimeException(ErrorStatus status, boolean retryable) {
        // The status must not be null, because its English description is read here to become the
        // exception message.
        super(status.getEnglishDescription());
        this.errorStatus = status;
        this.retryable = retryable;
    }

    public ErrorStatus getErrorStatus() {
        return errorStatus;
    }

    public boolean isRetryable() {
        return retryable;
    }
}
