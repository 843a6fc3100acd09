package com.zalroren.soa.message.command;

import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAMessage;
import com.zalroren.soa.message.castormodels.common.CastorModelInterface;
import com.zalroren.soa.proxy.SecurityOptions;

/**
 * 
 * One-way Message executer. Send the message to the SOA.
 * 
 */
public class SOASendMessageCommand extends SOACommand {

	/**
	 * Create a Send Message Command with XML formatted CastorModelInterface object
	 */
	public SOASendMessageCommand(
		String requestUri,
		SecurityOptions securityOptions,
		CastorModelInterface castorModel) {
		
		super(requestUri, securityOptions, castorModel);
	}

	/**
	 * Create a Send Message Command with String formatted CastorModelInterface object
	 */
	public SOASendMessageCommand(
			String requestUri,
			SecurityOptions securityOptions,
			String payload) {
			
			super(requestUri, securityOptions, payload);
		}
	
	/**
	 * @see com.zalroren.soa.message.command.SOACommand#sendMessage(SOAMessage)
	 */
	@Override
	protected Command sendMessage(
		SOAMessage soaMessage)
		throws SOAException {
		
		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo("SOASendMessageCommand::sendSOAMessage(..) - The request messsage: "
				+soaMessage.formatAsDisplayString());
		}
		
		soaMessage.send();
		
		return this;
	}

}
