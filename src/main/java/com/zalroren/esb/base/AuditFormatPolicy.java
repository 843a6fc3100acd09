/*
 * Adds audit-record formatting to the inherited log message format policy.
 */
package com.zalroren.esb.base;

import com.zalroren.base.logs.LogMessageFormatPolicy;

public interface AuditFormatPolicy extends LogMessageFormatPolicy {
	
	/**
	 * The request's success status is passed as a string.
	 */
	public String formatRecord(String uri, String queue, String responseQueue, String correlationId, String requestSuccess);

}
