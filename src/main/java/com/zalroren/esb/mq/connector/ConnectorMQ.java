package com.zalroren.esb.mq.connector;

import com.zalroren.base.core.ResSystem;
import com.zalroren.esb.base.ListenerProcessor;
import com.zalroren.esb.mq.base.BaseMQ;
import com.zalroren.esb.mq.base.QueueConnectionPool;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.Session;

/**
 * ConnectorMQ Object
 *
**/
public class ConnectorMQ extends BaseMQ
{

	/**
	 * Created lazily by getInstance, which is synchronized so only one instance is made.
	 */
	private static ConnectorMQ instance = null;


	/*****************************************************
	* 			Constructor(s)                       *
	*****************************************************/

	/**
	* Instantiates a new ConnectorMQ object.
	**/
	private ConnectorMQ()

	{
	}



	/**
	* Creates and saves a new RequestListener thread identified by the
	* specified configName.
	*
	* @param configName				the request configName
	* @param requestProcessor 			the ListenerProcessor object
	* @param id 				the listener id
	* @return <code>true</code> if listener thread started
	**/
	@Override
	public boolean createListener(String configName, ListenerProcessor requestProcessor, String id)
	{
		boolean status;
		status = false;

		try
		{
			// Any failure is logged and reported as false rather than thrown.
			super.createListener(configName, requestProcessor, id);
			logMsg("I", "MQCONN02", id + " created using application server: " + requestProcessor.getClass().getName() + ".", null);
			status = true;
		}
		catch (Exception ex)
		{
			logMsg("E", "MQCONN03", "Failure creating " + id + " object for: " + configName, ex);
		}

		return(status);
	}

	/**
	* Returns a new MQ ConnectorMQ object.
	*
	* @return ConnectorMQ object
	**/
	public static synchronized ConnectorMQ getInstance()
	{
		if (instance == null) 
		{
			instance = new ConnectorMQ();
		}
		return(instance);
	}



	/**
	* Returns a configured QueueSession instance for the specified
	* configName.
	*
	* @param configName				the named configuration
	* @return the QueueSession instance
	* @throws Exception
	**/
	public Session getSession(String configName) throws Exception
	{
		 Session mySession = null;

		 try
		 {

		  	mySession = super.getSession(configName);

		 }
		 catch (Exception ex)
		 {
			logMsg("E", "MQCONN04", "Failure obtaining QueueSession object", ex);
			throw(ex);
		 }

		 return(mySession);
	}



	/**
	* Instantiates and caches the Context and QueueConnection
	* for the specified configuration.
	*
	* @param configName				the named configurarion name
	* return <code>true</code> if successful
	**/
	public boolean initConnection(String configName)
	{
		boolean status;
		status = false;

		try
		{
			// Failures are logged and returned as false, never thrown. ReconnectThread loops on
			// that result.
			super.connect(configName);
			status = true;
		}
		catch (Exception ex)
		{
			logMsg("E", "MQCONN05", "Failure initializing Connection for: " + configName, ex);
		}
		return(status);
	}



	/**
	* Closes the connection instance.
	*
	* @throws Exception
	**/
	@Override
	protected void closeConnection(QueueConnection connection) throws Exception
	{
		try
		{
		 	// Logs and then rethrows, so the caller still sees the failure.
		 	super.closeConnection(connection);
		}
		catch (Exception ex)
		{
			logMsg("E", "MQCONN06", "Failure closed the QueueConnection. ", ex);
		  	throw ex;
		}
	}

	/**
	* Returns the QueueSession object to the session pool configured
	* under the specified configName.
	*
	* @param configName    name of the instance
	* @param session         the JMS QueueSession
	*
	* @throws Exception
	**/
	@Override
	public void releaseSession(String configName, Session session) throws Exception
	{
		try
		{
			super.releaseSession(configName, session);
		}
		catch (Exception ex)
		{
			logMsg("E", "MQCONN07", "Failure releasing the QueueSession object for: " + configName, ex);
			throw(ex);
		}
	}


	public boolean send(String configName, byte[] message) throws Exception
	{
		 // The send queue is taken from qSendQName, falling back to DEFAULT_QUEUE_NAME.
		 String qSendQName = ResSystem.getConfig().getProperty(configName, "qSendQName", DEFAULT_QUEUE_NAME);
		 return(send(configName, message , qSendQName));
	}

