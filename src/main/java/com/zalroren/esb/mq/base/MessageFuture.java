/*
 * Completes a future with a JMS message passed to handle, so a caller blocked on get receives that
 * response.
 */
package com.zalroren.esb.mq.base;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.jms.JMSException;
import javax.jms.Message;

public class MessageFuture extends FutureTask implements ResponseHandler, Runnable
{

    private static final Callable NO_OP_CALLABLE = new Callable()
    {
        public Object call() throws Exception
        {
            return null;
        }
    };

    public MessageFuture()
    {
        // Running this task completes it with null instead of a message.
        super(NO_OP_CALLABLE);
    }

    public boolean handle(Message message) throws JMSException
    {
        set(message);
        return (true);
    }

}
