package com.zalroren.soa.message;

import com.zalroren.soa.message.castormodels.base.MappingDescription;

/**
 * Base class for XML message brokers. Holds the request message and the
 * mapping description of the request.
 */
public abstract class SOAXMLMessageRequestBroker extends SOABusinessFunctionRequestBroker {

	/**
	 * Instance of SOA request message.
	 */
	private SOAMessage requestMessage;

	/**
	 * Mapping description of the request.
	 */
	private MappingDescription mappingDescription;

	/**
	 * Gets the request message.
	 * 
	 * @return SOAMessage - the request message.
	 */
	public SOAMessage getRequestMessage() {
		return requestMessage;
	}

	/**
	 * Sets the request message.
	 * 
	 * @param requestMessage
	 *            - the request message.
	 */
	public void setRequestMessage(SOAMessage requestMessage) {
		this.requestMessage = requestMessage;
	}

	/**
	 * Returns the mapping description.
	 * 
	 * @return - the mapping description.
	 */
	public MappingDescription getMappingDescription() {
		return mappingDescription;
	}

	/**
	 * Sets the mapping description.
	 * 
	 * @param mappingDescription
	 *            - the mapping description.
	 */
	public void setMappingDescription(MappingDescription mappingDescription) {
		this.mappingDescription = mappingDescription;
	}

}
