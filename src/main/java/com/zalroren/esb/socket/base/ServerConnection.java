package com.zalroren.esb.socket.base;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.message.common.TransactionParsingException;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.esb.base.AccessProfile;
import com.zalroren.esb.base.ListenerProcessor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;

/**
 * This class reads socket connections and passes messages to the ESB
 */
public class ServerConnection extends Thread implements SocketHandler {
	//flag to indicate whether connection is active
	private boolean running;
	//flag to indicate whether connection should use EBCDIC
	private boolean ebcdic = false;
	//flag to keep track if ebcdic is loaded
	private boolean ebcdicLoaded = false;
	//reads data from socket
	MessageReader reader;
	//writes data to socket
	MessageWriter writer;
	//an error code
	int errorCode;
	//request received from client
	SocketMessage message;

	//textual error codes
	public static final String RECEIVED_CODE = "SRVCON01";
	public static final String INVALID_MESSAGE_CODE = "SRVCON02";
	public static final String CONNECTION_ERROR_CODE = "SRVCON03";
	public static final String UNEXPECTED_EXCEPTION_CODE = "SRVCON04";
	public static final String CLIENT_PORT_CODE = "SRVCON98";
	public static final String DISCONNECTED_CODE = "SRVCON99";
	private String requestUri = "unknown";
	//tags enclosing the uri inside a request
	private static final String URI_START_TAG = "<URI>";
	private static final String URI_END_TAG = "</URI>";

	private static final String INVALID_MESSAGE_PREFIX = "Invalid message received from ";

	//Socket Manager that ran this thread
	private SocketListener connectionManager = null;
	//Socket instance
	private Socket socket = null;
	//Processor instance
	private ListenerProcessor processor = null;
	//name of section in config file where configuration for this server
	//resides
	private String configSection = null;
	//start times and durations of the processing stages, in milliseconds
	private long[] stageTimes = new long[6];
	public static final String SERVER_CONNECTION_SECTION = "Server Connection";
	public static final String REPORT_PROCESSING_EXCEPTIONS_KEY = "ReportApplicationProcessingExceptions";
	/**
	 *  Configuration key: close the connection after each request.
	 */
	public static final String CLOSE_AFTER_REQUEST_KEY =
	"CloseConnectionAfterRequest";
	/**
	 *  Configuration key: the message length is written as characters instead
	 *  of a binary value.
	 */
	public final static String USES_CHARACTER_HEADER_KEY = "UsesCharacterHeader";
	/**  Name of the business entity, used as a fallback uri prefix. */
	protected static String BUSINESS_ENTITY_NAME =
			ResSystem.getConfig().getProperty(
			"Business Domain",
			"BusinessEntityName",
			"");

	private String remoteAddress = null;

	/**
	 * default constructor
	 */

	public ServerConnection() {
		super();
	}

	
	/**
	 * Creates a connection for the given socket.
	 */
	
	public ServerConnection(Socket socket) {
		this();
		setSocket(socket);

	}

	/**
	 *  By default, this implementation checks to see if this handler is supposed
	 *  to close the connection after each request.  And then closes the connection
	 *  accordingly.
	 */
	
	public void cleanup() {
		if (this.isCloseAfterRequest()) {
			if (DebuggingLog.willPrintDetailedInfo()) {
				DebuggingLog.printDetailedInfo(
				"ServerConnection::cleanup() - close connection after request done.");
			}
			this.running = false;
		}
	}
	/**
	 *  Sets the appropriate response header attributes of a response message that
	 *  was created.  This message is to be sent to a client as response.
	 *
	 *@param  reply  message to send to client as response to a previous
	 *      request.
	 */
	private void applyResponseHeaders(
		com.zalroren.esb.socket.base.SocketMessage reply) {
		reply.setReturnCode(errorCode);
		reply.setEbcdic(isEbcdic());
		reply.setHeaderFlag(this.message.isHeaderFlagSet());
		reply.setHeaderText(this.message.getHeaderText());
		reply.setHeaderOption(this.message.isHeaderOption());
		reply.setHeaderCount(this.message.getHeaderCount());
	}
	/**
	 *  Gets the name of the client making the request to the server
	 *
	 *@return    String
	 */

