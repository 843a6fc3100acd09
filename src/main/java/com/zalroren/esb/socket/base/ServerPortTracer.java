package com.zalroren.esb.socket.base;

import com.zalroren.base.collections.ConfigurationProperties;
import com.zalroren.base.core.ResSystem;

/**
 *  This is a utility class for logging messages travelling through a server port
 *
 *@see    com.zalroren.esb.socket.base.ServerConnection
 *@see    com.zalroren.esb.socket.base.SocketListener
 *@see    com.zalroren.esb.socket.base.SocketHandler
 */
public class ServerPortTracer extends Tracer {
	/**
	 *  This is a mode that will cause ServerConnections to create no debugging
	 *  log entries for the messages that they process.
	 */
	public final static String TRACE_OFF = "Off";
	/**
	 *  This is a mode that will cause ServerConnections to create debugging log
	 *  entries for all the messages that they process.
	 */
	public final static String TRACE_ALL = "All";
	/**
	 *  This is a mode that will cause ServerConnections to create debugging log
	 *  entries for a particular message ID.
	 */
	public final static String TRACE_MESSAGE_ID = "MessageID";
	/**
	 *  This is a mode that will cause ServerConnections to create debugging log
	 *  entries for a particular client.
	 */
	public final static String TRACE_CLIENT = "Client";
	/**
	 *  The message id that must match for a message to be traced.
	 */
	private int messageId;
	/**
	 *  Indicates whether a particular client's messages are to be logged, and if
	 *  so identifies the client.
	 */
	private String clientFilter;
	/**
	 *  Indicates whether a particular short message id's messages are to be logged,
	 *  and if so identifies the short message id.
	 */
	private short shortMessageId;
	/**
	 *  Identifies the current tracing mode.  Valid ones are defined in this class
	 *  as constant static Strings.
	 */
	private String traceMode = TRACE_OFF;
	/**
	 *  Tracers are singletons, shared by all instances of ServerConnection.
	 */
	private static ServerPortTracer instance = null;

	/**
	 *  Creates an unconfigured tracer.
	 */

	protected ServerPortTracer() {
		super();
	}
	/**
	 *  constructor
	 *
	 *@param  configuration  a collection of configuration items.
	 *@param  configKey      a key to specify a subset of items within
	 *      configuration
	 */
	protected ServerPortTracer(
	ConfigurationProperties configuration,
	String configKey) {
		this(defaultTraceName(), configuration, configKey);
	}
	/**
	 *  constructor
	 *
	 *@param  configuration  a collection of configuration items.
	 *@param  traceName      a key to specify a subset of items within
	 *      configuration
	 *@param  configSection  a key to specify a subsection of items within
	 */
	protected ServerPortTracer(
	ConfigurationProperties configuration,
	String traceName,
	String configSection) {
		this(defaultTraceName(), configuration, traceName, configSection);
	}
	/**
	 *  Saves the name of an instance of this tracer type.  The name is used to
	 *  keep the log entries produced by this instance separate from other
	 *  instances of this class.
	 *
	 *@param  newTraceName   a String to identify an instance of this class
	 *@param  configuration  a collection of configuration items.
	 *@param  configKey      a key to specify a subset of items within
	 *      configuration
	 */
	protected ServerPortTracer(
	String newTraceName,
	ConfigurationProperties configuration,
	String configKey) {
		configureTrace(newTraceName, configuration, configKey);
	}
	/**
	 *  constructor
	 *
	 *@param  newTraceName  this string will occur in the trace log lines
	 *@param  configuration a collection of configuration items.
	 *@param  configKey     a key to specify a subset of items within configuration
	 *@param  configSection a key to specify a subset of items within configKey
	 */
	protected ServerPortTracer(
	String newTraceName,
	ConfigurationProperties configuration,
	String configKey,
	String configSection) {
		configureTrace(newTraceName, configuration, configKey, configSection);
	}
	/**
	 *  Sets the trace mode on for all messages
	 */
	public void enableAll() {
		setTraceMode(TRACE_ALL);
	}
	/**
	 *  Turn all tracing off.  This method allows a controlling
	 *  ServerConnection or SocketListener to set the traceMode for all the
	 *  ServerConnection instances that it controls.
	 */
	public void disable() {
		setTraceMode(TRACE_OFF);
	}
	/**
	 *  This is the name for the default instance of this tracer.
	 *
	 *@return    the String 'Server Port Tracer', suitable for an instance name of
	 *      this class.
	 */
	protected static String defaultTraceName() {
		return SERVER_PORT_TRACER_NAME;
	}
	/**
	 *  Returns the client identifier
	 *
	 *@return    the String identifying the client being traced
	 */
	public String getClientFilter() {
		return this.clientFilter;
	}

