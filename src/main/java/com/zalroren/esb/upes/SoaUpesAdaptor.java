/*
 * Bridges a raw request string from the application server to the SOA messaging layer. init
 * prepares the SOA client once at startup. Each process call unmarshals the request into an MQ
 * message and copies the connector pool name from the factory's registered message for the same
 * URI and requester. It then either sends and waits for a reply, or just sends. Synchronous calls
 * return the marshalled reply, or a marshalled error response if anything fails; asynchronous
 * calls return null, and every failure is written to the system log through logError.
 */
package com.zalroren.esb.upes;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.esb.appserver.common.AutomationAppProcessor;
import com.zalroren.esb.base.AccessProfile;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAFactory;
import com.zalroren.soa.message.SOAMQMessage;
import com.zalroren.soa.message.SOAMessage;

public class SoaUpesAdaptor implements AutomationAppProcessor
{
	public SoaUpesAdaptor ()
	{
		super();
	}

	/**
	 * This method is called upon startUp
	 */
	@Override
	public void init(String[] args)
	{
		try
		{
			SOAFactory.initClient();
		}
		catch (SOAException ex)
		{
			String errorText = "SOAUPESAdaptor::init() - SOA message initialization failed.";
			logError(errorText, ex);
			// Rethrowing unchecked aborts startup, since init declares no checked exception; the
			// original cause is only in the log, not chained onto this exception.
			throw new RuntimeException(errorText);
		}
	}
	
	public void shutdown()
	{
	}
	
	/**
	 * This method is called when a request is to be processed
	 */
	@Override
	public String process(String pRequest, String[] pArgs, AccessProfile pProfile)
	{
		
		String logErrorText = "SOAUPESAdaptor::process - ";
		
		if (DebuggingLog.willPrintDetailedInfo())
		{
			DebuggingLog.printDetailedInfo(logErrorText + "Raw request message from requester: " + pRequest);
		}		
		
		// Created before the try so both catch blocks can still ask isSynchronous and build an
		// error response from it, even when unmarshal fails partway.
		SOAMQMessage mqMessage = new SOAMQMessage();
		// Stays null for asynchronous sends and for asynchronous failures, so in those cases the
		// caller gets null back.
		String rawResponse = null;
		
		try
		{
			mqMessage.unmarshal(pRequest);
			String id = mqMessage.getURI();
			String requsterId = mqMessage.getRequesterId();
			
			// The registered message for this URI and requester is consulted only for its pool
			// name, and only an MQ-type one supplies it; otherwise the request keeps whatever pool
			// name unmarshal gave it.
			SOAMessage tmessage = SOAFactory.getInstance().getSOAMessage(id, requsterId);
			if (tmessage instanceof SOAMQMessage)
				mqMessage.setConnectorPoolName(tmessage.getConnectorPoolName());				
			
			if (mqMessage.isSynchronous())
			{
				// send receive
				SOAMessage response = mqMessage.sendReceive();
				// Marks the reply as answering the request's URI before it is marshalled back to
				// the caller.
				response.setResponseTo(id);
				rawResponse = response.marshal();
				
				if (DebuggingLog.willPrintDetailedInfo())
				{
					DebuggingLog.printDetailedInfo(logErrorText + "Response message from UPES adaptor to requester: " + rawResponse);
				}					
			}
			else
			{
				// send
				mqMessage.send();
			}	
	
		}
		catch(SOAException ex)
		{
			String error = logErrorText + "an SOAException encounterd during transform/dispatch of request soaMessage: ";
		
			if (DebuggingLog.willPrintDetailedInfo())
			{
				DebuggingLog.printDetailedInfo(error + ex + ".  See Res logs.");
			}	
		
			logError(error, ex);
			
			// Asynchronous requests get no error reply; the failure is only logged.
			if (mqMessage.isSynchronous())
			{
				rawResponse = SOAFactory.getInstance().getSOAErrorResponseMessageMarshalled(mqMessage, error, ex);
			}
		}
		
		catch(Throwable ex)
		{
			String error = logErrorText + "unknown Exception encounterd during transform/dispatch of request soaMessage: ";
		
			if (DebuggingLog.willPrintDetailedInfo())
			{
				DebuggingLog.printDetailedInfo(error + ex + ".  See Res logs.");
			}
		
			logError(error, ex);
			
			// convert to a specific SOA Exception
			if (mqMessage.isSynchronous())
			{
				// The error response builder is given an SOAException here as in the branch above,
				// so any other throwable, including errors, is wrapped using its text.
				SOAException soaEx = SOAException.forMiscError(error + ex.toString());
				rawResponse = SOAFactory.getInstance().getSOAErrorResponseMessageMarshalled(mqMessage, error, soaEx);
			}			
		}
		
		return rawResponse;
	}
	
	/**
	 * Logs messages to system log.
	 * @param error text to log
	 * @param exception exception to report
	 */
	protected void logError(String error, Throwable exception)
	{
		// Writes a one-line note at level "E", then reports the exception with the same text, so
		// both log entries can be matched.
		ResSystem.getLog().note("E", "SOAUPESAdaptor", error);
		ResSystem.getLog().reportException(exception, error);
	}		
}
