package com.zalroren.esb.mq.base;

import com.zalroren.base.core.ResSystem;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

public class JndiContextPool
{

	private static Hashtable contexts = new Hashtable(10);

	/**
	 * Retrieve a QueueConnectionFactory object using the JNDI API. The
	 * context created for the lookup is kept in the pool under the given
	 * config key.
	 * 
	 * @param theConfigKey
	 *            The config parameter block associated with the message queue.
	 * @return a QueueConnectionFactory object.
	 * @throws Exception
	 *             If the context cannot be created or the factory cannot be
	 *             found.
	 */

	public static QueueConnectionFactory getQueueConnectionFactory(
					String theConfigKey) throws Exception
	{
		QueueConnectionFactory qcf = null;
		JMSException ex2 = null;

		Context ctx = JndiContextPool.createContext(theConfigKey);

		String qcfName = ResSystem.getConfig().getProperty(theConfigKey,
						"qJNDIqcf", "ivtQCF");

		try
		{
			qcf = (QueueConnectionFactory) ctx.lookup(qcfName);
		}
		catch (Exception e1)
		{
			try
			{
				// retry with the "cn=" prefixed name.
				qcf = (QueueConnectionFactory) ctx
								.lookup("cn=" + qcfName);
			}
			catch (Exception e2)
			{
				ctx.close();
				ex2 = new JMSException(
								"Unable to retrieve the QCF object from JNDI");
				ex2.setLinkedException(e2);
				throw ex2;
			}

		}

		JndiContextPool.contexts.put(theConfigKey, ctx);

		return qcf;
	}

	/**
	 * Get the queue object from JNDI.
	 * 
	 * @param theConfigKey
	 *            The config key under which the context is pooled.
	 * @param theName
	 *            The JNDI name of the queue.
	 * @return the Queue object retrieved from JNDI
	 * @throws Exception
	 *             If the queue cannot be retrieved.
	 */
	public static Queue getQueue(String theConfigKey, String theName)
					throws Exception
	{

		JMSException ex2 = null;
		Context ctx = null;
		Queue queue = null;

		try
		{
			ctx = (Context) JndiContextPool.contexts.get(theConfigKey);
			queue = (Queue) ctx.lookup(theName);
		}
		catch (Exception e1)
		{
			try
			{
				// retry with the "cn=" prefixed name.
				queue = (Queue) ctx.lookup("cn=" + theName);
			}
			catch (Exception e2)
			{
				ex2 = new JMSException(
								"Unable to retrieve the Queue Name object from JNDI");
				ex2.setLinkedException(e2);
				throw ex2;
			}

		}

		return queue;

	}

	/**
	 * Construct a context for the JNDI API
	 */
	private static InitialDirContext createContext(String configKey)
					throws Exception
	{

		JMSException ex2 = null;
		InitialDirContext ctx = null;
		Hashtable env = new Hashtable(10);

		String jmsURL = ResSystem.getConfig().getProperty(configKey,
						"qJNDIurl", "NONE");
		String jmsICF = ResSystem.getConfig().getProperty(configKey,
						"qJNDIicf", "NONE");

		if (jmsURL.equals("NONE") || jmsICF.equals("NONE"))
		{
			throw new JMSException(
							"Mandatory JNDIurl and/or JNDIicf values not set");
		}

		env.put("java.naming.factory.initial", jmsICF);
		env.put("java.naming.provider.url", jmsURL);
		env.put("java.naming.referral", "throw");

		try
		{
			ctx = new InitialDirContext(env);
		}
		catch (Exception e)
		{
			ex2 = new JMSException("Cannot create JNDI InitialContext");
			ex2.setLinkedException(e);
			throw ex2;
		}

		return ctx;
	}

	/**
	 * Check whether the JNDI facility is enabled by the config file.
	 */

	public static boolean isJndiEnabled(String configKey)
	{
		return ResSystem.getConfig().getBooleanProperty(configKey, "qUseJNDI", false);
	}

	/**
	 * Close all pooled contexts and clear the pool.
	 */
	public static void closeAll()
	{
		Enumeration e = JndiContextPool.contexts.elements();

		for (; e.hasMoreElements();)
		{
			try
			{
				((Context) e.nextElement()).close();
			}
			catch (Exception ex)
			{
				BaseMQ.logMsg("W", "MQBASE06",
								"Context close failure in Context pool shutdown",
								ex);
			}
		}

		JndiContextPool.contexts.clear();

	}

	/**
	 * Clear the contexts pool.
	 */
	public static void clear()
	{
		JndiContextPool.contexts.clear();
	}

}
