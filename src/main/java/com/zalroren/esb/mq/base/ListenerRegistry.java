package com.zalroren.esb.mq.base;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static registry of RequestListener lists, keyed by configuration name. ReconnectThread reads it
 * to restart consumers after a reconnect.
 */
public class ListenerRegistry
{

	/**
	 * Maps a configuration name to a Vector of RequestListener. Hashtable rejects null keys, so a
	 * null id throws.
	 */
	private static Hashtable listenerMap = new Hashtable(10);



	/*****************************************************
	 * 			Static Method(s)                           *
	 *****************************************************/

	/**
	 * Adds a new RequestListener object for the specified id(configuration) name.
	 *
	 * @param id		 		the configuration name
	 * @param listener      the configured RequestListener object
	 * @throws Exception
	 *
	**/
	public static synchronized void addListener(String id, RequestListener listener) throws Exception
	{
		Vector thisQ;
		thisQ = null;

		// Listeners are appended in registration order. Adding the same listener twice stores it
		// twice.
		if (ListenerRegistry.hasListeners(id))
		{
			thisQ = (Vector)listenerMap.get(id);
		}
		else
		{
			thisQ = new Vector();
		}

		// add last in queue and save
		thisQ.addElement(listener);
		listenerMap.put(id, thisQ);
	}



	/**
	 * Returns queue of listeners for specified id(configuartion) name.
	 *
	 * @param id				the configuration name
	 *
	 * @return the vector of listeners for the specified id
	 *
	**/
	public static Vector getListeners(String id)
	{
		// Returns the stored Vector itself, or null for an unknown id.
		return((Vector)listenerMap.get(id));
	}



	/**
	 * Returns size of listener collection for specified id(configuartion) name.
	 *
	 * @param id				the configuration name
	 *
	 * @return number of defined listeners
	 *
	**/
	public static int getListenerCount(String id)
	{
		int size;
		size = 0;

		// An unknown id yields 0.
		if (ListenerRegistry.hasListeners(id))
		{
			size = ((Vector)listenerMap.get(id)).size();
		}
		return(size);
	}



	/**
	 * Returns a value that indicates whether the specified id(configuartion) name
	 * currently supports one one or more listeners and is available.
	 *
	 * @param id				the configuration name
	 *
	 * @return if the listeners are available
	 *
	**/
	public static boolean hasListeners(String id)
	{
		return(listenerMap.containsKey(id) ? true : false);
	}



	/**
	 * Shutdown all registered Message listeners.
	 *
	**/
	public static void shutdownListeners()
	{
		// Each listener is shut down before its Vector is emptied. The map is then cleared, so
		// hasListeners is false for every id afterwards.
		Vector thisV;
		RequestListener listener;
		Enumeration listenerEnum, enumeration;

		enumeration = listenerMap.elements();
		while (enumeration.hasMoreElements())
		{
			thisV = (Vector)enumeration.nextElement();

			// shutdown all listeners in vector
			listenerEnum = thisV.elements();
			while (listenerEnum.hasMoreElements())
			{
				listener = (RequestListener)listenerEnum.nextElement();
				listener.shutdown();
			}
			thisV.removeAllElements();
		}
		listenerMap.clear();
	}



	/**
	 * Removes ALL listeners for the specified id(configuration) name.
	 *
	 * @param id				the configuration name
	 *
	**/
	public static void removeListeners(String id)
	{
		Object tmp;

		tmp = listenerMap.get(id);
		if (tmp != null)
		{
			((Vector)tmp).clear();
		}
		// The Vector is emptied before removal, so a caller still holding it from getListeners
		// sees no listeners.
		listenerMap.remove(id);
	}



}
