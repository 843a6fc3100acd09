package com.zalroren.esb.mq.base;

import com.zalroren.base.core.ResSystem;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Temporary Receiver Pool object temporarily used to receiver
 * messages sent by this component.
**/
public class ReceiverPool
{

	/** hastable for pools of receivers */
	private static Hashtable receiverPools = new Hashtable(10);



	/*****************************************************
	 * 			Static Method(s)                           *
	 *****************************************************/

	/**
	 * Determines if receiver pooling has been enabled by checking
	 * value of qUseReceiverPooling parameter for the named configuration.
	 *
	 * @param configName     the named configuration
	 * @return <code>true</code> if receiver pooling enabled
	 *
	**/
	public static boolean isReceiverPoolingEnabled(String configName)
	{
		// Pooling is off unless qUseReceiverPooling is set true.
		return(ResSystem.getConfig().getBooleanProperty(configName, "qUseReceiverPooling", false));
	}



	/**
	 * Initializes all receiver pools configured with the specified
	 * configName.
	 *
	 * @param configName   the client named configuration
     * 
	 * @throws Exception
	 *
	**/
	public static void initReceiverPools(String configName) throws Exception
	{
		String poolName, qCNF;
		int numReceivers;
		ResponseListener listener;

		// Reads SessionPool_1, SessionPool_2, ... until the first missing or empty entry. Setting
		// i to -1 makes the next i++ give 0, which ends the loop. A gap stops the scan: with _1
		// and _3 but no _2, only _1 is used.
		for (int i = 1; i > 0; i++)
		{
			poolName = "SessionPool_" + String.valueOf(i);
			qCNF = ResSystem.getConfig().getProperty(configName, poolName, "");

			if (qCNF.equals(""))
			{
				i = -1;
			}
			else
			{
				// get number of receivers to pool for this QueueConnection
				numReceivers = Integer.parseInt(ResSystem.getConfig().getProperty(qCNF, "qReceivers", "2"));
				// A count of zero or less creates no pool for that section.
				if (numReceivers > 0)
				{
					// add receiver pool to global pool
					ArrayList pool = new ArrayList();
					// Receivers are numbered downward: a count of 3 gives Receiver_3, Receiver_2,
					// Receiver_1.
					while (numReceivers > 0)
					{
						listener = new ResponseListener();
						listener.start(qCNF, "Receiver_" + String.valueOf(numReceivers));
						pool.add(listener);
						numReceivers--;
					}

					// add new receiver pool to collection
					receiverPools.put(qCNF, pool);
				}
			}
		}
	}



	/**
	 * Shutdown all receivers for all pools.
	 *
	**/
	public static void shutdownReceivers()
	{
		// Every receiver is shut down before its list and the map of pools are cleared.
		ArrayList pool;

		// step thru each receiver pool
		Enumeration enumeration = receiverPools.elements();
		while (enumeration.hasMoreElements())
		{
			pool = (ArrayList)enumeration.nextElement();

			// shutdown all receivers for this pool
			for (int i = 0; i < pool.size(); i++)
			{
				((ResponseListener)pool.get(i)).shutdown();
			}

			// clear receivers for this pool
			pool.clear();
		}

		// clear receiver pools
		receiverPools.clear();
	}

}
