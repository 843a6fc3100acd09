package com.zalroren.ua.adapter.framework.processor;

import com.zalroren.soa.message.SOAMessage;
import com.zalroren.soa.message.castormodels.base.MappingDescription;

/**
 * <p>Description: HandlerManager is the template of the adapter managers: it takes
 * the payload and payload type out of an SOA request message and hands the payload,
 * with the mapping description of the request, to the synchronous or asynchronous
 * handling of the subclass (ApplicationManager, TechnicManager).</p>
 */

public abstract class HandlerManager {

	public HandlerManager() {
		super();
	}

	public HandlerManager(String requestId) {
		super();
		this.requestId = requestId;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getPayloadType() {
		return payloadType;
	}

	/**
	 * Handles the request message synchronously and returns the response payload.
	 */
	public String SynchronousAdapterFramework(SOAMessage reqMsg, MappingDescription mapDescript) throws Exception {
		payloadType = reqMsg.getPayloadType();
		return doSynchronous(reqMsg.getPayload(), mapDescript);
	}

	/**
	 * Handles the request message asynchronously: nothing is answered.
	 */
	public void AsynchronousAdapterFramework(SOAMessage reqMsg, MappingDescription mapDescript) throws Exception {
		payloadType = reqMsg.getPayloadType();
		doAsynchronous(reqMsg.getPayload(), mapDescript);
	}

	protected abstract String doSynchronous(String objectOperation, MappingDescription mapDescript) throws Exception;

	protected abstract void doAsynchronous(String objectOperation, MappingDescription mapDescript) throws Exception;

	private String requestId;

	private String payloadType;
}