	public final String getRemoteAddress() {
		if (remoteAddress != null)
			return remoteAddress;
		// Looked up once and cached for the life of the connection.
		remoteAddress = SocketListener.remoteAddress(getSocket());
		return remoteAddress;
	}

	
	/**
	 * Whether this connection uses EBCDIC, read once from the configuration.
	 * @return boolean
	 */
	
	public boolean isEbcdic() {
		// Loaded lazily, using the listener name as the key in the EBCDIC section; the connection
		// manager must already be set.
		if (ebcdicLoaded == false) {
			ebcdic = ResSystem.getConfig().getBooleanProperty(
			"EBCDIC",
			this.getConnectionManager().getListenerName(),
			false);
			ebcdicLoaded = true;
		}
		return ebcdic;
	}
	/**
	 *  Look up the configuration file item that tells whether to keep the
	 *  connection open after a request.  Keeping it closed means that the server
	 *  will wait on the next message from the client.  Closing it after a request
	 *  means that the server will go back to sleep and wait for a new connection
	 *  to wake it.
	 *
	 *@return    The closeAfterRequest value
	 */
	public final boolean isCloseAfterRequest() {
		// Read from the configuration on every call, not cached.
		return ResSystem.getConfig().getBooleanProperty(
		this.getConfigSection(),
		CLOSE_AFTER_REQUEST_KEY,
		false);
	}

	/**
	 * @return int
	 */
	public final int getLocalPort() {
		return this.socket.getLocalPort();
	}
	/**
	 * @return int
	 */
	public final int getPort() {
		return this.socket.getPort();
	}
	/**
	 * @return java.net.Socket
	 */
	protected final java.net.Socket getSocket() {
		return socket;
	}
	/**
	 * @return SocketListener
	 */
	protected final SocketListener getConnectionManager() {
		return connectionManager;
	}

	
	/**
	 * @return Processor
	 */
	protected final ListenerProcessor getProcessor() {
		return processor;
	}
	
	/**
	 * @return boolean
	 */
	public final boolean isManagerActive() {
		return getConnectionManager().isClosing();
	}

	private boolean hasNoError() {
		if (errorCode == 0)
			return true;
		return false;
	}

	/**
	 *  Determines whether the underlying external transaction needs payload size
	 *  information telescoped as a sequence of characters instead of a binary
	 *  value.
	 *
	 *@return    the character size sequence needs telescoping
	 */
	public final boolean usesCharacterHeader() {
		return ResSystem.getConfig().getBooleanProperty(
		getConfigSection(),
		USES_CHARACTER_HEADER_KEY,
		false);
	}
	
	private LengthFormat createLengthFormat(String section) {
		return usesCharacterHeader() ? new PaddedLengthFormat(section)
		: new BinaryLengthFormat(section);
	}

	
	private int getProtocolVersion() {
		return 2;
	}

	/**
	 * Whether the first configured payload type of the section is "BO".
	 * @return boolean
	 */
	
	private boolean isBinaryPayload(String section) {
		String[] data = StringFunctions.asArrayOfStrings(ResSystem.getConfig().getProperty(
		section,
		"PayloadType",
		""), ",", false);
		// Only the first entry of the comma-separated list is compared, ignoring case.
		return "BO".equalsIgnoreCase(data[0]);
	}

	/**
	 * Reads one framed request from the socket and parses it into a message.
	 */
	private void readMessage() throws IOException, TransactionParsingException, PayloadException {

		String section = getConfigSection();
		boolean payloadIncludesLengthField = ResSystem.getConfig().getBooleanProperty(section, "MessageLengthSizeIncluded", false);
		int buffersize = ResSystem.getConfig().getIntegerProperty(
		section,
		"BufferSize",
		2048);
		byte[] data = reader.readFromFormat(createLengthFormat(section), payloadIncludesLengthField, buffersize);

		try {
			boolean useBinaryParsing = isBinaryPayload(section);
			// Requests are parsed with both flags equal to the binary setting; replies built in
			// run pass false for the last one.
			message = new com.zalroren.esb.socket.base.SocketMessage(data, section, useBinaryParsing, useBinaryParsing);
			message.setEbcdic(isEbcdic());
		} catch (TransactionParsingException ex) {
			ResSystem.getLog().note(
			"E",
			INVALID_MESSAGE_CODE,
			INVALID_MESSAGE_PREFIX + getRemoteAddress() + " - Not enough bytes to form a header.");
			throw ex;
		}

	}

