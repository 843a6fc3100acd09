package com.zalroren.ua.adapter.connectors.tech;

import com.zalroren.soa.message.castormodels.base.XMLMappingDescription;

/**
 * <p>Description: base of the technical brokers that TechnicManager creates from the
 * BrokerClassName of a mapping description. A broker extends AMFBroker and
 * implements IBroker; TechnicManager hands it the request context before doProcess.</p>
 */

public abstract class AMFBroker {

	public XMLMappingDescription getMappingDescription() {
		return mappingDescription;
	}

	public void setMappingDescription(XMLMappingDescription mappingDescription) {
		this.mappingDescription = mappingDescription;
	}

	public boolean getSynchronous() {
		return synchronous;
	}

	public void setSynchronous(boolean synchronous) {
		this.synchronous = synchronous;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getPayloadType() {
		return payloadType;
	}

	public void setPayloadType(String payloadType) {
		this.payloadType = payloadType;
	}

	private XMLMappingDescription mappingDescription;
	private boolean synchronous;
	private String requestId;
	private String payloadType;
}
