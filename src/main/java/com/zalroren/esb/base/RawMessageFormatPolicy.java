package com.zalroren.esb.base;

import com.zalroren.base.logs.LogMessageFormatPolicy;

public class RawMessageFormatPolicy implements LogMessageFormatPolicy
{
	/**
	 * Returns the message unchanged.
	 * @return String formatted output
	 */
	public String format(String requestorId, String expertId, String engineName, String formattedResponse) 
	{
		return formattedResponse;
	}
}
