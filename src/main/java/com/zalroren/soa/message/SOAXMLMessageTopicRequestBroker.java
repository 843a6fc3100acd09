/*
 * Delivers a request payload to every subscriber of the topic looked up from the request URI.
 * handle stores the payload and runs invokeBusinessLogic3 through handleRequest, which wraps any
 * exception as an SOAException, then returns the response payload. Synchronous topics send to all
 * subscribers in parallel on a thread pool and wait on a latch before building a status string for
 * each subscriber; asynchronous topics send one by one on the calling thread and set no response.
 * Subscribers are reached either through a channel, whose protocol getChannelProtocolType finds in
 * configuration, or as dispatched SOA URIs.
 */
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
 * Extends SOAXMLMessageRequestBroker and delivers a topic message to all
 * subscribers of the topic. Also it provides functions to support both
 * Synchronous and Asynchronous messaging.
 */
public final class SOAXMLMessageTopicRequestBroker extends SOAXMLMessageRequestBroker {

	/** Message string */
	private String message = "";
	/**
	 * Shared by all subscriber tasks; StringBuffer synchronizes each append, so concurrent tasks
	 * add whole entries.
	 */
	private StringBuffer statusLog = new StringBuffer();
	private boolean statusFlag = false;
	private String requestPayload;
	private String responsePayload;
	private String requesterId = null;
	Topic topic = null;

	/**
	 * Returns true if service request type is synchronous.
	 * 
	 * @return
	 */
	protected boolean isSynchronous() {
		// Requires the request message to be set first, or this throws a NullPointerException.
		return getRequestMessage().isSynchronous();
	}

	/**
	 * Handles the incoming message for SOA Topic message broker.
	 * 
	 * @param payload
	 *            - incoming payload string
	 * @return String - the response message.
	 * @exception SOAException
	 *                - thrown if internal SOA error occurs.
	 */
	@Override
	public String handle(String payload) throws SOAException {
		// The stored payload is not what gets sent: invokeBusinessLogic3 reads the payload from
		// the request message.
		setRequestPayload(payload);
		handleRequest();
		return getResponsePayload();
	}// end of handle method

	public void handleRequest() throws SOAException {
		String logPrefix = "SOAXMLMessageTopicRequestBroker::handleRequest() - ";
		try {
			DebuggingLog.printDetailedInfo(logPrefix + "handle message begin.");
			invokeBusinessLogic3();
			DebuggingLog.printDetailedInfo(logPrefix + "handle message end.");
		} catch (Exception t) {
			// Any exception, including one from a subscriber send in the asynchronous loop, is
			// logged and rethrown as a miscellaneous SOA error.
			ResSystem.getLog().reportException(t, t.getLocalizedMessage());
			throw SOAException.forMiscError(t.getLocalizedMessage());
		}
	}

	public String getRequestPayload() {
		return requestPayload;
	}

	public void setRequestPayload(String reqString) {
		this.requestPayload = reqString;
	}

	public String getResponsePayload() {
		return responsePayload;
	}

	public void setResponsePayload(String resString) {
		this.responsePayload = resString;
	}

