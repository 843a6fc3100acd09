/*
 * Processes a string payload without building an object model. handle stores the incoming text in
 * requestPayload, runs handleRequest and returns whatever responsePayload holds afterwards.
 * handleRequest applies the optional transformBeforeMarshal step and the filter. A rejected
 * message gets a filter-built response, but only for synchronous requests. An accepted message
 * goes through transformAfterFilter and is written back to requestPayload before
 * invokeBusinessLogic runs. The two payload fields are the only state shared between handle,
 * handleRequest and the subclass business logic.
 */
package com.zalroren.soa.message.sub;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.soa.message.SOAException;

/**
 * SOA消息格式为字符串的消息服务请求订阅处理器
 * 
 */
public abstract class SOAMessageSubscribeMessageBroker extends
		SubscribeRequestBroker implements ISubscribeRequestBroker{
	/**
	 * Starts as the raw input and is overwritten with the transformed text before
	 * invokeBusinessLogic, so business logic reads the transformed message.
	 */
	private String requestPayload;
	/**
	 * Written here only when the filter rejects a synchronous request; otherwise it is left to the
	 * business logic. handle never clears it, so a value set by an earlier call is returned unless
	 * it is overwritten.
	 */
	private String responsePayload;

	protected boolean isSynchronous(){
		return getRequestMessage().isSynchronous();
	}
	public String handle(String message) throws SOAException {
		setRequestPayload(message);
		handleRequest();
		return getResponsePayload();
	}

	/**
	 * Every exception raised along the way, including those from the filter, the transform or
	 * invokeBusinessLogic, is logged and rethrown as a misc SOAException.
	 */
	public void handleRequest() throws SOAException {
		final String methodName = "SOAMessageSubscribeMessageBroker::handleRequest() - ";
		try {
			String messageObj = getRequestPayload();
			ITransform t = getTransform();
			if (t != null) {
				// The transformer is named after the concrete subclass, so each subclass can get
				// its own transformation.
				getTransform().setTransName(getClass().getName());
				messageObj = getTransform().transformBeforeMarshal(messageObj);
			}
			IFilter filter = getFilter();
			// Defaults to true, so a message passes when no filter is supplied.
			boolean validRez = true;
			if (filter != null) {
				DebuggingLog.printDetailedInfo(methodName
						+ " filter validate begin.");
				validRez = filter.doFilter(messageObj);
				DebuggingLog.printDetailedInfo(methodName
						+ " filter validate end.");
				DebuggingLog.printUltraDetailedInfo(methodName
						+ "filter result is " + validRez);
			}
			if (!validRez) {
				// A rejected asynchronous message is dropped with no response and no exception.
				if (isSynchronous()) {
					DebuggingLog.printDetailedInfo(methodName
							+ " unvalidation filter process begin.");
					if (filter != null) {
						// The filter must return a String here; any other type raises
						// ClassCastException, which ends up as a misc SOAException.
						setResponsePayload((String) filter
								.doBuildResponseMessage(messageObj));
					}
					DebuggingLog.printDetailedInfo(methodName
							+ " unvalidation filter process end.");
				}
			} else {
				DebuggingLog.printDetailedInfo(methodName
						+ "transform message after filter begin.");
				if (t != null) {
					messageObj = (String) getTransform().transformAfterFilter(messageObj);
				}
				DebuggingLog.printDetailedInfo(methodName
						+ "transform message after filter end.");
				// Stores the transformed text so that getRequestPayload returns it during
				// invokeBusinessLogic.
				setRequestPayload(messageObj);
				DebuggingLog.printDetailedInfo(methodName
						+ "handle message begin.");
				invokeBusinessLogic();
				DebuggingLog.printDetailedInfo(methodName
						+ "handle message end.");
			}
		} catch (Exception e) {
			ResSystem.getLog().reportException(e,e.getLocalizedMessage());
			throw SOAException.forMiscError(e.getLocalizedMessage());
		} 
	}
	/**
	 * @return
	 */
	public String getRequestPayload() {
		return requestPayload;
	}

	/**
	 * @param requestPayload
	 */
	public void setRequestPayload(String requestPayload) {
		this.requestPayload = requestPayload;
	}

	/**
	 * @return
	 */
	public String getResponsePayload() {
		return responsePayload;
	}

	/**
	 * @param responsePayload
	 */
	public void setResponsePayload(String responsePayload) {
		this.responsePayload = responsePayload;
	}

}
