/*
 * Shared string, flag and status constants for adapters, plus configuration keys for the adapter
 * environment and its connection pool.
 */
package com.zalroren.ua.adapter.common;

/**
 * Constants for the adapters
 *
 */
public interface Constants {

	public static final String BLANK_STRING = "";
	public static final String DASH_STRING = "--";
	public static final String HARD_SPACE   = " ";
	public static final String PERIOD       = ".";
	public static final String SINGLE_QUOTE = "\'";
	public static final String STRING_SEPERATOR = ",";
	
	/**
	 * Yes/no flags are stored as single-letter strings rather than booleans.
	 */
	public static final String BOOLEAN_YES = "Y";
	public static final String BOOLEAN_NO  = "N";

	/**
	 * Status codes where zero means success and one means failure.
	 */
	public final static int SUCCESS         = 0;
	public final static int FAILURE         = 1;

	/* For Configuration Environment */
	public static final String CONFIG_ENTRY                = "Adapter Environment";
	public static final String CONFIG_DATA_SOURCE_NAME     = "DataSourceName";
	public static final String CONFIG_ENTRY_CLASS          = "Adapter.EntryClass";
	/**
	 * All the connection pool keys share the Adapter. prefix.
	 */
	public static final String CONFIG_CONN_POOL            = "Adapter.ConnectionPool";
	public static final String CONFIG_CONN_MAX             = "Adapter.Maximum";
	public static final String CONFIG_CONN_MIN             = "Adapter.Minimum";
	public static final String CONFIG_EXCEED_CAPACITY      = "Adapter.ExceedCapacity";
	
}
