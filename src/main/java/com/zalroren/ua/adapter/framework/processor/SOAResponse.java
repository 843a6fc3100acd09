/*
 * A base response holding a transaction id, the class name of the response object and the mapping
 * file used for the transform. For business-object calls, SOAModelGenerator fills the class name
 * and copies the transform from the request.
 */
package com.zalroren.ua.adapter.framework.processor;

public class SOAResponse {
	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getResponseObjClass() {
		return responseObjClass;
	}

	public void setResponseObjClass(String responseObjClass) {
		this.responseObjClass = responseObjClass;
	}

	public String getTransform() {
		return transform;
	}

	public void setTransform(String transform) {
		this.transform = transform;
	}

	/** Mapping file used for the transform.
	 */
	private String transform;

	/** Class name of the response object.
	 */
	private String responseObjClass;

	private String transactionId;
}
