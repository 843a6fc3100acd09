package com.zalroren.esb.socket.base;

import com.zalroren.base.collections.ConfigurationProperties;
import com.zalroren.base.util.TraceLog;

/**
 *  This is the abstract super class of real Tracer classes
 */
public abstract class Tracer {
	/**
	 *  The log that receives the trace output
	 */
	private TraceLog traceLog;
	/**
	 *  The name of a particular instance of this tracer
	 */
	private String traceName;
	/**
	 *  This standard tracer name is the value for the TraceName configuration key
	 *  in the Server Port Tracers section of the configuration file
	 */
	public static final String SERVER_PORT_TRACER_NAME = "Server Port Tracer";
	/**
	 *  This standard tracer name is the value for the TraceName configuration key
	 *  in the Host Transaction Tracers section of the configuration file.
	 */
	public static final String HOST_TRANSACTION_TRACER_NAME =
			"Host Transaction Tracer";

	/**
	 *  Creates an unconfigured tracer.
	 *
	 */

	protected Tracer() {
		super();
	}
	/**
	 *  This constructor uses the default trace name as its instance identifier.
	 *
	 *@param  configuration  a collection of configuration items.
	 *@param  configKey      a key to specify a subset of items within
	 *      configuration
	 *@see    #defaultTraceName()
	 */
	protected Tracer(
	ConfigurationProperties configuration,
	String configKey) {
		this(defaultTraceName(), configuration, configKey);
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
	protected Tracer(
	String newTraceName,
	ConfigurationProperties configuration,
	String configKey) {
		configureTrace(newTraceName, configuration, configKey);
	}
	/**
	 *  Returns a String that's appropriate for an instance name of this class.
	 *
	 *@return    the trace name in case none was specified.
	 */
	protected static String defaultTraceName() {
		return "Tracer";
	}
	/**
	 *  Returns the name that identifies this instance of the tracer.
	 *
	 *@return    the String name of this tracer.
	 */
	public String getTraceName() {
		return this.traceName;
	}
	/**
	 *  Returns the traceLog for this tracer.
	 *
	 *@return    the trace log
	 */
	public TraceLog getTraceLog() {
		return this.traceLog;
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
	protected void configureTrace(
	String newTraceName,
	ConfigurationProperties configuration,
	String configKey) {
		this.traceName = newTraceName;
		this.traceLog =
				new TraceLog(configuration, configKey);
	}
	/**
	 *  Returns <code>true</code> if tracing information is being gathered for
	 *  this traceLog.
	 *
	 *@return    the flag value
	 */
	public abstract boolean isTraceOn();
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
		}
		else {
			buf.append(" Off ");
		}
		return buf.toString();
	}
}
