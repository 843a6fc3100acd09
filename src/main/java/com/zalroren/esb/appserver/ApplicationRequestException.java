/*
 * Signals a failed application request, built from an ErrorStatus or a message, and carries a
 * retryable flag that callers can read, or change after construction.
 */
package com.zalroren.esb.appserver;

import com.zalroren.base.exceptions.ApplicationProcessingException;
import com.zalroren.base.exceptions.ErrorStatus;

/**
 * <p/>
 * <code>ApplicationRequestException</code> handles the error in the processing of
 * application requests.
 */
public class ApplicationRequestException extends ApplicationProcessingException {

    /**
     * Stays true unless a two-argument constructor or setRetryable sets it.
     */
    private boolean retryable = true;

    public ApplicationRequestException(ErrorStatus status) {
        super(status);
    }

    public ApplicationRequestException(ErrorStatus status, boolean retryable) {
        super(status, retryable);
        this.retryable = retryable;
    }

    public ApplicationRequestException(String error) {
        super(error);
    }

    public ApplicationRequestException(String error, boolean rollback) {
        super(error, rollback);
        // The rollback argument also becomes the retryable value.
        this.retryable = rollback;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }

}
