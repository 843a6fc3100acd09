package com.zalroren.esb.base;

import com.zalroren.base.logs.LoggingFile;
import com.zalroren.base.util.SimpleTimestamp;
import com.zalroren.base.util.StringFunctions;

/**
 * Formatter for AuditLogs
 */
public class AuditMessageFormatter implements AuditFormatPolicy
{
	/**
	 * Because this class implements both AuditFormatPolicy and LogMessageFormatPolicy we must 
	 * provide a format method that fulfills the contract specified for LogMessageFormatPolicy
	 */
	public String format(String requestorId, String appServerId,
			String traceFileId, String message) 
	{
		return "";
	}
	
	/**
	 * Formats an audit record: a timestamp followed by each field, with "unknown"
	 * in place of empty fields.
	 * @return String formatted output
	 */
	public String formatRecord(String uri, String queueName, String responseQueue, String correlationId, String requestSuccess) 
	{
		StringBuffer records = new StringBuffer( 200 );

		appendTimestamp( records );

		appendField( records, uri );

		appendField( records, queueName );

		appendField( records, responseQueue );

		appendField( records, correlationId );

		appendField( records, requestSuccess);

		records.append( LoggingFile.lineSeparator );

		return records.toString();
	}
	
	
	protected void appendTimestamp( StringBuffer records )
	{
		records.append( SimpleTimestamp.now() );
		records.append( " " );

	}	
	
	
	protected void appendField( StringBuffer records, String value )
	{
		if ( StringFunctions.isNullOrEmpty(value)) value = "unknown";
		records.append( value );
		records.append( " " );
	}
}
