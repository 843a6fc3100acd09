package com.zalroren.esb.appserver;

/**
 * Thrown when there is a problem with a dispatch policy.
 */
public class DispatchPolicyException extends Exception {

    public DispatchPolicyException() {
        super();
    }

    public DispatchPolicyException(String errMsg) {
        super(errMsg);
    }
}
