package com.zalroren.base.exceptions;

/**
 * Checked framework exception carrying an {@link ErrorStatus} and a
 * retryable flag.
 */
public class ResException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ErrorStatus errorStatus;
    private final boolean retryable;

    public ResException(ErrorStatus status) {
        this(status, false);
    }

    public ResException(ErrorStatus status, boolean retryable) {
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

    /**
     * @return the flag of a ResException or ResRuntimeException; false for
     * any other throwable
     */
    public static boolean isRetryable(Throwable t) {
        if (t instanceof ResException) {
            return ((ResException) t).isRetryable();
        }
        if (t instanceof ResRuntimeException) {
            return ((ResRuntimeException) t).isRetryable();
        }
        return false;
    }
}
