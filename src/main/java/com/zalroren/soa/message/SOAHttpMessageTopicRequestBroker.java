package com.zalroren.soa.message;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.soa.message.castormodels.topic.Subscriber;
import com.zalroren.soa.message.castormodels.topic.Subscription;
import com.zalroren.soa.message.castormodels.topic.Topic;
import com.zalroren.soa.message.topic.TopicFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Extends SOAHttpMessageRequestBroker and delivers the body of an HTTP request
 * to all subscribers of the topic named by the request URI. For a synchronous
 * topic the HTTP response body holds the delivery status of each subscriber.
 */
public final class SOAHttpMessageTopicRequestBroker extends SOAHttpMessageRequestBroker {

	/**
	 * An instance field that handle does not clear. Worker threads append to it under its own
	 * lock, in the order they finish, not in subscriber order.
	 */
	private StringBuffer statusLog = new StringBuffer();

	/**
	 * Handles the incoming HTTP request for the topic of its URI.
	 * 
	 * @param payload
	 *            - the request body
	 * @return String - the status log of the delivery.
	 * @exception SOAException
	 *                - thrown if internal SOA error occurs.
	 */
	@Override
	public String handle(String payload) throws SOAException {
		String logPrefix = "SOAHttpMessageTopicRequestBroker::handle() - ";
		setRequestMessage(payload);
		try {
			DebuggingLog.printDetailedInfo(logPrefix + "handle message begin.");
			invokeBusinessLogic();
			DebuggingLog.printDetailedInfo(logPrefix + "handle message end.");
		} catch (Exception t) {
			ResSystem.getLog().reportException(t, t.getLocalizedMessage());
			// Every exception becomes a miscellaneous SOAException; the original cause appears
			// only in the log.
			throw SOAException.forMiscError(t.getLocalizedMessage());
		}
		String response = statusLog.toString();
		// The response charset falls back to the request charset, then to the platform default
		// through getBytes().
		if (getResponseCharSet() == null)
			setResponseCharSet(getRequestCharSet());
		setResponesBody(getResponseCharSet() == null ? response.getBytes()
				: response.getBytes(java.nio.charset.Charset.forName(getResponseCharSet())));
		// The length is the byte count in that charset, not the number of characters.
		setResponseContentLength(getResponesBody().length);
		return response;
	}

	/**
	 * Sends the request message to all subscribers of the topic named by the
	 * request URI; subscribers of type "1" are reached through a channel, all
	 * others are dispatched as SOA URIs.
	 */
	protected void invokeBusinessLogic() throws Exception {
		String logPrefix = "SOAHttpMessageTopicRequestBroker::invokeBusinessLogic(..) - ";
		final String msg = getRequestMessage();
		final String requester = getRequesterId();
		Topic topic = TopicFactory.getInstance().findSubscribers(getEndPoint());
		// No topic or no subscription gives the status log as it stands, not an error.
		if (topic == null || topic.getSubscription() == null)
			return;
		DebuggingLog.printDetailedInfo(logPrefix + "resolved the topic " + topic.getName() + ".");
		Subscription subscription = topic.getSubscription();
		final boolean synchronous = topic.getIsSynchronous();
		// Sized to the subscriber count. Every task counts down in its finally, so await returns
		// even when a dispatch throws.
		final CountDownLatch latch = new CountDownLatch(subscription.getSubscriberCount());
		// A new pool for each request, with one task per subscriber running in parallel.
		ExecutorService execServ = Executors.newCachedThreadPool();
		for (int i = 0; i < subscription.getSubscriberCount(); i++) {
			Subscriber sub = subscription.getSubscriber(i);
			final String type = sub.getType();
			final String name = sub.getName();
			execServ.execute(new Runnable() {
				public void run() {
					boolean status = false;
					try {
						if ("1".equals(type)) {
							// Synchronous delivery succeeds only on a non-null reply. Asynchronous
							// delivery succeeds once the send returns without an exception.
							if (synchronous)
								status = getDispatchProxyInstance().sendReceiveFromChannel(name,
										getChannelProtocolType(name), msg.getBytes()) != null;
							else {
								getDispatchProxyInstance().sendFromChannel(name, getChannelProtocolType(name), msg.getBytes());
								status = true;
							}
						} else {
							// On an asynchronous topic the dispatch still runs, but it counts as
							// success even with a null result.
							status = getDispatchProxyInstance().dispatchMessage(requester, name, msg, null) != null
									|| !synchronous;
						}
					} catch (SOAException e) {
						ResSystem.getLog().reportException(e, "dispatchMessage is failure!");
					} finally {
						synchronized (statusLog) {
							statusLog.append(name + " stauts is " + status + "; ");
						}
						latch.countDown();
					}
				}
			});
		}
		try {
			// No timeout: one subscriber that never returns holds the request. An interrupt
			// returns early with partial statuses and does not restore the flag.
			latch.await();
		} catch (InterruptedException t) {
			ResSystem.getLog().reportException(t, t.getLocalizedMessage());
		} finally {
			execServ.shutdown();
		}
	}

	/**
	 * Scans SessionPool_1, SessionPool_2 and so on in each section, stopping at the first missing
	 * or empty key, so a gap hides later entries. MQ is checked before SOCKET. Returns null when
	 * the name is in neither section.
	 */
	public String getChannelProtocolType(String subscriberName) {
		String[] sections = { "SoaMqClient", "SoaSockClient" };
		String[] types = { "MQ", "SOCKET" };
		for (int s = 0; s < sections.length; s++) {
			for (int i = 1;; i++) {
				String profileKey = ResSystem.getConfig().getProperty(sections[s], "SessionPool_" + i);
				if (StringFunctions.isNullOrEmpty(profileKey))
					break;
				if (subscriberName.equals(profileKey))
					return types[s];
			}
		}
		return null;
	}
}
