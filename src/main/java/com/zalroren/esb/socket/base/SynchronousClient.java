package com.zalroren.esb.socket.base;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.message.common.TransactionParsingException;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * A SynchronousClient object exchanges request and response messages with a server.
 * 
 */
public class SynchronousClient extends SocketClient {
 /**
  * Create a client that is not yet connected.
  * @param config The configuration key of the client.
  */
	public SynchronousClient(String host, int port, String config)
	throws java.net.UnknownHostException, InstantiationException
	{
	    super(host, port, config);
	  // connected belongs to SocketClient. Resetting it after the super constructor makes the
	  // first sendReceive open the socket.
	  connected = false;
	}
	/**
	 * Create a client that is not yet connected.
	 * @param config The configuration key of the client.
	 */
	public SynchronousClient(String config)
	throws java.net.UnknownHostException, InstantiationException
	{
	  super(config);
    connected = false;
	}
	/**
	 * Close the connection.
	 */
	public void disconnect() {
	  // Clearing the flag makes the next sendReceive or sendReceiveBytes reconnect.
	  release();
    connected = false;
	}
	
	/**
	 * @see SocketClient
	 */
	protected boolean isConnected() {
		// This always reports true, whatever the connected field holds.
		return true;
	}
	/**
	 * Open the connection, using the configured time out in seconds.
	 */
	public void connect() throws java.io.IOException
	{
		// TimeOut is given in seconds and converted to milliseconds, so 30 gives 30000. The
		// default 0 lets reads block with no limit. Values above 2147483 overflow the int.
		int timeOut = 
		    1000 * ResSystem.getConfig().getIntegerProperty(getConfigKey(), "TimeOut", 0);
		socket = new Socket();
		InetSocketAddress socketAddress = new InetSocketAddress(host, port);
		// No timeout is passed to connect, so TimeOut bounds only later reads, not the connection
		// attempt.
		socket.connect(socketAddress);
		socket.setSoTimeout(timeOut);
		reader = new MessageReader(socket.getInputStream());
		connection = new MessageWriter(socket.getOutputStream());
    // Set last, so if any earlier step fails the client stays unconnected and the next call
    // retries.
    connected = true;
	}
	
	/**
	 * Parse the byte array passed and process any expected values from the message.
	 */
	private SocketMessage parseResponse(byte[] response) 
  throws TransactionParsingException, SocketTimeoutException
  {  
	  // isBinaryPayload controls both header printing and raw transaction retention for the parsed
	  // response.
	  SocketMessage parsedResponse = new SocketMessage(response, 
		   getConfigKey(), isBinaryPayload(), isBinaryPayload());
		if (isBinaryPayload()) 
		{
			// Return codes are checked only for binary payloads, because these accessors need a
			// BinaryConnectionHeader. Codes 8 and 11 end the exchange with an exception, and any
			// other code returns the response.
			switch (parsedResponse.getReturnCode()) {
				case 8:
					throw new TransactionParsingException();
				case 11:
					throw new SocketTimeoutException("Business Transaction is Timeout");
				default:
					if (parsedResponse.isHeaderFlagSet()) {
						// The response is still returned after closing, and the next request
						// reconnects.
						disconnect();
					}
			}
		}
		return parsedResponse;
	}
	
	/**
	 * method sendReceive.
	 * @param aTx sent message.
	 * @return com.zalroren.esb.socket.base.SocketMessage
	 */
	public SocketMessage sendReceive(SocketMessage aTx)
	throws PayloadException, SocketConnectionException, TransactionParsingException,
	          java.io.IOException
  {
	  // Ensure that we are connected
	  if (!connected)
	    connect();

	  if (DebuggingLog.willPrintUltraDetailedInfo())
	    DebuggingLog.printUltraDetailedInfo("Sending request: " + aTx);

	  byte[] outMessage = aTx.getBytes();
	  byte[] response = null;
	  
	  // Read the MessageLengthSizeIncluded property to see if the length sent should be thus
	  // modified before being sent.
	  boolean messageLengthIncludedInMessage = 
	    ResSystem.getConfig().getBooleanProperty(getConfigKey(), "MessageLengthSizeIncluded", false);
	  
	  // Now do the actual sending of the data.
	  try {
	  	// Throwable, including Errors, is caught here. The caller sees only its message, wrapped
	  	// in a SocketConnectionException.
	  	connection.writeFrame(outMessage, aTx.length(), createMessageFormat(), messageLengthIncludedInMessage);
	  } catch (Throwable ex) {
	  	ResSystem.getLog().reportException(ex, "While sending on a SynchronousClientConnection");
      throw new SocketConnectionException(ex.getMessage());
	  }
    
    // Do the actual read
    int bufferLength = ResSystem.getConfig().getIntegerProperty(getConfigKey(), "BufferSize", 2048);
    try {
    	// BufferSize defaults to 2048. Read failures surface as PayloadException, whereas send
    	// failures surface as SocketConnectionException.
    	response = reader.readFromFormat(createMessageFormat(), messageLengthIncludedInMessage, bufferLength);
    } catch (Throwable ex) {
    	ResSystem.getLog().reportException(ex, "While receiving on a SynchronousClientConnection");
      throw new PayloadException(ex.getMessage());
    }
    SocketMessage sockMsg = parseResponse(response);
    if (DebuggingLog.willPrintUltraDetailedInfo())
      DebuggingLog.printUltraDetailedInfo("Received response: " + sockMsg);
    return sockMsg;
	}
  
