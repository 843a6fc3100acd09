package com.zalroren.esb.mq.base;

import com.zalroren.base.core.ResSystem;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Pool of <code>MessageProducer</code> instances, keyed by session, so that
 * we can re-use them.
 * 
 * @see BaseMQ#openSession
 */
public class MessageProducerPool {

    /**
     * A container for the Producer cache.
     */
    private static Hashtable producers = new Hashtable();

    /**
     * Lock guarding access to the producer pool.
     */
    private static Object lock = new Object();

    /**
     * Check whether message producer pooling is enabled for the given config
     * block. It is enabled unless the config says otherwise.
     * 
     * @param thisConfigName
     *            The name of the connection properties block.
     * @return a boolean indicating the state of the producer pool.
     */
    public static boolean isPoolingEnabled(String thisConfigName) {
        return ResSystem.getConfig().getBooleanProperty(thisConfigName,
                "qUseSenderPooling", true);
    }

    /**
     * Retrieve the producer pooled for the given session, or null.
     */
    public static MessageProducer getProducer(Session s) {
        MessageProducer retVal;
        synchronized (lock) {
            retVal = (MessageProducer) producers.get(s);
        }

        return retVal;
    }

    /**
     * Add a producer for the given session to the pool.
     */
    public static void putProducer(Session s, MessageProducer prod) {
        synchronized (lock) {
            producers.put(s, prod);
        }
    }

    /**
     * Check to see whether a producer exists for the given session.
     */
    public static boolean hasProducer(Session s) {
        boolean retVal;
        synchronized (lock) {
            retVal = producers.containsKey(s);
        }

        return retVal;
    }

    /**
     * Close all pooled producers and clear the pool.
     */
    public static void closeAll() {
        Enumeration e = producers.elements();

        while (e.hasMoreElements()) {
            MessageProducer prod = ((MessageProducer) e.nextElement());
            try {
                prod.close();
            } catch (JMSException jex) {
                ResSystem.getLog().reportException(jex,
                        jex.getLocalizedMessage());
            }
        }
        producers.clear();
    }

}