	/**
	 *  This method cleans up socket and i/o stream references.
	 */
	protected final void release() {
		try {
			if (reader != null)
				reader.close();
			if (writer != null)
				writer.close(); //may throw exception here
			if (socket != null)
				socket.close();

			if (DebuggingLog.willPrintDetailedInfo()) {
				DebuggingLog.printDetailedInfo(
				"ServerConnection::release() - closed and removed");
			}
		} catch (Exception e) {
			ResSystem.getLog().reportException(e, "Error while closing a ServerConnection");
		} finally {
			// Runs even when a close fails. release can run twice per connection; the second time
			// the streams are already null, so only removeHandler repeats.
			this.getConnectionManager().removeHandler(this);
			//dereference
			reader = null;
			writer = null;
			socket = null;
		}
	}

	/**
	 * Reads requests from the socket, hands them to the processor and writes
	 * the responses back until the connection ends.
	 */
	
	@Override
	public void run() {
		//set run flag
		running = true;
		//print entering run if debugging
		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(
			"ServerConnection::run() - start to process socket:" + this.socket);
		}

		AccessProfile accessProfile = new AccessProfile();

		// The payload type is read once and applies to every request on this connection.
		boolean useBinaryParsing = isBinaryPayload(this.getConfigSection());
		try {

			// created i/o streams
			
			reader = new MessageReader(new BufferedInputStream(this.socket.getInputStream()));
			
			writer = new MessageWriter(new BufferedOutputStream(this.socket.getOutputStream()));

			//Set the connectionhandler profile items
			accessProfile.setRequesterIP(getRemoteAddress());
			if (this.getConnectionManager().isAnnounceClients()) {
				ResSystem.getLog().note(
				"I",
				CLIENT_PORT_CODE,
				"Client "
				+ accessProfile.getRequesterIP()
				+ " called port "
				+ getLocalPort()
				+ " and been assigned to port "
				+ getPort());
			}
		} catch (IOException ex) {
			// The loop is skipped, but release still runs at the end of run.
			this.running = false;
			ResSystem.getLog().reportException(ex, "While creating socket I/O streams...");
		}

		// start the message loop

		String request = null;