	private String connectionKey(ServerConnection aHandler) {
		return "";
	}
	/**
	 *  Returns the short message identifier
	 *
	 *@return    the short message identifier being traced
	 */
	public short getShortMessageId() {
		return this.shortMessageId;
	}
	/**
	 *  The getInstance method instantiates a Tracer if necessary
	 *
	 *@return                the instance (which is a singleton for this class)
	 */
	public static ServerPortTracer getInstance() {
		if (instance == null) {
			synchronized (ServerPortTracer.class) {
				// Make sure it's still true.
				if (instance == null) {
					instance = createTracer(
					ResSystem.getConfig(),
					"Server Port Trace Log");
				}
			}
		}
		return instance;
	}

	/**
	* Returns the message identifier
	 *
	 *@return    the message identifier being traced
	 */
	public int getMessageId() {
		return this.messageId;
	}

	/**
	 *  Returns the current tracing mode
	 *
	 *@return    the current tracing mode
	 */
	protected String getTraceMode() {
		return this.traceMode;
	}
	/**
	 *  Sets a name to identify a subset of a configuration; and also sets up the
	 *  trace log.
	 *
	 *@param  newTraceName   a name that identifies an instance of this class
	 *@param  configuration  a collection of configuration items.
	 *@param  configKey      a key to specify a subset of items within
	 *      configuration
	 */
	@Override
	protected void configureTrace(
	String newTraceName,
	ConfigurationProperties configuration,
	String configKey) {
		super.configureTrace(newTraceName, configuration, configKey);
		if (configuration.getBooleanProperty(configKey, "TraceOn", false)) {
			enableAll();
		}
	}
	/**
	 *  Sets a name to identify a subset of a configuration; and also sets up the
	 *  trace log.
	 *
	 *@param  newTraceName   a name that identifies an instance of this class
	 *@param  configuration  a collection of configuration items.
	 *@param  configKey      a key to specify a subset of items within
	 *      configuration
	 *@param  configSection  a key to specify a subset of items within configKey
	 */
	protected void configureTrace(
	String newTraceName,
	ConfigurationProperties configuration,
	String configKey,
	String configSection) {
		super.configureTrace(newTraceName, configuration, configKey);
		if (configuration.getBooleanProperty(configSection, "TraceOn", false)) {
			enableAll();
		}
	}
	/**
	 *  The createTracer method will always instantiate a new instance of the
	 *  tracer
	 *
	 *@param  configuration  a collection of configuration items.
	 *@param  configKey      a key to specify a subset of items within
	 *      configuration
	 *@return                the instance of the tracer.
	 */
	public static ServerPortTracer createTracer(
	ConfigurationProperties configuration,
	String configKey) {

		instance =
				new ServerPortTracer(configuration, configKey);

		instance.getTraceLog().setStandardHeadingPrefix(getHeadingPrefix());
		return instance;
	}
	/**
	 *  The createTracer method will always instantiate a new instance of the
	 *  tracer
	 *
	 *@param  configuration  a collection of configuration items.
	 *@param  configKey      a key to specify a subset of items within
	 *      configuration
	 *@param  configSection  a key to specify a subset of items within configKey
	 *@return                the instance of the tracer.
	 */
	public static ServerPortTracer createTracer(


    ConfigurationProperties configuration, String configKey, String configSection)