  /**
   * method sendReceiveBytes.
   * @param outData Bytes for the request.
   * @return the bytes of the response message.
   */
  public byte[] sendReceiveBytes(byte[] outData)
  throws PayloadException, SocketConnectionException, TransactionParsingException,
            java.io.IOException
  {
    // Ensure that we are connected
    if (!connected)
      connect();
      
    // Unlike sendReceive, this wrapped request never keeps the raw transaction.
    SocketMessage request = new SocketMessage(outData, getConfigKey(), isBinaryPayload(), false);
    if (DebuggingLog.willPrintUltraDetailedInfo())
      DebuggingLog.printUltraDetailedInfo("Sending request: " + request);

    byte[] outMessage = request.getBytes();
    byte[] response = null;
    
    // Read the MessageLengthSizeIncluded property to see if the length sent should be thus
    // modified before being sent.
    boolean messageLengthIncludedInMessage = 
      ResSystem.getConfig().getBooleanProperty(getConfigKey(), "MessageLengthSizeIncluded", false);
      
    // Now do the actual sending of the data.
    try {
      connection.writeFrame(outMessage, request.length(), createMessageFormat(), messageLengthIncludedInMessage);
    } catch (Throwable ex) {
      ResSystem.getLog().reportException(ex, "While sending on a SynchronousClientConnection");
      throw new SocketConnectionException(ex.getMessage());
    }
    
    // Do the actual read
    int bufferLength = ResSystem.getConfig().getIntegerProperty(getConfigKey(), "BufferSize", 2048);
    try {
      response = reader.readFromFormat(createMessageFormat(), messageLengthIncludedInMessage, bufferLength);
    } catch (Throwable ex) {
      ResSystem.getLog().reportException(ex, "While receiving on a SynchronousClientConnection");
      throw new PayloadException(ex.getMessage());
    }
    SocketMessage sockMsg = parseResponse(response);
    if (DebuggingLog.willPrintUltraDetailedInfo())
      DebuggingLog.printUltraDetailedInfo("Received response: " + sockMsg);
    // parseResponse has already applied the return-code checks, so codes 8 and 11 raise an
    // exception instead of returning bytes.
    return sockMsg.getBytes();
  }
	/**
	 * This method is used to perform a one off exchange with a message.
	 * The client is created and destroyed in the process of achieving it.
	 */
	public static SocketMessage 
	   exchange(String config, SocketMessage message)
	throws PayloadException, SocketConnectionException, TransactionParsingException,
	          java.io.IOException, InstantiationException, java.net.UnknownHostException
	{
	  SocketMessage response = null;
	  SynchronousClient client = null;
	  try {
	    // If construction fails, client stays null and disconnect is skipped. Otherwise the
	    // finally block closes it even when the exchange throws.
	    client = new SynchronousClient(config);
	  	client.connect();
		  response = client.sendReceive(message);
	  } finally {
	    if (client != null)
	      client.disconnect();
	  }
    return response;
	}
	
  /**
   * This method is used to perform a one off exchange with a message.
   * The client is created and destroyed in the process of achieving it.
   */
  public static byte[] 
     exchangeBytes(String config, byte[] clientBytes)
  throws PayloadException, SocketConnectionException, TransactionParsingException,
            java.io.IOException, InstantiationException, java.net.UnknownHostException
  {
    byte[] response = null;
    SynchronousClient client = null;
    try {
      client = new SynchronousClient(config);
      client.connect();
      response = client.sendReceiveBytes(clientBytes);
    } finally {
      if (client != null)
        client.disconnect();
    }
    return response;
  }
	
	/**
	 * Set the socket time out if the client is connected. 
	 */
	public void setTimeout(int timeout) throws SocketException {
    // The timeout here is in milliseconds, unlike the TimeOut setting. It is ignored while not
    // connected, and connect later applies the configured value over it.
    if (connected) {
    	socket.setSoTimeout(timeout);
    }
	}
}
