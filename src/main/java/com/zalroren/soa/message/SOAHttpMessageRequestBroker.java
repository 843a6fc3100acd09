/*
 * Carries one HTTP exchange for a broker subclass: the request's URI, heads, parameters, charset,
 * length and body (as a string and as bytes), plus the response heads, charset, length and body.
 * Every member is a plain field with a getter and setter. Nothing checks one value against another
 * or derives one from another, so whoever calls the setters keeps length, charset and bytes
 * consistent.
 */
package com.zalroren.soa.message;

import java.util.Hashtable;

/**
 * Base class for HTTP message brokers. Holds the raw HTTP request that the
 * SOAHttpMessageDispatchPolicy hands on (URI, heads, parameters, charset and
 * body) and the HTTP response the broker builds for it.
 */
public abstract class SOAHttpMessageRequestBroker extends SOABusinessFunctionRequestBroker {

	/** the request body as a string */
	private String requestMessage;

	/** the request URI (end point) */
	private String endPoint;

	/**
	 * Starts as an empty table, so getRequestHead is non-null until a setter replaces it; the
	 * getter returns this same table, so a caller's puts change the broker's heads.
	 */
	private Hashtable requestHead = new Hashtable();

	private Hashtable reqParams = new Hashtable();

	private String requestCharSet;

	/**
	 * Stored as given and never compared with requestBody's length; it is 0 before any set.
	 */
	private int requestContentLength;

	private byte[] requestBody;

	/**
	 * Empty at start; a subclass can add response heads straight into the table that getRespHeads
	 * returns.
	 */
	private Hashtable respHeads = new Hashtable();

	private String responseCharSet;

	private int responseContentLength;

	/**
	 * Null until set; responseContentLength is set separately and not checked against it.
	 */
	private byte[] responesBody;

	public String getRequestMessage() {
		return requestMessage;
	}

	public void setRequestMessage(String requestMessage) {
		this.requestMessage = requestMessage;
	}

	public String getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	public Hashtable getRequestHead() {
		return requestHead;
	}

	public void setRequestHead(Hashtable requestHead) {
		this.requestHead = requestHead;
	}

	public Hashtable getReqParams() {
		return reqParams;
	}

	public void setReqParams(Hashtable reqParams) {
		this.reqParams = reqParams;
	}

	public String getRequestCharSet() {
		return requestCharSet;
	}

	public void setRequestCharSet(String requestCharSet) {
		this.requestCharSet = requestCharSet;
	}

	public int getRequestContentLength() {
		return requestContentLength;
	}

	public void setRequestContentLength(int requestContentLength) {
		this.requestContentLength = requestContentLength;
	}

	public byte[] getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(byte[] requestBody) {
		this.requestBody = requestBody;
	}

	public Hashtable getRespHeads() {
		return respHeads;
	}

	public void setRespHeads(Hashtable respHeads) {
		this.respHeads = respHeads;
	}

	public String getResponseCharSet() {
		return responseCharSet;
	}

	public void setResponseCharSet(String responseCharSet) {
		this.responseCharSet = responseCharSet;
	}

	public int getResponseContentLength() {
		return responseContentLength;
	}

	public void setResponseContentLength(int responseContentLength) {
		this.responseContentLength = responseContentLength;
	}

	public byte[] getResponesBody() {
		return responesBody;
	}

	public void setResponesBody(byte[] responesBody) {
		this.responesBody = responesBody;
	}

}
