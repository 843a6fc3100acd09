package com.zalroren.esb.mq.base;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.QueueConnection;

/**
 * On a JMS connection error, this tears down the pooled MQ resources for its connection name and
 * starts at most one background ReconnectThread.
 */
public class ExceptionReconnector extends BaseMQ implements ExceptionListener
{
	
	private String connectionName;
	private ReconnectThread reconnectThread;


  /**
  * Returns the connection name.
  * 
  * @return the connection name
  **/
	public String getConnectionName()
	{
		return connectionName;
	}

	/**
	 * Sets the connection name.
	 *
	 * @param config  the connection name
	 *
	**/
	public void setConnectionName(String config)
	{
		connectionName = config;
	}

	/**
	 * Notifies the listener of a JMS exception.
	 *
	 * @param exception  the JMS exception
	 *
	**/
	public void onException(JMSException exception)
	{
        logMsg("E", "MQBASE03", "Connection " + connectionName + " error ", exception);

		// Locked so that concurrent exception callbacks cannot each start a reconnect thread or
		// close the same resources twice.
		synchronized (this) {

			boolean needInitConnection = true;

			// For the SOA client section, resources are torn down and rebuilt only when
			// InitializeMQTransport is true (default false). Every other connection always
			// reconnects.
			if (SOA_CLIENT_SECTION.equalsIgnoreCase(connectionName)) {
				needInitConnection = ResSystem.getConfig().getBooleanProperty(SOA_CLIENT_SECTION, "InitializeMQTransport", false);	
			}
			
		    try {
		   		// A live thread means a reconnect is already under way, so this call leaves
		   		// everything open and returns. A finished thread is stopped and dropped before a
		   		// new one is made.
		   		if (reconnectThread!=null){
					if(reconnectThread.isAlive()){
			   			DebuggingLog.printWarning("MQ Connection reconect thread is alive .");
			    		return;
					} else {
						reconnectThread.stopReconnecting();
						reconnectThread = null;
					}
		    	}
		    } catch (Exception e) {
		    	ResSystem.getLog().reportException(e, e.getLocalizedMessage());
		    }

			if (needInitConnection) {
				// Clear all resources
				closeReceivers();
				closeSessionPools();
				closeConnection();
						
			    reconnectThread = new ReconnectThread();
			    reconnectThread.setConnectionName(connectionName);
			    // Daemon, so a retry loop that never succeeds does not keep the JVM from exiting.
			    reconnectThread.setDaemon(true);
			    reconnectThread.start();
			}
		}
		 		 		
	}


	
	/**
	 * Releases the specified MQ objects.
	 *
	**/
	private void closeConnection()
	{
		 try {
		  	// The connection is taken out of the pool before it is closed. Null means none was
		  	// pooled, and there is nothing to close.
		  	QueueConnection connection = QueueConnectionPool.removeConnection(connectionName);
		  	if (connection != null) connection.close();

		 } catch (Exception e) {
		     ResSystem.getLog().reportException(e, e.getLocalizedMessage());
		 }
	}



	/**
	 * Closes all QueueSession objects in order to force a reload
	 * of the current configuration information.
	 *
	**/
	private void closeSessionPools()
	{
		 try {
		     SessionPool.shutdownSessions(connectionName);
		 } catch (Exception e) {
		     ResSystem.getLog().reportException(e, e.getLocalizedMessage());
		 }
	}



	/**
	 * Closes all QueueReceiver objects in order to force a reload
	 * of the current configuration information.
	 *
	**/
	private void closeReceivers()
	{
      // Closes every producer in MessageProducerPool, not only those of this connection, because
      // no name is passed.
      MessageProducerPool.closeAll();
	}



}
