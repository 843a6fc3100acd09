package com.zalroren.esb.appserver;

/**
 * <p/>
 * <code>RequestBrokerTask</code> reports that no request broker was found.
 */
public class RequestBrokerTask extends XmlProcessingTask {

    @Override
    public void execute() {
        ApplicationRequestException exception = new ApplicationRequestException("Request Broker not found", false);
        exception.setRetryable(true);
        throw exception;
    }

    public String getFactoryRegistrationKey() {
        return null;
    }
}
