/*
 * Carries a returned HTTP response as serializable data: header table, body bytes, a length and a
 * character encoding name, each reached through plain accessors.
 */
package com.zalroren.esb.soap.connector;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * 返回的HttpResponse实体
 */
public class HttpResponseMessage implements Serializable {

	/**
	 * 所需实现的serializable接口中的序列化id 
	 */
	private static final long serialVersionUID = -4401303359568805930L;
	/**
	 * 返回的头信息
	 */
	private Hashtable headers = new Hashtable();

	
	/**
	 * 返回的内容
	 */
	private byte[] body;

	
	/**
	 * Read and written through getContentLongth and setContentLongth; not derived from body.
	 */
	private int contentLength;

	/**
	 * 字符编码
	 */
	private String characterEncoding;

	public int getContentLongth() {
		return contentLength;
	}

	public void setContentLongth(int contentLongth) {
		this.contentLength = contentLongth;
	}

	/**
	 * Returns the live table, so changes by callers show in this message.
	 */
	public Hashtable getHeaders() {
		return headers;
	}

	public void setHeaders(Hashtable headers) {
		this.headers = headers;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

}
