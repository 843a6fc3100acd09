/*
 * Runs one processor call on its own thread so that ServerConnection can poll isFinished and stop
 * waiting after its deadline.
 */
package com.zalroren.esb.socket.base;

import com.zalroren.base.core.ResSystem;
import com.zalroren.esb.base.AccessProfile;
import com.zalroren.esb.base.ListenerProcessor;

/**
 * Runs a request on a worker thread so that the caller can time it out.
 */

class ConnectionProcessingTask implements Runnable {
	ListenerProcessor processor;
	String requestText;
	String result = null;
	AccessProfile profile = null;
	/**
	 * result is written before this volatile flag, so a poller that sees true also sees the
	 * result; after an exception result stays null.
	 */
	volatile boolean finished = false;
	final ServerConnection owner;

	public String getResult() {
		return result;
	}
	
	public ConnectionProcessingTask(
	ServerConnection connection,
	ListenerProcessor processor,
	String request,
	AccessProfile accessProfile) {
		owner = connection;
		this.processor = processor;
		this.requestText = request;
		this.profile = accessProfile;
	}
	
	public void run() {
		try {
			result = processor.process(requestText, profile);
		} catch (Exception e) {
			ResSystem.getLog().reportException(e, e.getLocalizedMessage());
		} finally {
			finished = true;
		}
	}
	
	/**
	 * @return boolean
	 */
	public boolean isFinished() {
		return finished;
	}
}
