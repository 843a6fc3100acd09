package com.zalroren.esb.mq.base;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Handler for the response to an asynchronous request. A handler is
 * registered in the request cache under the correlation ID of its request
 * and is called by the response listener when the response arrives.
 */
public interface ResponseHandler {

    /**
     * The method to call on receipt of a previously cached response message.
     * 
     * @param reply
     *            A reply message to a previous outbound request.
     * @return TRUE if the request is complete and the handler can be removed
     *         from the cache.
     * @throws JMSException
     *             Thrown if access to the message fails.
     */
    boolean handle(Message reply) throws JMSException;
}
