package com.zalroren.esb.base;

/**
 * ListenerProcessor is hooked up to listeners to process arriving messages.
 */
public abstract class ListenerProcessor extends ListenerStatistics
{
	/**
	 * The init() method is called one time just as the processor starts up.
	 */
	public abstract void init( String inits ) throws Exception;

	/**
	 * The shutdown() method is called one time just before the
	 * application server completes its ordered shutdown.
	 */
	public abstract void shutdown();

	/**
	 * The process() method is called on each message that is
	 * passed to a listener.
	 * 
	 * @param messageString  The data received from the client.
	 * @param accessProfile  Information about the client, such as its IP.
	 * @return a messagestring result
	 */
	public abstract String process(String messageString, AccessProfile accessProfile ) throws Exception;
}