  {

		instance =
				new ServerPortTracer(configuration, configKey, configSection);

		instance.getTraceLog().setStandardHeadingPrefix(getHeadingPrefix());
		return instance;
	}
	/**
	 *  The createTracer method will always instantiate a new instance of the
	 *  tracer
	 *
	 *@param  newTraceName   a String that will identify instances of this class
	 *      within the log file
	 *@param  configuration  a collection of configuration items.
	 *@param  configKey      a key to specify a subset of items within
	 *@param  configSection  a key to specify a subset of items within configKey
	 *@return                the instance of the tracer.
	 */
	public static ServerPortTracer createTracer(

		String newTraceName,
		ConfigurationProperties configuration,
		String configKey,
		String configSection) {

		instance = new ServerPortTracer(

			newTraceName,
			configuration,
			configKey,
			configSection);

		instance.getTraceLog().setStandardHeadingPrefix(getHeadingPrefix());
		return instance;
	}
	/**
	 *  Returns <code>true</code> if tracing information is being gathered for
	 *  this traceLog.
	 *
	 *@return    the flag value
	 */
	@Override
	public boolean isTraceOn() {
		return !getTraceMode().equals(TRACE_OFF);
	}
	/**
	 *  Has this handler's socket been selected for tracing?
	 *
	 *@return                       See description
	 */
	public boolean shouldTraceConnection(ServerConnection aHandler) {
		return (this.isTraceAll() || matchesClient(connectionKey(aHandler)));
	}
	/**
	 *  Evaluate whether a particular client has been included in the
	 *  ServerPortTracer filters and that the message identifier matches the
	 *  filter
	 *
	 *@param  client  the client to check
	 */
	public boolean shouldTrace(String client, short aMessageId, int aProtocolId) {
		if (this.getMessageId() != aProtocolId)
			return false;
		if (this.isTraceAll()) {
			return true;
		} else if (this.isTraceClient() && this.matchesClient(client)) {
			return true;
		} else if (this.isTraceMessageId() && this.matchesMessageId(aMessageId)) {
			return true;
		}
		return false;
	}

	/**
	 *  Evaluate whether a particular client has been included in the
	 *  ServerPortTracer filters
	 *
	 *@param  client  the client to check
	 */
	public boolean shouldTrace(String client) {
		return shouldTrace(client, getMessageId());
	}

