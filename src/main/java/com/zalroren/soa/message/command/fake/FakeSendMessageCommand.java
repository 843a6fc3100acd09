package com.zalroren.soa.message.command.fake;

import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAMessage;
import com.zalroren.soa.message.castormodels.common.CastorModelInterface;
import com.zalroren.soa.message.command.Command;
import com.zalroren.soa.message.command.SOACommand;
import com.zalroren.soa.proxy.SecurityOptions;

/**
 * 
 * One-way Message executer. Send the message to the FakeSOA through the
 * SOAClientProcessor.
 * 
 */
public class FakeSendMessageCommand extends SOACommand {

	/**
	 * Create a Send Message Command
	 */
	public FakeSendMessageCommand(
		String requestUri,
		CastorModelInterface castorModel) {

		super(requestUri, new SecurityOptions(), castorModel);
	}

	/**
	 * @see com.zalroren.soa.message.command.SOACommand#sendMessage(SOAMessage)
	 */
	@Override
	protected Command sendMessage(
		SOAMessage soaMessage)
		throws SOAException {
		
		SOAClientProcessor clientProcessor = SOAClientProcessor.getInstance();
		clientProcessor.execute(soaMessage);
	
		return this;
	}
}
