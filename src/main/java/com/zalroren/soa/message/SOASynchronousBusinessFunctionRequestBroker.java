package com.zalroren.soa.message;

/**
 * This is the request broker for synchronous XML messages we can complete the
 * processing of immediately and respond.
 */
public abstract class SOASynchronousBusinessFunctionRequestBroker extends
		SOAXMLMessageRequestBroker {

	/**
	 * ProcessMessage - Dispatch self off to implementation and provide it with
	 * parsed/exploded SOAMessage for response.
	 */
	protected SOAMessage processMessage(SOAMessage reqMsg) throws SOAException {

		setRequestMessage(reqMsg); // note that this will extract payload from
		// msg.
		setSecurityOptions(reqMsg);

		return handleRequest();
	}

	/**
	 * Handle - ignore this string method.
	 */
	@Override
	public String handle(String msg) throws SOAException {
		return null;
	}

	/**
	 * HandleRequest - Send message to Handler.
	 * 
	 * @return SOAMessage - response message - implement to suite needs.
	 */
	public abstract SOAMessage handleRequest() throws SOAException;
}
