/*
 * Checked exception, built with or without a detail message, that callers must declare or catch.
 */
package com.zalroren.esb.socket.base;

public class SocketConnectionException extends Exception {
	private static final long serialVersionUID = 5314429101994786780L;

	public SocketConnectionException() {
		super();
	}

	public SocketConnectionException(String message) {
		super(message);
	}
}
