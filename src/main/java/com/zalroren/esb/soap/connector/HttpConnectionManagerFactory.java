/*
 * Supplies one shared commons-httpclient MultiThreadedHttpConnectionManager, a pooled connection
 * manager created on first request and returned to every later caller.
 */
package com.zalroren.esb.soap.connector;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

public class HttpConnectionManagerFactory {

	private static HttpConnectionManagerFactory instance = new HttpConnectionManagerFactory();

	public static HttpConnectionManagerFactory getOnly() {
		return instance;
	}

	/**
	 * 连接池对象
	 */
	private volatile MultiThreadedHttpConnectionManager connectionManager;

	/**
	 * 独立控制Http连接池对象的创建<BR>
	 * 保证连接池对象只有一个
	 * 
	 * @return 连接池对象
	 */
	public MultiThreadedHttpConnectionManager getHttpConnectionManager() {
		// Double-checked locking: volatile makes the fully built manager visible to other threads,
		// and the second null check under the lock stops two first callers from each creating one.
		if (connectionManager == null) {
			synchronized (HttpConnectionManagerFactory.class) {
				if (connectionManager == null) {
					connectionManager = new MultiThreadedHttpConnectionManager();
				}
			}
		}
		return connectionManager;
	}
}
