package com.zalroren.soa.message.command;

import com.zalroren.soa.message.SOAException;

/**
 * The superinterface for the command.
 * 
 */
public interface Command {

	public abstract Command execute(CommandProcessor commandProcessor)
		throws SOAException;
	
}