	/**
	 * Sends the request payload to all subscribers of the topic named by the
	 * request URI. For a synchronous topic the response payload holds the
	 * delivery status of each subscriber.
	 */
	protected void invokeBusinessLogic3() throws Exception {

		String logPrefix = "SOAXMLMessageTopicRequestBroker::invokeBusinessLogic(..) - ";
		DebuggingLog.printDetailedInfo(logPrefix + "START.");
		String topicName = getRequestMessage().getURI();
		String msg = getRequestMessage().getPayload();
		requesterId = getRequesterId();
		// A null topic means nothing is sent and the response payload keeps whatever value it had
		// before.
		topic = TopicFactory.getInstance().findSubscribers(topicName);
		if (topic != null) {
			DebuggingLog.printDetailedInfo(logPrefix + "resolved the subscriber.");
			Subscription subscription = topic.getSubscription();
			if (topic.getIsSynchronous() == true) {
				// One count per subscriber; with zero subscribers await returns at once and the
				// response is the current status text.
				final CountDownLatch latch = new CountDownLatch(subscription.getSubscriberCount());
				ExecutorService execServ = Executors.newCachedThreadPool();
				/*
				 * Subscribers of type "1" are reached through a channel, all
				 * others are dispatched as SOA URIs.
				 */
				for (int i = 0; i < subscription.getSubscriberCount(); i++) {
					Subscriber sub = subscription.getSubscriber(i);
					final String type = sub.getType();
					final String name = sub.getName();
					// Every task reads the same message through getMessage, so all subscribers
					// receive the same payload.
					this.setMessage(msg);
					statusFlag = false;
					Runnable task = new Runnable() {
						private String subscriberType = type;
						private String subscriberName = name;
						private CountDownLatch countDownLatch = latch;

						public void run() {
							boolean status = false;
							try {
								byte[] respResult = null;
								String objResp = null;
								if (subscriberType.equals("1")) {
									DebuggingLog.printDetailedInfo("URITopicBroker::SynURIThread(..)----"+subscriberName+"---------- sendReceiveFromChannel START");

									respResult = getDispatchProxyInstance().sendReceiveFromChannel(subscriberName,
													getChannelProtocolType(subscriberName),getMessage().getBytes());
									// Delivery counts as successful whenever the channel returns
									// any non-null bytes; the content is not checked.
									if (respResult != null) {
										status = true;
									} else {
										status = false;
									}
									DebuggingLog.printDetailedInfo("URITopicBroker::SynURIThread(..)----"+subscriberName+"---------- sendReceiveFromChannel END");

								} else {
									DebuggingLog.printDetailedInfo("URITopicBroker::SynURIThread(..)----"+subscriberName+"---------- sendReceiveMessage START");
									objResp = (String) getDispatchProxyInstance().dispatchMessage(requesterId,subscriberName,getMessage(), null);
									if (objResp != null) {
										status = true;
									} else {
										status = false;
									}
									DebuggingLog.printDetailedInfo("URITopicBroker::SynURIThread(..)"+subscriberName+"---------- sendReceiveMessage END");
								}
							} catch (SOAException me) {
								status = false;
								ResSystem.getLog().reportException(me,"dispatchMessage is failure!");
							}finally {
								// For example, subscribers A and B that succeed and fail give "A
								// stauts is true; B stauts is false; ", in order of completion
								// rather than subscription order.
								statusLog.append(subscriberName + " stauts is "+ status + "; ");
								statusFlag = false;
								countDownLatch.countDown();
							}
						}
					};
					execServ.execute(task);
				}
				try {
					// Blocks until every task has counted down; if interrupted, the wait ends
					// early and the status may be partial.
					latch.await();
				}catch (InterruptedException t) {
					ResSystem.getLog().reportException(t, t.getLocalizedMessage());
				}
				setResponsePayload(statusLog.toString());
				DebuggingLog.printDetailedInfo("Response Payload: "	+ getResponsePayload());
				// Shutdown lets running tasks finish but accepts no new ones; the pool is created
				// anew on each synchronous call.
				execServ.shutdown();
			} else {
				// Sends run in subscription order on this thread, so an exception from one
				// subscriber skips all later ones.
				for (int i = 0; i < subscription.getSubscriberCount(); i++) {
					Subscriber sub = subscription.getSubscriber(i);
					String type = sub.getType();
					String name = sub.getName();
					if (type.equals("1")) {
						if (DebuggingLog.willPrintDetailedInfo()) {
							DebuggingLog.printDetailedInfo(logPrefix+ "subscriber: " + name + " sending START.");
						}
						getDispatchProxyInstance().sendFromChannel(name,
								getChannelProtocolType(name), msg.getBytes());
						if (DebuggingLog.willPrintDetailedInfo()) {
							DebuggingLog.printDetailedInfo(logPrefix
									+ "subscriber: " + name + " sending END.");
						}
					} else {
						if (DebuggingLog.willPrintDetailedInfo()) {
							DebuggingLog.printDetailedInfo(logPrefix
									+ "subscriber: " + name + " sending START.");
						}
						getDispatchProxyInstance().dispatchMessage(requesterId,
								name, msg, null);
						if (DebuggingLog.willPrintDetailedInfo()) {
							DebuggingLog.printDetailedInfo(logPrefix
									+ "subscriber: " + name + " sending END.");
						}
					}
				}
			}
		}
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Returns "MQ" or "SOCKET" when the name matches a configured session pool, otherwise null.
	 */
	public String getChannelProtocolType(String subscriberName) {
		String TAG_PROFILE_MQ = "SoaMqClient";
		String TAG_PROFILE_SOCKET = "SoaSockClient";
		String SESSION_POOL_PREKEY = "SessionPool_";
		String channelType = null;
		// Keys are numbered from 1 and scanned until the first missing or empty one, so a gap in
		// numbering hides later entries.
		int i = 1;
		while (StringFunctions.isNullOrEmpty(channelType)) {
			String profileKey = ResSystem.getConfig().getProperty(TAG_PROFILE_MQ,SESSION_POOL_PREKEY + i);
			if (StringFunctions.isNullOrEmpty(profileKey)) {
				break;
			} else if (subscriberName.equals(profileKey)) {
				channelType = "MQ";
			}
			i++;
		}
		i = 1;
		// Reached with channelType still empty only when no MQ pool matched, so MQ takes
		// precedence over socket for the same name.
		while (StringFunctions.isNullOrEmpty(channelType)) {
			String profileKey = ResSystem.getConfig().getProperty(TAG_PROFILE_SOCKET,SESSION_POOL_PREKEY + i);
			if (StringFunctions.isNullOrEmpty(profileKey)) {
				break;
			} else if (subscriberName.equals(profileKey)) {
				channelType = "SOCKET";
			}
			i++;
		}
		return channelType;
	}
}