	/**
	 * Send specified message.
	 *
	 * @param configName    named configuration
	 * @param message       the message to be sent
	 * @param qSendQName    send queue name
	 * @throws Exception
	 * @return <code>true</code> if send successful
	 *
	**/
	public boolean send(String configName, byte[] message, String qSendQName) throws Exception
	{
		 Session mySession = null;
		 QueueConnection myConnection = null;
		 BytesMessage msg;
		 boolean status;
		 status = false;

		 try
		 {
			 // Without pooling, a new connection and session are built for the SOA client section,
			 // not for configName. With pooling, the session comes from configName's pool. The
			 // send itself still uses configName either way.
			 if(!QueueConnectionPool.isPoolingEnabled(SOA_CLIENT_SECTION)) {
			     myConnection = BaseMQ.getConnection(SOA_CLIENT_SECTION);
			     mySession = super.createSession(SOA_CLIENT_SECTION, myConnection);
			 } else {
				 mySession = this.getSession(configName);
			 }
			 

			 msg = mySession.createBytesMessage();
			 msg.writeBytes(message);


	  		super.send(configName, msg, mySession, qSendQName);
	  		// Status becomes true only here; any failure throws instead. The method therefore
	  		// returns true or throws, never false.
	  		status = true;

		}
		catch(JMSException ex)
		{
			logMsg("E", "MQCONN08", "Failure occurred on send of message for: " + configName, ex);
			throw(ex);
		}
		catch(Exception ex)
		{
			logMsg("E", "MQCONN08", "Failure occurred on send of message for: " + configName, ex);
			throw(ex);
		}
		finally {
		    // The session is released before the connection is closed. Pooling is checked again
		    // here, so the connection made above is closed only if pooling is still off.
		    if (mySession != null)
		    this.releaseSession(configName, mySession);
		    
		    if (myConnection != null && !QueueConnectionPool.isPoolingEnabled(SOA_CLIENT_SECTION) )
        this.closeConnection(myConnection);
			
		}
		
		return(status);
	}

	/**
	 * Send specified message.
	 *
	 * @param configName    named configuration
	 * @param mySession     JMS Session
	 * @param msg     JMS Message
	 * @throws Exception
	 * @return <code>true</code> if send successful
	 *
	**/
	public boolean send(String configName, Session mySession, Message msg) throws Exception
	{

		String qSendQName = ResSystem.getConfig().getProperty(configName, "qSendQName", DEFAULT_QUEUE_NAME);
		return this.send(configName, mySession,  msg, qSendQName);
	}

	/**
	 * Send specified message.
	 *
	 * @param configName named configuration
	 * @param mySession  JMS Session
	 * @param msg        JMS Message
	 * @param qSendQName target queue name
	 * @throws Exception
	 * @return <code>true</code> if send successful
	 *
	**/
	public boolean send(String configName, Session mySession, Message msg, String qSendQName) throws Exception
	{


		 // The caller owns the session. This overload neither releases nor closes it.
		 boolean status = false;

		 try
		  	{
		  		super.send( configName, msg, mySession, qSendQName);
		  		status = true;

		  	}
		  	catch(JMSException ex)
			{
		  		logMsg("E", "MQCONN08", "Failure occurred on send of message for: " + configName, ex);
		  		throw(ex);
			}
		  	catch(Exception ex)
			{
		  		logMsg("E", "MQCONN08", "Failure occurred on send of message for: " + configName, ex);
		  		throw(ex);
			}

		return(status);
	}




	public byte[] sendReceive(String configName, byte[] message,int timeout) throws Exception
	{
		String qSendQName = ResSystem.getConfig().getProperty(configName, "qSendQName", DEFAULT_QUEUE_NAME);
		String qReceiveQName = ResSystem.getConfig().getProperty(configName, "qReceiveQName", DEFAULT_QUEUE_NAME);
		return  sendReceive(configName, message, timeout, qSendQName, qReceiveQName);
	}

