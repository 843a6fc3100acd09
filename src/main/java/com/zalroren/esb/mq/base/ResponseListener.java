package com.zalroren.esb.mq.base;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;

/**
 * Listens on the configured receive queue for responses and hands each one to
 * the handler registered in the request cache under its correlation ID.
 */
public class ResponseListener extends BaseMQ implements MessageListener {
	
	/**
	 * The session on which to consume incoming messages.
	 */
	private Session session;
	
	/**
	 * The consumer of the receive queue. 
	 */
	private MessageConsumer consumer;
	
	/**
	 * The name used in log messages.
	 */
	private String clientName;
	
	/**
	 * Pending requests, keyed by correlation ID.
	 */
	private Worker cache;
	
	/**
	 * Pass a response to the handler registered for its correlation ID. The
	 * handler is discarded once it reports that the request is complete.
	 */
	public void onMessage(Message m) {
		try {
			String correlationId = m.getJMSCorrelationID();
			// get() also moves the handler's deadline forward, so each partial response extends
			// its timeout. A null correlation ID finds nothing and is only logged.
			Object o = cache.get(correlationId);
			// A value that is not a ResponseHandler, or a handler returning false, stays in the
			// cache.
			if (o == null)
				DebuggingLog.printWarning("Response received for unknown correlationID: "
								+ correlationId + " request: " + m);
			else if (o instanceof ResponseHandler
							&& ((ResponseHandler) o).handle(m))
				cache.discard(correlationId);
		} catch (JMSException e) {
			// A JMSException from the handler is only reported, and the handler stays in the
			// cache.
			ResSystem.getLog().reportException(e, e.getMessage());
		}
		
	}
	
	/**
	 * Initialise the object instance to receive messages from the given queue name.
	 */
	public void start(String configKey, String name) throws Exception {
		// This is the shared cache, so handlers registered through ExpiringCache.getInstance() are
		// found here.
		cache = ExpiringCache.getInstance();
		clientName = name;
		// The session comes from the client section, while the queue name comes from configKey.
		session = openSession(SOA_CLIENT_SECTION);
		Queue receiveQueue = getQueue(session, configKey, ResSystem
						.getConfig().getProperty(configKey, "qReceiveQName",
										DEFAULT_QUEUE_NAME));
		consumer = session.createConsumer(receiveQueue);
		consumer.setMessageListener(this);
	}
	
	/**
	 * Close the consumer and the session of this listener.
	 */
	public void shutdown() {
		logMsg("I", "MQBASE13", "shutting down " + clientName, null);
		
		try {
			if (consumer != null)
				consumer.close();
		} catch (Exception e) {
			logMsg("W", "MQBASE09", "QueueReceiver close failure during "
							+ clientName + " shutdown", e);
		}
		
		try {
			if (session != null)
				session.close();
		} catch (Exception e) {
			logMsg("W", "MQBASE10", "QueueSession close failure during "
							+ clientName + " shutdown", e);
		}
	}
}
