package com.zalroren.esb.socket.base;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class describes a collection which holds a number of
 * socket listeners to be used in an application.
 * 
 */
public class SocketListeners {
	
	private Hashtable table = new Hashtable(5);
	
	/**
	 * Add a new listener to the set of listeners.
	 */
	public void addListener(String id, SocketListener listener) {
		table.put(id, listener);
	}
	
	/**
	 * Return the selected listener.
	 */
	public SocketListener getListener(String id) {
		return (SocketListener) table.get(id);
	}

	/**
	 * Return the enumeration of listeners.
	 */
	public Enumeration getListeners() {
		return table.elements();
	}
	
	/**
	 * Shutdown all running listeners.
	 */
	public void closeListeners() {
		Enumeration enumeration = table.elements();
		while (enumeration.hasMoreElements())
		{
			SocketListener listener = (SocketListener) enumeration.nextElement();
			if (listener != null)
			{
				listener.halt();
				listener.shutdown();
			}
		}
	}

}
