package com.zalroren.esb.appserver;

import com.zalroren.base.message.common.TransactionParsingException;

/**
 * <p/>
 * <code>DispatchPolicy</code> is an interface to be implemented by
 * users or designer for a specific policy to direct the message coming to
 * the broker to which adapter it will be delivered.
 */
public interface DispatchPolicy {

    /**
     * Using the specified message this applies logic to determine and
     * retrieve the message key, which is used to lookup the appropriate
     * adapter.
     *
     * @param payload message payload used to retrieve the message key.
     */
    public MessageList apply(MessagePayload payload)
            throws TransactionParsingException;
}