		while (!this.isInterrupted() && running) {
			try {
				try {
					// get the request message
					message = null;
					readMessage();
				} catch (SocketException s) {
					// The socket is closed or broken, so the connection ends.
					break;
					
				} catch (InterruptedIOException ii) {
					// A read timeout keeps the connection open unless pause was called.
					if (this.isInterrupted() || !running) {
						break;
					} else {
						continue;
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				} finally {
					//check if socket manager is closing
					if (!this.getConnectionManager().isEnabled()) {
						// try and notify that we are closing
						try {
							// Notifies the client before release; errors are ignored because the
							// connection is being closed anyway.
							this.writer.writeBytes("0".getBytes());
						} catch (Exception _exc) {
						}
						release();
					}

				}
				if (this.isInterrupted() || !running) {
					break;
				}

				//process the request

				recordStart(0);
				
				
				//start request processing

				request = new String(this.message.getData().getBytes());
				try {
					// The uri is the text between the first start tag and the first end tag. When
					// the substring throws, the business entity name plus the section is used
					// instead.
					requestUri =
					request.substring(
					request.indexOf(URI_START_TAG) + URI_START_TAG.length(),
					request.indexOf(URI_END_TAG));
				} catch (StringIndexOutOfBoundsException sioobe) {
					//Deal with the situation that the "uri" tag not available in
					// "request"
					requestUri = BUSINESS_ENTITY_NAME + "/" + getConfigSection();
				}

				accessProfile.setRequestURI(requestUri);

				//TRACE off this connection?
				ServerPortTracer traceLog = ServerPortTracer.getInstance();
				traceLog.traceMessage(this, this.message, "Received a connection request");
				//End TRACE   -----------------------------------------------------

				if (DebuggingLog.willPrintDetailedInfo()) {
					DebuggingLog.printDetailedInfo(
					"Received a request message: " + request);
				}

				if (useBinaryParsing) {
					// Binary payloads use the header count as the transaction id; text payloads
					// use an empty id.
					getProcessor().setTxID(String.valueOf(this.message.getHeaderCount()));
				} else
					getProcessor().setTxID("");

				recordStage(0, 1);

				int maximumBusinessTime = ResSystem.getConfig().getIntegerProperty(this.getConfigSection(), "MaxBusinessTime", 0);
				// Configured in seconds; for example, 30 becomes 30000 ms. A value of 0 runs the
				// processor on this thread with no limit.
				maximumBusinessTime = ((maximumBusinessTime) * 1000);

				String response = null;
				
				//process s
				if (this.getConnectionManager().isEnabled()) {
					//set when a timeout response was already sent
					int time_out = 0;
					if (maximumBusinessTime != 0) {
						ConnectionProcessingTask connprocessTask =
							new ConnectionProcessingTask(this, getProcessor(), request, accessProfile);
						Thread workerThread = new Thread(connprocessTask);
						// Daemon so a worker that overran the limit does not keep the JVM alive.
						// It keeps running, and its result is discarded.
						workerThread.setDaemon(true);
						workerThread.start();
						long processStart = System.currentTimeMillis();
						long processEnd = 0;

						boolean ontime = false;

						while (true) {
							processEnd = System.currentTimeMillis();
							if (connprocessTask.isFinished()) {
								response = connprocessTask.getResult();
								ontime = true;
								break;
							} else if ((processEnd - processStart) > maximumBusinessTime) {
								break;
							}
							// sleep is static, so this pauses the connection thread, not the
							// worker; the task is polled every 5 ms.
							workerThread.sleep(5L);
						}

						if (!ontime) {
							//Timeout.
							com.zalroren.esb.socket.base.SocketMessage timeoutMessage =
					new com.zalroren.esb.socket.base.SocketMessage(
							"".getBytes(),
							this.getConfigSection(),
							useBinaryParsing,
							false);
							if (useBinaryParsing) {
								applyResponseHeaders(timeoutMessage);
								// Return code 11 is set only for binary payloads; text payloads
								// get an empty reply.
								timeoutMessage.setReturnCode(11);
							}
							writeMessage(timeoutMessage);
							//TRACE off this connection?
							traceLog = ServerPortTracer.getInstance();
							traceLog.traceMessage(this, timeoutMessage, "Sending a connection response");
							ontime = false;
							// Prevents the null-response branch below from sending a second reply
							// for the same request.
							time_out = 1;
						}
					} else {
						response = getProcessor().process(request, accessProfile);
					}

					//end process

					recordStage(1, 2);

					//write response

					if (response != null) {
						com.zalroren.esb.socket.base.SocketMessage outgoing =
					new com.zalroren.esb.socket.base.SocketMessage(
							response.getBytes(),
							this.getConfigSection(),
							useBinaryParsing,
							false);
						if (useBinaryParsing)
							applyResponseHeaders(outgoing);
						writeMessage(outgoing);
						//TRACE off this connection?
						traceLog = ServerPortTracer.getInstance();
						traceLog.traceMessage(this, outgoing, "Sending a connection response");
					} else if (time_out == 0) // We have a null return and we are
					// within our time - therefore it is an
					// error
					{
						// A null result within the time limit is answered with return code 8 for
						// binary payloads.
						com.zalroren.esb.socket.base.SocketMessage errorMessage =
					new com.zalroren.esb.socket.base.SocketMessage(
							"".getBytes(),
							this.getConfigSection(),
							useBinaryParsing,
							false);
						if (useBinaryParsing) {
							applyResponseHeaders(errorMessage);
							errorMessage.setReturnCode(8);
						}
						writeMessage(errorMessage);
						traceLog = ServerPortTracer.getInstance();
						traceLog.traceMessage(this, errorMessage, "Sending a connection response");
					}
				} else {
					// While the manager is disabled, the request is processed but no reply is
					// written.
					response = getProcessor().process(request, accessProfile);
					recordStage(1, 2);
				}
				// May clear running, which ends the loop after this request.
				cleanup();
				recordEnd(2);
				// Entries 0 to 2 hold the durations of the parse, process and reply stages; the
				// other entries are not written here.
				getProcessor().endTiming(requestUri, stageTimes, accessProfile.isRequestSucc());
				//start a fresh profile for the next request on this connection
				String requesterIP = accessProfile.getRequesterIP();
				// Each request gets a fresh profile, but the requester IP is carried over.
				accessProfile = new AccessProfile();
				accessProfile.setRequesterIP(requesterIP);
				continue;
			} catch (PayloadException pe) {
			} catch (Throwable t) {
				ResSystem.getLog().note(
				"E",
				UNEXPECTED_EXCEPTION_CODE,
				"Unexpected exception caught: " + t.getClass().getName());
				ResSystem.getLog().reportException(
				t,
				"ServerConnection::run() - Exception in main loop: ");
				// Any other failure counts as a rejected transaction for the current uri and ends
				// the connection.
				getProcessor().incrementNumTxReject(accessProfile.getRequestURI());
			}
			//any failure ends the connection
			break;
			
		} //end for every client request loop

		//print disconnection information
		if (this.getConnectionManager().isAnnounceClients()) {
			ResSystem.getLog().note(
			"I",
			DISCONNECTED_CODE,
			"Client "
			+ accessProfile.getRequesterIP()
			+ " disconnected from port "
			+ this.getPort());
		}

		//	disconnected from client or connection problem encountered...

		//clean up socket
		release();
	}
	/**
	 * Writes a message to the client in one frame.
	 * @param payload the message to send
	 */
	private void writeMessage(com.zalroren.esb.socket.base.SocketMessage payload) throws IOException {
		boolean payloadIncludesLengthField = ResSystem.getConfig().getBooleanProperty(getConfigSection(), "MessageLengthSizeIncluded", false);
		writer.writeFrame(payload.getBytes(), payload.length(), createLengthFormat(getConfigSection()), payloadIncludesLengthField);
	}
	/**
	 * @param newSocket java.net.Socket
	 */
	private void setSocket(java.net.Socket newSocket) {
		socket = newSocket;
	}
	/**
	 * @param newConnectionManager SocketListener
	 */
	private void setConnectionManager(SocketListener newConnectionManager) {
		connectionManager = newConnectionManager;
	}

