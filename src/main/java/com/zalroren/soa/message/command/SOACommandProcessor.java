package com.zalroren.soa.message.command;

import com.zalroren.soa.message.SOAException;

/**
 * Acts as the subscriber who executes the command.
 * 
 */
public class SOACommandProcessor implements CommandProcessor {

	private String requesterId;
	public static String defaultRequesterId = "12345678";
	
	/**
	 * Create a command processer with default requester id.
	 * 
	 */
	public SOACommandProcessor() {
		
		super();
		setRequesterId(defaultRequesterId);
	}

	/**
	 * Create a command processer with a special requester id, which will
	 * be used by command.
	 * 
	 */
	public SOACommandProcessor(String requesterId) {
		
		super();
		setRequesterId(requesterId);
	}
	
	/**
	 * @see com.zalroren.soa.message.command.CommandProcessor#execute(Command)
	 */
	public Command execute(Command command) throws SOAException {
		
		return command.execute(this);
	}

	public String getRequesterId() {
		return requesterId;
	}

	private void setRequesterId(String requesterId) {
		this.requesterId = requesterId;
	}
		
}
