package com.zalroren.soa.message.command;

import com.zalroren.soa.message.SOAException;

/**
 * The superinterface for the command executor.
 * 
 */
public interface CommandProcessor {
        
	public abstract Command execute(Command command)
        throws SOAException;
	
}
