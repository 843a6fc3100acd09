package com.zalroren.esb.mq.base;

import com.zalroren.base.core.ResSystem;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Session;

public class SessionPool
{

	private static Hashtable sessionPools = new Hashtable(10);
	private static final int ACTION_GET = 0;
	private static final int ACTION_RETURN = 1;
	private static final int ACTION_ADD = 2;
	private static final int ACTION_CLOSE_ALL = 3;
	private static final int ACTION_CLEAR_ALL = 4;

 
  /**
	 * Creates a new QueueSession object for the session pool
	 * with the specified connection.
	 *
	* @param poolName     the session pool name
	* @throws Exception
	**/
	private static void addSession(String poolName) throws Exception
	{
		ArrayList pool = (ArrayList)sessionPools.get(poolName);

		// add new session to pool
		pool.add(QueueConnectionPool.getConnection((String)pool.get(0)).createSession(ResSystem.getConfig().getBooleanProperty((String)pool.get(0), "qTransact",  true), Session.AUTO_ACKNOWLEDGE));

		// save to global sessions pool
		sessionPools.put(poolName, pool);
	}



	/**
	* Initializes all session pools configured with the specified
	* configName.
	*
	* @param configName   the named configuration
	* @throws Exception
	**/
	public static void initSessionPools(String configName) throws Exception
	{
		String poolName, qCNF;
		int numSessions;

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
				// get number of sessions to pool for this QueueConnection
				numSessions = Integer.parseInt(ResSystem.getConfig().getProperty(qCNF, "qSessions", "0"));
				if (numSessions > 0)
				{
					// add session pool to global pool
					ArrayList pool = new ArrayList();
					pool.add(configName);

					// add new session pool
					sessionPools.put(qCNF, pool);

					// add new sessions to pool
					while (numSessions > 0)
					{
						runSessionAction(SessionPool.ACTION_ADD, qCNF, null);
						numSessions--;
					}
				}
			}
		}
	}



	/**
	 * Obtains a QueueSession object from the session pool
	 * configured by the specified configName.
	 *
	 * @param configName   the session pool name
	 *
	 * @return a session from the configurated pool
	 * @throws Exception
	**/
	public static Session getSession(String configName) throws Exception
	{
		return(SessionPool.runSessionAction(SessionPool.ACTION_GET, configName, null));
	}



	/**
	 * Determines if a session pool exists for the specified configuration.
	 *
	 * @param configName   the name of configuration.
	 *
	 * @return <code>true</code> if a session pool exists
	 *
	**/
	public static boolean hasSessionPool(String configName)
	{
		boolean status;
		status = false;

		if (sessionPools.containsKey(configName))
		{
			status = true;
		}
		return(status);
	}



	/**
	 * Determines if session pooling has been enabled by checking
	 * value of qUseSessionPooling parameter for the named configuration.
	 *
	 * @param configName     the named configuration
	 *
	 * @return <code>true</code> if session pooling enabled
	*/
	public static boolean isSessionPoolingEnabled(String configName)
	{
		return(ResSystem.getConfig().getBooleanProperty(configName, "qUseSessionPooling", false));
	}



	/**
	 * Returns a QueueSession to the configured pool.
	 *
	 * @param configName   the session pool configName
	 * @param session      the session
	 *
	 * @throws Exception
	**/
	public static void releaseSession(String configName, Session session) throws Exception
	{
		if (isSessionValid(session))
		{
			runSessionAction(SessionPool.ACTION_RETURN, configName, session);
		}
	}



	/**
	 * Determines if session is still viable.
	 *
	 * @param session      the session
	 *
	 * @return <code>true</code> if session is valid
	 *
	**/
	private static boolean isSessionValid(Session session)
	{
		boolean valid;
		valid = true;
		try
		{
			session.getTransacted();	// JMSException will be thrown if stale
		}
		catch (JMSException jEx)
		{
			valid = false;
		}
		return(valid);
	}



	/**
	* Closes ALL Session objects managed by the Session pool.
	*
	**/
	public static void closeAllSessions()
	{
		try
		{
			runSessionAction(SessionPool.ACTION_CLOSE_ALL, null, null);
		}
		catch (Exception ignoreEx) {}
	}



	/**
	 * Clears all session pools.
	 *
	**/
	public static void clearAllSessions()
	{
		try
		{
			runSessionAction(SessionPool.ACTION_CLEAR_ALL, null, null);
		}
		catch (Exception ex) {}
	}



	/**
	 * Shutdown the session pool associated with the specified configName.
	 *
	**/
	public static synchronized void shutdownSessions(String configName)
	{
		try
		{
			Session session;
			ArrayList pool;
			Object tmp;

			tmp = sessionPools.get(configName);
			if (tmp != null)
			{
				// shutdown all managed sessions
				pool = (ArrayList)tmp;
				for (int i = 1; i < pool.size(); i++)
				{
					session = (Session)pool.get(i);
					try
					{
						session.close();
					}
					catch (Exception ex)
					{
						ResSystem.getLog().reportException(ex, "BaseMQ::shutdownSessions [warning: session close failure.]");
					}
				}
				pool.clear();
			}
			sessionPools.remove(configName);
		}
		catch (Exception ignoreEx) {}
	}



	/**
	 * Run the specified session action.
     *
	 * @param method		 the action desired
	 * @param configName 	 the session pool name
	 * @param session      the session object to return
     *
	 * @return the desired session when action = ACTION_GET
	 *
	 * @throws Exception
	 *
	**/
	private static synchronized Session runSessionAction(int method, String configName, Session session) throws Exception
	{
		Session useSession;
		ArrayList pool;
		Object tmp;

		useSession = null;

		switch (method)
		{
			case ACTION_GET:				// get session from pool and if min threshold exceeded add
				tmp = sessionPools.get(configName);
				pool = (ArrayList)tmp;
				if (pool.size() <= (Integer.parseInt(ResSystem.getConfig().getProperty(configName, "qMinimumThreshold", "1")) + 1))
				{
					BaseMQ.logMsg("I", "MQBASE11", "Minimum threshhold of QueueSession pool exceeded for: " + configName + " - adding new session", null);
					addSession(configName);
					pool = ((ArrayList)sessionPools.get(configName));
				}
				useSession = (Session)pool.get(1);
				pool.remove(1);
				sessionPools.put(configName, pool);
				break;
			case ACTION_RETURN:				// return session to internal pool
				tmp = sessionPools.get(configName);
				pool = (ArrayList)tmp;
				pool.add(session);
				sessionPools.put(configName, pool);
				break;
			case ACTION_ADD:					// add new session to pool
				addSession(configName);
				break;
			case ACTION_CLOSE_ALL:		// shutdown and close all existing session pools
				Enumeration enumeration = sessionPools.elements();
				while (enumeration.hasMoreElements())
				{
					pool = (ArrayList)enumeration.nextElement();

					// shutdown all managed sessions
					for (int i = 1; i < pool.size(); i++)
					{
						session = (Session)pool.get(i);
						try
						{
							session.close();
						}
						catch (JMSException jEx)
						{
							ResSystem.getLog().reportException(jEx, "BaseMQ::shutdownSessions [warning: session close failure.]");
						}
					}
					pool.clear();
				}
				sessionPools.clear();
				break;
			case ACTION_CLEAR_ALL:		// clear and remove session pools
				tmp = null;
				if (configName != null)
				{
					tmp = sessionPools.get(configName);
					if (tmp != null)
					{
						pool = (ArrayList)tmp;
						pool.clear();
					}
					sessionPools.remove(configName);
				}
				else
				{
					enumeration = sessionPools.elements();
					while (enumeration.hasMoreElements())
					{
						pool = (ArrayList)enumeration.nextElement();
						pool.clear();
					}
					sessionPools.clear();
				}
				break;
			default:				break;
		}
		return(useSession);
	}



}
