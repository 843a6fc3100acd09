package com.zalroren.esb.mq.base;

import com.zalroren.base.core.ResSystem;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.QueueConnection;

/**
 * Pool of QueueConnection instances so that we can re-use connections.
 * @see BaseMQ#openSession
 */
public class QueueConnectionPool
{
	private static Hashtable connections = new Hashtable(10);

  /**
   * Add a connection to the connection pool.
   */
  public static void addConnection(String key, QueueConnection conn)
  {
  	connections.put(key,conn);
  }

  /**
   * Retrieve a connection from the connection pool.
   */
  public static QueueConnection getConnection(String key) throws JMSException
  {
  	QueueConnection conn;
  	conn = (QueueConnection)connections.get(key);
  	
  	if (conn == null)
  		throw new JMSException("No Connection exists for key:"+key);

  	return conn;
  }

  /**
   * Check to see whether a connection exists for this key.
   */
  public static boolean hasConnection(String key)
  {
  	return connections.containsKey(key);
  }


  
  /**
   * Check whether a <code>QueueConnection</code> pool is enabled.
   */
  public static boolean isPoolingEnabled(String configKey)
  {
    return ResSystem.getConfig().getBooleanProperty(configKey, "qUseConnectionPooling", true);
  }
  
  /**
   * Close all pooled connections and clear the pool.
   */
  public static void closeAll()
  {
  	Enumeration e = connections.elements();
  	
  	for (;e.hasMoreElements();)
  	{
  		try
  		{
  			((QueueConnection) e.nextElement()).close();
  		}
  		catch (JMSException ex)
  		{
        BaseMQ.logMsg("W", "MQBASE05",
            "QueueConnection close failure in Connection pool shutdown", ex);  			
  		}
  	}
  			
  	connections.clear();

  }
  
  /**
   * Remove a connection from the connection pool.
   */
  public static QueueConnection removeConnection(String key) throws JMSException
  {
  	QueueConnection conn;
  	conn = (QueueConnection)connections.remove(key);
  	
  	if (conn == null)
  		throw new JMSException("No Connection exists for key:"+key);

  	return conn;
  }
  
  /**
   * Clear the connection pool
   */
  public static void clear()
  {
  	connections.clear();
  	
  }


	
}
