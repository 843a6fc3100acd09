package com.zalroren.esb.base;

import com.zalroren.base.collections.ConfigurationProperties;
import com.zalroren.base.core.EventInformation;
import com.zalroren.base.core.EventRegistrant;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.LogMessageFormatPolicy;
import com.zalroren.base.logs.MessageLoggingFile;

public class AuditTraceLog extends MessageLoggingFile implements EventRegistrant
{
	public static String logName = "Transaction Audit Trace Log";
	
	/**
	 * The configuration key that turns the audit trace on
	 */
	public static final String TRACE_ON_KEY = "TraceOn";
	
	/**
	 * volatile is required for the double-checked locking in getInstance(), so no thread sees a
	 * partly built instance.
	 */
	private static volatile AuditTraceLog instance;
	
	/**
	 * Creates the audit trace log under the default log name.
	 * @param configurationProperties supplies properties to use when setting up the audit log
	 */
	protected AuditTraceLog( ConfigurationProperties configurationProperties)
	{
		this( configurationProperties, logName );
	}
	
	/**
	 * Creates the audit trace log under the given log name
	 * 
	 * @param configurationProperties configuration properties
	 * @param logName name of the log for configuration and registry purposes
	 */
	protected AuditTraceLog( ConfigurationProperties configurationProperties, String logName )
	{
		super( configurationProperties, logName );
		
		// The quarter-hour registration happens only if TraceOn is set when the log is built.
		// Turning it on later enables writeAuditRecord, which rereads the flag, but adds no
		// quarter-hour notes.
		if ( configurationProperties.getBooleanProperty( logName, TRACE_ON_KEY, false ) )
		{
			// Register for quarter hour events
			ResSystem.getEvents().registerInterest( "ClockTicker: Quarter-hour", this );
		}

		setMessageFormatPolicy( new AuditMessageFormatter() );
	}
	/**
	 * Retrieves an instance of this singleton
	 * @return the single instance
	 */
	public static AuditTraceLog getInstance()
	{
 		if ( instance == null )
 		{
 			synchronized ( AuditTraceLog.class )
 			{
 				// Make sure the singleton has not 
 				// been initialized on another thread
 				if ( instance == null )
 				{
 					instance = new AuditTraceLog( ResSystem.getConfig(), logName );
 				}
 			}
 		}
		return instance;
	}
	
	/**
	 * Does nothing.
	 * @param message message to be included as is in the log
	 */
	public synchronized void bulkNote( String message )
	{
		// Do nothing
	}

	/**
	 * Does nothing.
	 */
	protected void creatingNewLog()
	{
		// Do nothing
		
	}
	
	protected String defaultLogFilename() {
		return "Audit.trc";
	}
	
	/**
	 * @return the message formatter as an AuditFormatPolicy
	 */
	public AuditFormatPolicy getAuditFormatPolicy() {
		// Relies on the policy set in the constructor being an AuditFormatPolicy. Any other policy
		// set later makes this throw ClassCastException.
		return (AuditFormatPolicy)messageFormatPolicy;
	}
	
	protected String formatMessage(String uri, String queue, String responseQueue, String correlationId, String requestSuccess) {
		return getAuditFormatPolicy().formatRecord(uri, queue, responseQueue, correlationId, requestSuccess);
	}
	
	public boolean isTraceOn() {
		return ResSystem.getConfig().getBooleanProperty(logName, TRACE_ON_KEY, false);
	}

	/**
	 * synchronized so that the write and flush of one record cannot interleave with another
	 * thread's record.
	 */
	public synchronized void writeAuditRecord(String uri, String queue, String responseQueue, String correlationId, String requestSuccess) {
		if ( isTraceOn() )
		{
			basicWrite( formatMessage(uri, queue, responseQueue, correlationId, requestSuccess) );
			
			flushLog();
		}		
	}

	/**
	 * Does nothing.
	 */
	protected void releasingCurrentLog()
	{
		// Do nothing
	}
	
	public void notify( EventInformation event )
	{
		if ( event.name.equals( "ClockTicker: Quarter-hour" ) )
		{
			// Writes an empty note on each quarter-hour tick. These events arrive only if the log
			// registered for them at construction.
			note( "" );
        }
	}

	/**
	 * @see com.zalroren.base.logs.MessageLoggingFile#getMessageFormatPolicy()
	 */
	public LogMessageFormatPolicy getMessageFormatPolicy() {
		return getAuditFormatPolicy();
	}
}
