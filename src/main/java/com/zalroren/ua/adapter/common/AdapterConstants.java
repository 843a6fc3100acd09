/*
 * Collects the string keys used to read the adapter environment configuration, plus a few size
 * limits and file-extension defaults.
 */
package com.zalroren.ua.adapter.common;

/**
 * Constants for the adapters
 *
 */
public interface AdapterConstants extends Constants{
	
	public static final int MAX_NUM_STATUS_MESSAGES=5;
	public static final int DEFAULT_PAYLOAD_SIZE=3900000;
	public static final String XML_EXT = ".xml";
	public static final String XSL_EXT = ".xsl";
	
	/* For Configuration Adapter Environment */
	public static final String CONFIG_ENTRY                = "Adapter Environment";
	/**
	 * CONFIG_ENTRY, CONFIG_DATA_SOURCE_NAME and CONFIG_ENTRY_CLASS redeclare names from Constants
	 * with equal values, and these declarations hide the inherited ones, so both copies must
	 * change together to stay in step.
	 */
	public static final String CONFIG_NAME				   = "Name";		
	public static final String CONFIG_DEFAULT_DATA_HANDLER = "DefaultDataHandler";
	public static final String CONFIG_CATEGORY             = "Category";           
	public static final String CONFIG_DATA_SOURCE_NAME     = "DataSourceName";
	public static final String CONFIG_IS_USE_POOL          = "IsUserPool";
	public static final String CONFIG_INITIAL_POOLING_SIZE = "InitialPoolSize";
	public static final String CONFIG_BO_DEF_URI           = "BussinessObjectDefinedURI";
	public static final String CONFIG_BO_URI               = "BussinessObjectURI";
	public static final String CONFIG_BO_DEF_CLASS         = "BussinessObjectDefinedClass";
	public static final String CONFIG_TRANSFORM_DEF_URI    = "TransformDefinedURI";
	public static final String CONFIG_ENTRY_CLASS          = "Adapter.EntryClass";
	public static final String CONFIG_DATA_HANDLE          = "DataHandle";
	/**
	 * This class name is the default paired with the CONFIG_DATA_HANDLE key; because it is only a
	 * string, it must match the real package and class name exactly.
	 */
	public static final String DEFAULT_DATA_HANDLE         = "com.zalroren.ua.adapter.framework.processor.NormalDataHandle";
	public static final String CONFIG_BROKER               = "Technic Brokers";
}
