package com.zalroren.esb.socket.base;

/**
 * Exception that can carry the payload of the failed message.
 */
public class PayloadException extends Exception {

	private static final long serialVersionUID = 7069713376124469722L;
	private byte[] payload;

	public PayloadException() {
		super();
	}

	public PayloadException(String message) {
		super(message);
	}

	public PayloadException(String message, byte[] bytes) {
		this(message);
		setPayload(bytes);
	}

	/**
	 * @return byte[]
	 */
	public byte[] getPayload() {
		return payload;
	}
	/**
	 * Sets the payload.
	 */
	private void setPayload(byte[] aPayload) {
		this.payload = aPayload;
	}
}
