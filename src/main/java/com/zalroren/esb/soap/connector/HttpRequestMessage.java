/*
 * Carries an outgoing HTTP request as serializable data: URI, header and parameter tables, body
 * bytes, a length and a charset name, all set without checks.
 */
package com.zalroren.esb.soap.connector;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * 发出的HttpRequest实体
 */
public class HttpRequestMessage implements Serializable {

	/**
	 * 所需实现的serializable接口中的序列化id 
	 */
	private static final long serialVersionUID = -8898054204314997247L;
	/**
	 * Request的Uri
	 */
	private String requestUri = null;
	/**
	 * Request的头信息
	 */
	private Hashtable headers = new Hashtable();

	/**
	 * Request的参数
	 */
	private Hashtable parameters = new Hashtable();

	/**
	 * Request的内容
	 */
	private byte[] body;

	/**
	 * Set on its own; nothing here derives it from body.length, so replacing body needs a matching
	 * update of this value.
	 */
	private int contentLength;

	/**
	 * Stored only as a name; this class never applies it to body.
	 */
	private String charSet;


	public String getCharSet() {
		return charSet;
	}

	public void setCharSet(String charSet) {
		this.charSet = charSet;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * Returns the live table, not a copy; Hashtable rejects null keys and values.
	 */
	public Hashtable getHeaders() {
		return headers;
	}

	public void setHeaders(Hashtable headers) {
		this.headers = headers;
	}

	public Hashtable getParameters() {
		return parameters;
	}

	public void setParameters(Hashtable parameters) {
		this.parameters = parameters;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public String getRequestUri() {
		return requestUri;
	}

	public void setRequestUri(String requestUri) {
		this.requestUri = requestUri;
	}

}