	/**
	 *  Evaluate whether a particular client has been included in the
	 *  ServerPortTracer filters
	 *
	 *@param  client  the client to check
	 */
	public boolean shouldTrace(String client, int aProtocolId) {
		if (this.getMessageId() != aProtocolId)
			return false;
		if (isTraceAll()) {
			return true;
		} else if (isTraceClient() && matchesClient(client)) {
			return true;
		} else if (isTraceMessageId()) {
			return true;
		}
		return false;
	}
	/**
	 *  Evaluate whether a particular client has been included in the
	 *  ServerPortTracer filters and that the message identifier matches the
	 *  filter
	 *
	 *@param  client  the client to check
	 */
	public boolean shouldTrace(String client, short aMessageId) {
		return shouldTrace(client, aMessageId, getMessageId());
	}
	/**
	 *  Is the traceAll mode set?
	 *
	 *@return    <code>true</code> if the tracing mode is TRACE_ALL.
	 */
	protected boolean isTraceAll() {
		return getTraceMode().equals(TRACE_ALL);
	}
	/**
	 *  Is the tracing mode client restricted?
	 *
	 *@return    <code>true</code> if the tracing mode is TRACE_CLIENT.
	 */
	protected boolean isTraceClient() {
		return getTraceMode().equals(TRACE_CLIENT);
	}
	/**
	 *  Returns true if a client filter is set and the argument matches the
	 *  currently selected client.
	 *
	 *@param  client  client name to evaluate
	 *@return         the result of the evaluation
	 */
	protected boolean matchesClient(String client) {
		if (getClientFilter() == null) {
			return false;
		}
		return getClientFilter().equalsIgnoreCase(client);
	}
	/**
	 *  Is the tracing mode message id restricted?
	 *
	 *@return    <code>true</code> if the tracing mode is TRACE_MESSAGE_ID.
	 */
	protected boolean isTraceMessageId() {
		return getTraceMode().equals(TRACE_MESSAGE_ID);
	}
	/**
	 *  Returns true if a short message id filter is set and matches the
	 *  argument.
	 *
	 *@param  shortMessageIdToTest  short messageId to evaluate
	 *@return         the result of the evaluation
	 */
	protected boolean matchesMessageId(short shortMessageIdToTest) {
		if (this.getShortMessageId() == 0)
			return false;
		return this.getShortMessageId() == shortMessageIdToTest;
	}
	/**
	 *  Sets the client filter to the client being traced and sets the traceMode
	 *  to TRACE_CLIENT
	 *
	 *@param  client  The new clientFilter value
	 */
	public synchronized void setClientFilter(String client) {
		clientFilter = client;
		setTraceMode(TRACE_CLIENT);
	}
	/**
	 *  Sets the short message identifier for the filter.
	 *
	 *@param  aMessageId
	 */
	public synchronized void setShortMessageId(short aMessageId) {
		shortMessageId = aMessageId;
		setTraceMode(TRACE_MESSAGE_ID);
	}

	/**
	 *  Sets the message identifier for the filter.
	 *
	 *@param  aMessageId
	 */
	public synchronized void setMessageId(int aMessageId) {
		messageId = aMessageId;
	}
	/**
	 *  Sets the traceMode and resets the filters.
	 *
	 *@param  newTraceMode
	 */
	protected synchronized void setTraceMode(String newTraceMode) {
		traceMode = newTraceMode;
		resetFilters();
	}
	/**
	 *  Returns the status of this tracer
	 *
	 *@return    the status of this tracer.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer("Trace Mode");
		if (isTraceOn()) {
			buf.append(" On ");
			buf.append(getTraceMode());
			if (isTraceClient()) {
				buf.append(": " + getClientFilter());
			} else if (isTraceMessageId()) {
				buf.append(": " + getShortMessageId());
			}
		}
		else {
			buf.append(" Off ");
		}
		return buf.toString();
	}
	/**
	 *  Debugging Hook.
	 *
	 *@param  aHandler  the handler that this might be traced for
	 *@param  message   what is being traced
	 */
	public synchronized void traceMessage(
	ServerConnection aHandler,
	com.zalroren.esb.socket.base.SocketMessage message,
	String action) {
		if (!this.isTraceOn())
			return;
		if (shouldTrace(connectionKey(aHandler)))
		{
			byte[] data = message.getBytes();
			StringBuffer heading = new StringBuffer();
			heading.append(action);
			heading.append("\n\nRaw data: \n <");
			heading.append(new String(data, 0, data.length));
			heading.append(">\n");

			getTraceLog().bulkNote(heading.toString());

		}
	}
	/**
	 *  Instead of adding the raw data from the SocketMessage to the TraceLog add
	 *  the text given.
	 *
	 *@param  text  text to be placed in the TraceLog.
	 */
	public synchronized void traceText(String text) {
		if (this.isTraceAll())
			getTraceLog().bulkNote(text);
	}
	/**
	 * This method returns the String that prefixes the heading of tracer.
	 * @return String
	 */
	private static String getHeadingPrefix() {
		return "Server Port Trace";
	}
	/**
	 *  Resets the filters that do not belong to the current mode.
	 */
	private void resetFilters() {
		if (!isTraceClient()) {
			clientFilter = null;
		}
		if (!isTraceMessageId()) {
			shortMessageId = 0;
		}
	}

}
