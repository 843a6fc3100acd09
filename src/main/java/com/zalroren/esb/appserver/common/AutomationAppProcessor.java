package com.zalroren.esb.appserver.common;

import com.zalroren.esb.base.AccessProfile;

/**
 * AutomationAppProcessor processes requests passed to it by the application server.
 */
public interface AutomationAppProcessor
{
	/**
	 * The init() method is called one time just as the processor starts up.
	 */
	public void init( String[] inits ) throws Exception;

	/**
	 * The shutdown() method is called one time just before the application server completes its ordered shutdown.
	 */
	public void shutdown();

	/**
	 * The process() method is called on each request.
	 * 
	 * @param uri  The uri of the request.
	 * @param headers  The headers of the request.
	 * @param accessProfile  An object used to pass information from the client to the server such as requester IP. 
	 * @return a messagestring result
	 */
	public String process( String uri, String[] headers, AccessProfile accessProfile );
}