	/**
	 * Sends the specified message to the send queue and waits for
	 * a correlation identifier response.
	 *
	 * @param configName    named configuration
	 * @param message       the line formatted data
	 * @param timeout       optional override of timeout in seconds when not -1
	 * @param qSendQName    the send Queue name
	 * @param qReceiveQName the receive Queue name
	 * @throws Exception
	 * @return the response message
	 *
	**/
	public byte[] sendReceive(String configName, byte[] message,  int timeout, String qSendQName, String qReceiveQName) throws Exception
	{
		Session mySession = null;
		QueueConnection myConnection = null;
		BytesMessage txoMessage;
		byte []  returnData = null;

	 	try
		 {

	 		if(!QueueConnectionPool.isPoolingEnabled(SOA_CLIENT_SECTION)) {
	 			myConnection = BaseMQ.getConnection(SOA_CLIENT_SECTION);
	 			mySession = super.createSession(SOA_CLIENT_SECTION, myConnection);
			 } else {
				 mySession = this.getSession(configName);
			 }
			 

			txoMessage = mySession.createBytesMessage();
			txoMessage.writeBytes(message);
			// qTimeout is in seconds, default 60, giving 60000 ms. A timeout other than -1
			// overrides it in seconds: 5 gives 5000 ms.
			long timeoutMillis = Long.parseLong(ResSystem.getConfig().getProperty(configName, "qTimeout", "60"))*1000L;
			if (timeout != -1)
				timeoutMillis  = timeout * 1000;
  		 	returnData = super.sendReceive(configName, txoMessage, mySession, qSendQName, qReceiveQName, timeoutMillis);


		}
		catch(JMSException ex)
		{
			String msg = ex.getMessage();
			String errorCode = "MQCONN09";
			// MQCONN10 is used only when the message equals "Timeout getting response", ignoring
			// case. Otherwise MQCONN09 is used. Either way the exception is rethrown.
			if (msg != null && msg.equalsIgnoreCase("Timeout getting response")) {
				errorCode = "MQCONN10";
			}
		    logMsg("E", errorCode, "Failure occurred on send/receive of message for: " + configName, ex);
			throw(ex);
		}
		catch(Exception ex)
		{
			String msg = ex.getMessage();
			String errorCode = "MQCONN09";
			if (msg != null && msg.equalsIgnoreCase("Timeout getting response")) {
				errorCode = "MQCONN10";
			}
		    logMsg("E", errorCode, "Failure occurred on send/receive of message for: " + configName, ex);
			throw(ex);
		}
	 	finally {
	 	  if (mySession != null)
	 	  this.releaseSession(configName, mySession);
	 	  
	 	  // Same cleanup order as in send: release the session first, then close the unpooled
	 	  // connection.
	 	  if (myConnection != null && !QueueConnectionPool.isPoolingEnabled(SOA_CLIENT_SECTION) )
        this.closeConnection(myConnection);
	         
	 	}

		return(returnData);


	}


  	public byte[]  sendReceive(String configName, Session mySession, Message msg, int timeout)	throws Exception
    {
    	String qSendQName = ResSystem.getConfig().getProperty(configName, "qSendQName", DEFAULT_QUEUE_NAME);
    	String qReceiveQName = ResSystem.getConfig().getProperty(configName, "qReceiveQName", DEFAULT_QUEUE_NAME);
    	return this.sendReceive(configName, mySession, msg,  timeout, qSendQName, qReceiveQName);
    }

  	/**
  	 * The caller owns the session here too. This overload neither releases nor closes it.
  	 */
  	public byte[]  sendReceive(String configName, Session mySession, Message msg,  int timeout, String qSendQName, String qReceiveQName)	throws Exception
    {
	    	byte [] returnData = null;

		 	try
		  	{

			  	// Same timeout rule as above: qTimeout seconds times 1000, unless the timeout
			  	// argument is not -1.
			  	long timeoutMillis = Long.parseLong(ResSystem.getConfig().getProperty(configName, "qTimeout", "60"))*1000L;
			  	if (timeout != -1)
			  		timeoutMillis  = timeout * 1000;
			  	returnData = super.sendReceive (configName, msg, mySession, qSendQName, qReceiveQName, timeoutMillis);

		  	}
		  	catch(JMSException ex)
			{
  			String msgTmp = ex.getMessage();
  			String errorCode = "MQCONN09";
  			if (msgTmp != null && msgTmp.equalsIgnoreCase("Timeout getting response")) {
  				errorCode = "MQCONN10";
  			}
  		    logMsg("E", errorCode, "Failure occurred on send/receive of message for: " + configName, ex);
        throw(ex);
			}
		  	catch(Exception ex)
			{
  			String msgTmp = ex.getMessage();
  			String errorCode = "MQCONN09";
  			if (msgTmp != null && msgTmp.equalsIgnoreCase("Timeout getting response")) {
  				errorCode = "MQCONN10";
  			}
  		    logMsg("E", errorCode, "Failure occurred on send/receive of message for: " + configName, ex);
        throw(ex);
			}

		 	return(returnData);

    }


	/**
	 * Shutdown Context and QueueConnection Pools and associated
	 * QueueSession objects.
	 * 
	**/
	public static synchronized void shutdown()
	{
			// Both shutdown and clear synchronize on the class, so they cannot overlap each other
			// or getInstance.
			logMsg("I", "MQCONN01", "shutting down Session, Context and Connection pools.", null);

		 	// clear sessions, contexts and connections
		 	shutdownPools();
	}



	public static synchronized void clear()
	{
		logMsg("I", "MQCONN01", "clearing Session, Context and Connection pools.", null);

  	// clear sessions, contexts and connections
  	clearPools();
	}


}
