/*
 * A base request holding the requester id, the request URI and the mapping file name used for the
 * transform. SOAModelGenerator sets the URI and transform, then copies the transform onto the
 * response.
 */
package com.zalroren.ua.adapter.framework.processor;

public class SOARequest {
	public String getRequesterId() {
		return requesterId;
	}

	public void setRequesterId(String requesterId) {
		this.requesterId = requesterId;
	}

	public String getRequestURI() {
		return requestURI;
	}

	public void setRequestURI(String requsetURI) {
		this.requestURI = requsetURI;
	}

	public String getTransform() {
		return transform;
	}

	public void setTransform(String transform) {
		this.transform = transform;
	}

	private String transform;
	private String requesterId;
	private String requestURI;
}
