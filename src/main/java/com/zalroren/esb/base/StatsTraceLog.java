package com.zalroren.esb.base;

import com.zalroren.base.collections.ConfigurationProperties;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.util.TraceLog;

public class StatsTraceLog extends TraceLog
{
	/**
	 * name of the log for registration and configuration purposes.
	 */
	public static final String LOG_NAME = "Transaction Stats Trace Log";
	
	/**
	 * Configuration key for the property file directing whether this statistics file should be 
	 * written or not.
	 */
	public static final String TRACE_ON_KEY = "TraceOn";
	
	/**
	 * volatile is required for the double-checked locking in getInstance(), so no thread sees a
	 * partly built instance.
	 */
	private static volatile StatsTraceLog instance;
	
	/**
	 * Creates the stats log under the default log name.
	 * @param configurationProperties supplies properties to use when setting up the stats log
	 */
	public StatsTraceLog( ConfigurationProperties configurationProperties)
	{
		this( configurationProperties, LOG_NAME );
	}
	
	public StatsTraceLog( ConfigurationProperties configurationProperties , String logName)
	{
		super( configurationProperties, logName );
	
		// logStats builds each line in full, including the timestamp and line separator.
		setMessageFormatPolicy( new RawMessageFormatPolicy() );
	}
	
	/**
	 * Retrieves an instance of this singleton
	 * @return the single instance
	 */
	public static StatsTraceLog getInstance()
	{
		if ( instance == null )
		{
			synchronized ( StatsTraceLog.class )
			{
				// Make sure the singleton has not been initialized on another thread
				if ( instance == null )
				{
					instance = new StatsTraceLog( ResSystem.getConfig(), LOG_NAME );
				}
			}
		}
		return instance;
	}
	
	/**
	 * Does nothing.
	 * @param message message to be included as is in the log
	 */
	synchronized public void bulkNote( String message )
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

	/**
	 * Reads the configuration on every call rather than caching the flag.
	 */
	public boolean isTraceOn() {
		return ResSystem.getConfig().getBooleanProperty( LOG_NAME, TRACE_ON_KEY, false );
	}
	
	public int getLogIntervalMinutes() {
		// Defaults to 15 when the property is absent. A non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt( ResSystem.getConfig().getProperty( LOG_NAME, "StatsLogInterval", "15" ) );
	}

	protected String defaultLogFilename() {
		return "Stats.trc";
	}
	
	
	/**
	 * Does nothing.
	 */
	protected void releasingCurrentLog()
	{
		/* Do nothing */
	}


}
