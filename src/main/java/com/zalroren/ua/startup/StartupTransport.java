/*
 * Wraps Transport.start in a Runnable so it can be run on a thread.
 */
package com.zalroren.ua.startup;

import com.zalroren.transport.util.Transport;

public class StartupTransport implements Runnable {
	public StartupTransport() {
		super();
	}
	public void run() {
		Transport.start();
	}
}