	private void setProcessor(ListenerProcessor newProcessor) {
		processor = newProcessor;
	}

	public final void pause() {
		// Clearing running and interrupting together makes a timed-out read exit the loop instead
		// of retrying.
		this.running = false;
		this.interrupt();
	}
	
	/**
	 * Initializes this handler and starts its thread.
	 * @param socket java.net.Socket
	 */
	public final void handleConnection(
	Socket socket,
	SocketListener manager,
	ListenerProcessor processor,
	String configSection) {
		//initialize handler object
		setConnectionManager(manager);
		// Everything run reads must be set before start; start makes these writes visible to the
		// new thread.
		setSocket(socket);
		setProcessor(processor);
		setConfigSection(configSection);
		
		//start handler

		this.start();

		return;
	}
	/**
	 * Validates the header of the current request.
	 */
	private void validateMessage() {
		if (hasNoError()) {
			checkVersion();
		}

		if (hasNoError()) {
			checkMessageId();
		}
	}
	private void checkMessageId() {
		// A negative message id is treated as an error.
		if (this.message.getHeaderCount() < 0) {
			ResSystem.getLog().note(
			"E",
			INVALID_MESSAGE_CODE,
			INVALID_MESSAGE_PREFIX + getRemoteAddress() + " - 'Message ID' must be positive");
			this.errorCode = 10;
			return;
		}
	}
	private void checkVersion() {
		int version = this.message.getHeaderVersion();
		if (version < 0) {
			// numbers must be positive
			this.errorCode = 3;
		} else if (version != getProtocolVersion()) {
			this.errorCode = 2;
		}
		if (!hasNoError()) {
			ResSystem.getLog().note(
			"E",
			INVALID_MESSAGE_CODE,
			INVALID_MESSAGE_PREFIX
			+ this.getRemoteAddress()
			+ " - Invalid version: "
			+ version);
		}
	}
	/**
	 * @return java.lang.String
	 */
	protected String getConfigSection() {
		return this.configSection;
	}
	/**
	 * @param newConfigSection java.lang.String
	 */
	private void setConfigSection(java.lang.String newConfigSection) {
		configSection = newConfigSection;
	}
	private void recordStart(int index) {
		stageTimes[index] = System.currentTimeMillis();
	}
	private void recordEnd(int index) {
		try {
			// Turns the stored start time into elapsed milliseconds in place; for example, a start
			// of 1000 and a current time of 1250 store 250. recordStart must run first for the
			// same index.
			stageTimes[index] = System.currentTimeMillis() - stageTimes[index];
		} catch (Exception _ex) {
		}
	}
	private void recordStage(int from, int to) {
		recordEnd(from);
		recordStart(to);
	}
}
