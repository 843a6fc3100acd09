package com.zalroren.esb.socket.base;

/**
 * An exception raised by the socket components.
 * 
 */
public class SocketBaseException extends java.lang.Exception {
  
	private static final long serialVersionUID = 6208213859926305843L;

	public SocketBaseException() {
    super();
  }
  public SocketBaseException(String description) {
    super(description);
  }
}
