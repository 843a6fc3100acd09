/*
 * Shared JMS plumbing for subclasses: it opens queue connections to either an ActiveMQ broker or
 * an IBM MQ queue manager, as chosen by each configuration section's qMgrType, and creates
 * sessions, producers and consumers on them. Connections come from getConnection or connect,
 * sessions from getSession or openSession, and send and sendReceive work on a session the caller
 * passes in. Reuse is delegated to QueueConnectionPool, SessionPool, MessageProducerPool and
 * ReceiverPool, which connect sets up when pooling is enabled, and shutdownPools and clearPools
 * tear them down. Request/reply waits either on a MessageFuture held in ExpiringCache under the
 * correlation ID or on a selector-based consumer.
 */
package com.zalroren.esb.mq.base;

import com.ibm.mq.jms.MQDestination;
import com.ibm.mq.jms.MQQueueConnectionFactory;
import com.ibm.mq.jms.services.ConfigEnvironment;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.base.util.TraceLog;
import com.zalroren.esb.base.ListenerProcessor;
import org.apache.activemq.ActiveMQConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

public class BaseMQ
{
  /**
   * qMgrType value, compared case-insensitively, that selects the ActiveMQ broker path; it is also
   * the default when a section sets no qMgrType, so only a different explicit value leads to IBM
   * MQ.
   */
  public static final String RES_MQ = "RES MQ";
  /**
   * Section whose settings govern the connection made in getSession and the type and pooling
   * checks in sendReceive; send also falls back to it.
   */
  public static final String SOA_CLIENT_SECTION = "SoaMqClient";
  public static final String DEFAULT_QUEUE_NAME = "SYSTEM.DEFAULT.LOCAL.QUEUE";
  /**
   * Number of hex characters kept from newCorrelationId for request correlation IDs in
   * sendReceive.
   */
  public static final int CORREL_ID_LENGTH = 24;

  private TraceLog traceLog = null;
  /**
   * Read once when the class loads; empty when the property is absent.
   */
  protected static String businessEntityName = ResSystem.getConfig().getProperty("Business Domain", "BusinessEntityName", "");
  /**
   * Per-instance counter that separates correlation IDs generated within the same millisecond; it
   * is only changed inside the synchronized nextCounterHex.
   */
  private long correlCounter;
  // connections opened by getSession for one session each when connection pooling is off
  private static Hashtable sessionConnections = new Hashtable(10);

  /**
   * The text from readMessageText is encoded with the JVM default charset, so non-ASCII content
   * depends on that setting.
   */
  protected byte[] messageToBytes(Message msg) throws Exception
  {
    return readMessageText(msg).getBytes();
  }

  /**
   * Text messages return their text directly; bytes messages are drained and decoded with the
   * default charset; any other JMS message type raises an exception.
   */
  protected String readMessageText(Message msg) throws Exception
  {
    if (msg instanceof TextMessage)
    {
      if (DebuggingLog.willPrintDetailedInfo())
      {
        DebuggingLog.printDetailedInfo("Text message： " + ((TextMessage)msg).getText());
      }
      return ((TextMessage)msg).getText();
    }
    else if (msg instanceof BytesMessage)
    {
      // The body is read in 1000-byte chunks until a chunk comes back short. For example, a
      // 2500-byte body reads 1000, 1000 and 500, while a 2000-byte body reads 1000, 1000 and then
      // -1, which the bytesRead > 0 test skips. The reset afterwards rewinds the body so a later
      // read sees it whole again.
      byte[] byteData = new byte[1000];
      int bytesRead = 0;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      do
      {
        bytesRead = ((BytesMessage)msg).readBytes(byteData, 1000);
        if (bytesRead > 0)
        {
          baos.write(byteData, 0, bytesRead);
        }
      } while (bytesRead == 1000);
      ((BytesMessage)msg).reset();
      if (DebuggingLog.willPrintDetailedInfo())
      {
        DebuggingLog.printDetailedInfo("Bytes message： " + new String(baos.toByteArray()));
      }
      return new String(baos.toByteArray());
    }
    else
    {
      throw new Exception("Unsupported MQ Message type");
    }
  }

  /**
   * The listener is registered before it starts so that ListenerRegistry.shutdownListeners can
   * reach it. Failures surface as exceptions, so true is the only value returned.
   */
  protected boolean createListener(String keyName, ListenerProcessor processor, String listenerName) throws Exception
  {
    RequestListener listener = new RequestListener();
    ListenerRegistry.addListener(keyName, listener);
    listener.start(keyName, processor, listenerName);
    return true;
  }

  /**
   * Concatenates the current time in hex, the next counter value in hex and the hex bit pattern of
   * a random double, then keeps the first len characters. substring requires the combined string
   * to be at least len long; the random part alone contributes 16 hex digits for any value in
   * [0,1) other than zero.
   */
  private String newCorrelationId(int len)
  {
    StringBuilder sb = new StringBuilder();

    sb.append(Long.toHexString(System.currentTimeMillis()));
    sb.append(nextCounterHex());
    sb.append(Long.toHexString(Double.doubleToLongBits(Math.random())));

    return sb.toString().substring(0, len);
  }

  /**
   * Synchronized on the instance, so two threads sharing one BaseMQ never get the same counter
   * value.
   */
  private synchronized String nextCounterHex()
  {
    ++correlCounter;
    return Long.toHexString(correlCounter);
  }

  /**
   * Builds a trace entry from the label, the header part of the message's toString up to the line
   * after "Integer encoding:", and a body chosen by the TraceData setting: NONE adds nothing, JMS
   * adds the rest of toString, ASCII adds the text, and HEX adds its bytes in hex. Any exception
   * is swallowed, so tracing cannot fail a send or receive.
   */
  protected void traceMessage(String label, Message msg, String data)
  {
    try
    {
      StringBuffer logData = new StringBuffer(label + "\n");

      String mqTrace = msg.toString();
      int pos = mqTrace.indexOf("Integer encoding:");

      // When the marker or the following newline is missing, pos ends at -1 and no header is
      // appended; in JMS mode substring(pos + 1) then yields the whole toString.
      if (pos > 0)
      {
        pos = mqTrace.indexOf("\n", pos + 1);
        if (pos > 0)
        {
          logData.append(mqTrace.substring(0, pos - 1) + "\n");
        }
      }

      String traceType = ResSystem.getConfig().getProperty("Server Port Trace Log", "TraceData", "NONE");

      if (!traceType.equalsIgnoreCase("NONE"))
      {
        logData.append("\nJMS Data:\n");
        if (traceType.equalsIgnoreCase("JMS"))
        {
          logData.append(mqTrace.substring(pos + 1));
        }
        else
        {
          // send passes null, so the message itself is read; sendReceive passes the response text
          // instead.
          if (data == null)
          {
            data = readMessageText(msg);
          }
          if (traceType.equalsIgnoreCase("ASCII"))
          {
            logData.append(data);
          }
          else if (traceType.equalsIgnoreCase("HEX"))
          {
            logData.append(StringFunctions.toHexadecimalString(data.getBytes(), 0, data.length()));
          }
          logData.append("\n");
        }
      }

      // The log file gets CRLF line endings, while the console echo keeps the original newlines.
      getTraceLog().bulkNote(StringFunctions.replaceAll(logData.toString(), "\n", "\r\n"));

      if (getTraceLog().echoToSystem())
      {
        System.out.println(logData.toString());
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Pooled connections are reused; otherwise connect is called, and it re-checks the pool under
   * its lock.
   */
  protected static QueueConnection getConnection (String keyName) throws Exception
  {
    if (!QueueConnectionPool.hasConnection(keyName))
    {
      return connect(keyName);
    }
    else
    {
      return QueueConnectionPool.getConnection(keyName);
    }
  }

  /**
   * Created lazily once per instance, but the heading prefix (100 '=' characters, CRLF and
   * "MQSeries Trace") is set again on every call.
   */
  private TraceLog getTraceLog ()
  {
    if (traceLog == null)
    {
      traceLog = new TraceLog(ResSystem.getConfig(), "Server Port Trace Log");
    }
    traceLog.setStandardHeadingPrefix(StringFunctions.replicate('=', 100) + "\r\nMQSeries Trace");
    return traceLog;
  }

  /**
   * With JNDI enabled for the key, the queue is looked up by name there; otherwise the session
   * creates it. Any failure becomes a JMSException that carries only the original message plus the
   * queue name.
   */
  protected Queue getQueue (Session session, String keyName, String queueName) throws Exception
  {
    Queue queue = null;

    try
    {
      if (JndiContextPool.isJndiEnabled(keyName))
      {
        queue = JndiContextPool.getQueue(keyName, queueName);
      }
      else
      {
        queue = session.createQueue(queueName);
      }
    }
    catch (Exception ex)
    {
      throw new JMSException(ex.getMessage() + " (Queue=" + queueName + ")");
    }

    return queue;
  }

  /**
   * Topics always come from the session; no JNDI lookup is made here.
   */
  protected Topic getTopic(Session session, String keyName, String queueName) throws Exception
  {
    Topic topic = null;

    try
    {
      topic = session.createTopic(queueName);
    }
    catch (Exception ex)
    {
      throw new JMSException(ex.getMessage() + " (Queue=" + queueName + ")");
    }

    return topic;
  }

  /**
   * qUseCorrelID takes precedence: the selector matches replies whose JMSCorrelationID equals the
   * request's correlation ID. With qUseMessageID it matches the request's JMSMessageID instead;
   * otherwise any message on the queue is accepted.
   */
  private MessageConsumer createConsumer(String keyName, Message msg, Queue queue, Session session) throws Exception
  {
    MessageConsumer mc = null;

    try
    {
      if (useCorrelationId(keyName))
      {
        mc = session.createConsumer(queue, "JMSCorrelationID='" + msg.getJMSCorrelationID() + "'");
      }
      else if (useMessageId(keyName))
      {
        // The message ID exists only after the request has been sent, which is why sendReceive
        // creates the consumer after sending.
        mc = session.createConsumer(queue, "JMSCorrelationID='" + msg.getJMSMessageID() + "'");
      }
      else
      {
       //create a consumer for the specified destination.
       mc = session.createConsumer(queue);
      }
    }
    catch (JMSException ex)
    {
      throw new JMSException(ex.getMessage() + " (Receive Queue=" + queue.getQueueName() + ")");
    }

    return mc;
  }

  /**
   * Creates a producer with no fixed destination, so one producer can send to whatever destination
   * is passed to send. An existing producer for the session is reused, and a new one is stored
   * only when producer pooling is enabled for keyName; callers close it only when pooling is off.
   */
  private MessageProducer createProducer(String keyName, Session session) throws Exception
  {
    MessageProducer mp = null;

    try
    {
      DebuggingLog.printDetailedInfo("BaseMQ::getQueueSender(..) - session.createSender(session)");

      if (MessageProducerPool.hasProducer(session))
      {
        mp = MessageProducerPool.getProducer(session);
      }
      else
      {
        mp = session.createProducer(null);
        if (MessageProducerPool.isPoolingEnabled(keyName))
        {
          MessageProducerPool.putProducer(session, mp);
        }
      }
    }
    catch (JMSException ex)
    {
      throw new JMSException(ex.getMessage() );
    }
    return mp;
  }

  protected Session createSession(String keyName, QueueConnection connection) throws Exception
  {
    Session session;
    // With qTransact true, JMS ignores the acknowledge mode and the session's work takes effect
    // only when the session commits.
    boolean transacted = ResSystem.getConfig().getBooleanProperty(keyName, "qTransact", false);

    session = connection.createSession(transacted, Session.AUTO_ACKNOWLEDGE);
    return session;
  }

  /**
   * Get a session
   */
  protected Session getSession(String keyName) throws Exception
  {
    // keyName only selects a session pool. Without one, the connection and session always use
    // SOA_CLIENT_SECTION settings.
    Session session = null;
    QueueConnection connection = null;

    if (SessionPool.hasSessionPool(keyName))
    {
      session = SessionPool.getSession(keyName);
    }
    else
    {
      connection = getConnection(SOA_CLIENT_SECTION);
      session = createSession(SOA_CLIENT_SECTION, connection);
      // Checked after getConnection: if connect pooled the connection, the pool owns it; otherwise
      // it belongs to this session alone and is recorded so releaseSession closes it too.
      if (!QueueConnectionPool.hasConnection(SOA_CLIENT_SECTION))
      {
        sessionConnections.put(session, connection);
      }
    }

    return session;
  }

  /**
   * Unlike getSession, this uses keyName's own settings and does not record the connection in
   * sessionConnections, so releaseSession closes only the session.
   */
  protected Session openSession(String keyName) throws Exception
  {
    Session session = null;
    QueueConnection connection = null;

    connection = getConnection(keyName);
    session = createSession(keyName, connection);

    return session;
  }

  /**
   * Configures an IBM MQ factory from the section, with defaults of port 1414, transport type 1
   * and CCSID 1386; an empty host is passed as null. The casts require the factory to be an
   * MQQueueConnectionFactory, including one obtained through JNDI.
   */
  private static QueueConnection createMqConnection(String keyName) throws Exception
  {
    QueueConnection connection  = null;
    QueueConnectionFactory connFactory = createConnectionFactory(keyName);

    String queueManager  = ResSystem.getConfig().getProperty(keyName, "qMgr", "");
    String hostName      = ResSystem.getConfig().getProperty(keyName, "qMgrHost", "");
    int portNumber       = Integer.parseInt(ResSystem.getConfig().getProperty(keyName, "qMgrPort", "1414"));
    int transportType    = Integer.parseInt(ResSystem.getConfig().getProperty(keyName, "qMgrTransportType", "1"));
    String channelName   = ResSystem.getConfig().getProperty(keyName, "qMgrChannelName","");
    int ccsid            = Integer.parseInt(ResSystem.getConfig().getProperty(keyName, "qCCSID", "1386"));

    //set the connection factory properties
    ((MQQueueConnectionFactory)connFactory).setQueueManager(queueManager);
    ((MQQueueConnectionFactory)connFactory).setHostName(hostName.length() == 0 ? null : hostName);
    ((MQQueueConnectionFactory)connFactory).setPort(portNumber);
    ((MQQueueConnectionFactory)connFactory).setTransportType(transportType);
    ((MQQueueConnectionFactory)connFactory).setChannel(channelName);
    ((MQQueueConnectionFactory)connFactory).setCCSID(ccsid);

    //create a connection from the connection factory
    connection = connFactory.createQueueConnection();

    return connection;
  }

  private static QueueConnection createBrokerConnection(String keyName) throws Exception
  {
    ActiveMQConnectionFactory connFactory = (ActiveMQConnectionFactory)createConnectionFactory(keyName);

    String protocal = ResSystem.getConfig().getProperty(keyName, "qProtocol", "tcp");
    String hostName = ResSystem.getConfig().getProperty(keyName, "qMgrHost", "");
    int portNumber  = Integer.parseInt(ResSystem.getConfig().getProperty(keyName, "qMgrPort", "1414"));
    String connProperties = ResSystem.getConfig().getProperty(keyName, "qConnectionProperties", "");

    // qConnectionProperties is a whitespace-separated list of name/value pairs, so "trace true
    // keepAlive true" becomes "?trace=true&keepAlive=true". An odd token count makes the second
    // nextElement throw.
    if (!StringFunctions.isNullOrEmpty(connProperties))
    {
      String keyVal = "?";
      StringTokenizer st = new StringTokenizer(connProperties);
      while(st.hasMoreElements())
      {
        // Only the first pair follows "?" directly; each later pair is preceded by "&".
        if (! "?".equalsIgnoreCase(keyVal))
        {
          keyVal += "&";
        }
        String key = (String)st.nextElement();
        String val = (String)st.nextElement();

        keyVal += key+"="+val;
      }
      // tcp://localhost:61616?trace=true&jms.sendAcksAsync=false&keepAlive=true"
      connFactory.setBrokerURL(protocal+"://"+hostName+":"+portNumber+keyVal);
    }
    else
    {
      //create the connection string
      connFactory.setBrokerURL(protocal+"://"+hostName+":"+portNumber);
    }

    //create a connection from the connection factory
    QueueConnection connection = connFactory.createQueueConnection();

    return connection;
  }

  private static QueueConnection createConnectionByType(String keyName) throws Exception
  {
    QueueConnection connection = null;

    // A missing qMgrType defaults to the broker path; any value other than "RES MQ", in any case,
    // leads to IBM MQ.
    String qMgrType = ResSystem.getConfig().getProperty(keyName, "qMgrType", RES_MQ);

    if (RES_MQ.equalsIgnoreCase(qMgrType))
    {
      connection = createBrokerConnection(keyName);
    }
    else
    {
      connection = createMqConnection(keyName);
    }
    return connection;
  }

  /**
   * Static and synchronized so concurrent callers cannot create two pooled connections for the
   * same key; the pool is checked again here because another caller may have added one since
   * getConnection looked.
   */
  protected synchronized static QueueConnection connect(String keyName) throws Exception
  {
    QueueConnection connection = null;

    // qEnableTracing turns on IBM MQ client tracing before the connection is created.
    if (ResSystem.getConfig().getBooleanProperty(keyName, "qEnableTracing", false))
    {
      ConfigEnvironment.start();
    }

    if (!QueueConnectionPool.hasConnection(keyName))
    {
      connection = createConnectionByType(keyName);

      String clientID = ResSystem.getConfig().getProperty(keyName, "qClientID", "");
      // The client ID is set before start, because JMS only allows it before the connection is
      // otherwise used.
      if (!StringFunctions.isNullOrEmpty(clientID))
      {
        connection.setClientID(clientID);
      }

      // Consumers on this connection receive nothing until it is started.
      connection.start();

      // The reconnector is given the section name so it can tell which connection raised the
      // exception.
      ExceptionReconnector r = new ExceptionReconnector();
      r.setConnectionName(keyName);
      connection.setExceptionListener(r);

      // The session and receiver pools are initialized only after the connection is in the
      // connection pool, and only when connection pooling is on.
      if (QueueConnectionPool.isPoolingEnabled(keyName))
      {
        QueueConnectionPool.addConnection(keyName, connection);
        if (SessionPool.isSessionPoolingEnabled(keyName))
        {
          SessionPool.initSessionPools(keyName);
        }
        if (ReceiverPool.isReceiverPoolingEnabled(keyName))
        {
          ReceiverPool.initReceiverPools(keyName);
        }
      }

      // The log entry includes the whole configuration section for the key.
      logMsg("I", "MQBASE01", "Connection properties for: " + keyName + " " + ResSystem.getConfig().getSection(keyName).toString(), null);
    }
    else
    {
      // pooled meanwhile by another caller
      connection = QueueConnectionPool.getConnection(keyName);
    }

    return connection;
  }

  protected boolean isTraceActive()
  {
    return ResSystem.getConfig().getBooleanProperty("Server Port Trace Log", "TraceActive", false);
  }

  private boolean useCorrelationId(String keyName)
  {
    return ResSystem.getConfig().getBooleanProperty(keyName, "qUseCorrelID", false);
  }

  private boolean useMessageId(String keyName)
  {
    return ResSystem.getConfig().getBooleanProperty(keyName, "qUseMessageID", false);
  }

  private boolean useDistinctProperties(String keyName)
  {
    return ResSystem.getConfig().getBooleanProperty(keyName, "qUseDistinctProperties", false);
  }

  /**
   * Log a message to the event log
   * @param eventType
   * @param msgId
   * @param text
   * @param ex
   */
  public static void logMsg(String eventType, String msgId, String text, Exception ex)
  {
    try
    {
      String entry = text;

      // Exception details are appended and reported only for "E" and "W" events; for other types
      // ex is ignored. A JMS linked exception is reported on its own, and any failure while
      // logging is swallowed.
      if ((eventType.equals("E") || eventType.equals("W")) && ex != null)
      {
        entry += " [" + ex.getMessage() + "].";
        ResSystem.getLog().reportException(ex, text);
        if (ex instanceof JMSException)
        {
          Exception exLinked = ((JMSException)ex).getLinkedException();
          if (exLinked != null)
          {
            ResSystem.getLog().reportException(exLinked, text + " JMS linked exception:");
          }
        }
      }
      ResSystem.getLog().note(eventType, msgId, entry);
    }
    catch (Exception e)
    {
    }
  }

  protected void closeConnection (QueueConnection queueConnection) throws Exception
  {
    queueConnection.close();
    queueConnection = null;
  }

  /**
   * Pooled sessions go back to their pool. Others are closed, along with the connection getSession
   * opened for them alone.
   */
  protected void releaseSession (String keyName, Session session) throws Exception
  {
    if (SessionPool.hasSessionPool(keyName))
    {
      SessionPool.releaseSession(keyName, session);
    }
    else
    {
      session.close();
      // a connection opened for this session alone is closed with it
      QueueConnection connection = (QueueConnection)sessionConnections.remove(session);
      if (connection != null)
      {
        connection.close();
      }
    }
  }

  /**
   * One-way send to a queue, or to a topic when qUseTopic is set, using the caller's session.
   * Failures are logged as warnings and rethrown, and the producer is closed afterwards unless
   * producer pooling is enabled.
   */
  protected void send( String keyName, Message msg, Session session, String queueName) throws Exception
  {
    Destination dest = null;

    MessageProducer mp = null;
    boolean connPooled = false;
    boolean useTopic = ResSystem.getConfig().getBooleanProperty(keyName, "qUseTopic", false);

    try
    {
      // fall back to the client section when the key has no queue manager type of its own
      String sectionName = keyName;
      // When the key has no qMgrType, the type and the producer pooling decision both come from
      // SOA_CLIENT_SECTION.
      String qMgrType = ResSystem.getConfig().getProperty(keyName, "qMgrType");
      if (StringFunctions.isNullOrEmpty(qMgrType))
      {
        qMgrType = ResSystem.getConfig().getProperty(SOA_CLIENT_SECTION, "qMgrType", RES_MQ);
        sectionName = SOA_CLIENT_SECTION;
      }

      connPooled = MessageProducerPool.isPoolingEnabled(sectionName);

      DebuggingLog.printDetailedInfo("BaseMQ::send(..) - getQueue(session, keyName, qName)");

      if (useTopic)
      {
        dest = getTopic(session, keyName, queueName);
      }
      else
      {
        dest = getQueue(session, keyName, queueName);
      }

      // qProperties go to the destination for IBM MQ, since applyDestinationProperties casts it to
      // MQDestination, and to the producer for the broker.
      if (!RES_MQ.equalsIgnoreCase(qMgrType))
      {
        applyDestinationProperties(keyName, dest);
      }

      DebuggingLog.printDetailedInfo("BaseMQ::send(..) - getQueueSender(sendQueue, session)");
      mp = createProducer(sectionName, session);
      if (RES_MQ.equalsIgnoreCase(qMgrType))
      {
        applyProducerProperties(keyName, mp);
      }

      if (ResSystem.isDevelopment())
      {
        DebuggingLog.printError("BaseMQ - start to send a message to MQ.");
      }
      DebuggingLog.printDetailedInfo("BaseMQ::send(..) - qs.send(msg)");
      mp.send(dest, msg);
      if (ResSystem.isDevelopment())
      {
        DebuggingLog.printError("BaseMQ - end of sending a message to MQ.");
      }

      if (isTraceActive())
      {
        traceMessage("BaseMQ:send()", msg, null);
      }

    }
    catch (Exception ex)
    {
      logMsg("W", "MQBASE02", "QueueSender  failure in send", ex);
      throw ex;
    }
    finally
    {
      try
      {
        // Pooled producers stay open so later sends on the same session can reuse them.
        if (mp!=null && !connPooled)
        {
          mp.close();
        }
      }
      catch (JMSException ex)
      {
        logMsg("W", "MQBASE02", "QueueSender close failure in send", ex);
      }
    }
  }

  /**
   * Sends a request with JMSReplyTo set to the receive queue and waits up to timeout milliseconds
   * for the reply, returning its body as bytes. The queue manager type and both pooling flags come
   * from SOA_CLIENT_SECTION whatever keyName is; keyName drives the queue lookup, properties and
   * correlation mode. A missing reply raises "Timeout getting response".
   */
  protected byte[] sendReceive(String keyName, Message msg, Session session, String sendQueueName, String receiveQueueName, long timeout) throws Exception
  {
    Queue sendQueue = null;
    Queue receiveQueue = null;

    byte[] responseData = null;

    MessageProducer mp = null;
    MessageConsumer mc = null;

    String qMgrType = ResSystem.getConfig().getProperty(SOA_CLIENT_SECTION, "qMgrType", RES_MQ);
    boolean connPooled = ReceiverPool.isReceiverPoolingEnabled(SOA_CLIENT_SECTION);
    boolean connProducerPooled = MessageProducerPool.isPoolingEnabled(SOA_CLIENT_SECTION);

    try
    {
      sendQueue = getQueue(session, keyName, sendQueueName);
      receiveQueue = getQueue(session, keyName, receiveQueueName);

      if (!RES_MQ.equalsIgnoreCase(qMgrType))
      {
        applyDestinationProperties(keyName, sendQueue);
      }

      mp = createProducer(SOA_CLIENT_SECTION, session);
      if (RES_MQ.equalsIgnoreCase(qMgrType))
      {
        applyProducerProperties(keyName, mp);
      }

      msg.setJMSReplyTo(receiveQueue);
      if (useCorrelationId(keyName))
      {
        // With qUseCorrelID, a 24-character generated ID is set as the correlation ID, and the
        // report flag goes under the property name for the provider in use.
        msg.setJMSCorrelationIDAsBytes(newCorrelationId(CORREL_ID_LENGTH).getBytes());
        if (RES_MQ.equalsIgnoreCase(qMgrType))
        {
          msg.setIntProperty("JMS_Report_Pass_Correl_ID", 64);
        }
        else
        {
          msg.setIntProperty("JMS_IBM_Report_Pass_Correl_ID", 64);
        }
      }
      else if (useMessageId(keyName))
      {
        if (RES_MQ.equalsIgnoreCase(qMgrType))
        {
          msg.setIntProperty("JMS_Report_Pass_Msg_ID", 128);
        }
        else
        {
          msg.setIntProperty("JMS_IBM_Report_Pass_Msg_ID", 128);
        }
      }

      MessageFuture future = null;

      // The future is cached under the correlation ID before sending, so it is already present
      // when a reply can arrive; the cache entry expires after timeout.
      if (connPooled)
      {
        String cid = msg.getJMSCorrelationID();
        future = new MessageFuture();
        ExpiringCache.getInstance().putWithTimeout(cid, future, timeout);
      }

      if (ResSystem.isDevelopment())
      {
        DebuggingLog.printError("BaseMQ - start to send a message to MQ.");
      }
      mp.send(sendQueue, msg);
      if (ResSystem.isDevelopment())
      {
        DebuggingLog.printError("BaseMQ - end of sending a message to MQ.");
      }

      if (isTraceActive())
      {
        traceMessage("BaseMQ::sendReceive(send)", msg, null);
      }

      Message respMsg = null;

      if (connPooled)
      {
        try
        {
          // A timeout, interruption or any other failure while waiting becomes the same timeout
          // JMSException.
          respMsg = (Message)future.get(timeout, TimeUnit.MILLISECONDS);
        }
        catch (Exception e)
        {
          throw new JMSException("Timeout getting response");
        }
      }
      else
      {
        //Creating the consumer
        mc = createConsumer(keyName, msg, receiveQueue, session);
        //Getting the consumed message
        respMsg = mc.receive(timeout);
      }

      if (respMsg != null)
      {
        //Converts the consumed message to a byte array
        responseData = messageToBytes(respMsg);
        if (ResSystem.isDevelopment())
        {
          DebuggingLog.printError("BaseMQ - received a message from MQ.");
        }
        if (isTraceActive())
        {
          // The request message supplies the trace header, while the response text supplies the
          // data.
          traceMessage("BaseMQ::sendReceive(receive)", msg, new String(responseData));
        }
      }
      else
      {
        throw new JMSException("Timeout getting response");
      }
    }
    finally
    {
      try
      {
        if (mp != null && !connProducerPooled)
        {
          mp.close();
        }
      }
      catch (JMSException ex)
      {
        logMsg("W", "MQBASE03", "QueueSender close failure in sendReceive", ex);
      }

      try
      {
        // mc is only created when receiver pooling is off, so the pooling check only matters for
        // the null case.
        if (mc != null && !connPooled)
        {
          mc.close();
        }
      }
      catch (JMSException ex)
      {
        logMsg("W", "MQBASE04", "QueueReceiver close failure in sendReceive", ex);
      }
    }

    return responseData;
  }

  /**
   * A JNDI factory takes precedence; otherwise the ActiveMQ or IBM MQ factory is created according
   * to qMgrType.
   */
  private static QueueConnectionFactory createConnectionFactory(String keyName) throws Exception
  {
    QueueConnectionFactory connFactory = null;

    String qMgrType = ResSystem.getConfig().getProperty(keyName, "qMgrType", RES_MQ);

    if (JndiContextPool.isJndiEnabled(keyName))
    {
      connFactory = JndiContextPool.getQueueConnectionFactory(keyName);
    }
    else if (RES_MQ.equalsIgnoreCase(qMgrType))
    {
      connFactory = new ActiveMQConnectionFactory();
    }
    else
    {
      connFactory = new MQQueueConnectionFactory();
    }

    return connFactory;
  }

  /**
   * qProperties holds whitespace-separated name/value pairs with case-insensitive names.
   * Unrecognized tokens are skipped one at a time, so "Foo 5 Priority 1" still sets priority 1.
   * Non-numeric values throw NumberFormatException, and a name with no value throws when its value
   * is read.
   */
  private void applyDestinationProperties(String keyName, Destination dest) throws Exception
  {
    String qProperty = ResSystem.getConfig().getProperty(keyName, "qProperties", "");

    /*
     * Section: [SearchMq]
     * 	qProperties	= CCSID 1386 Encoding 546 Expiry 14400000 Persistence 0 Priority 1 TargetClient 1
     */
    MQDestination mqDest = ((MQDestination)dest);

    StringTokenizer st = new StringTokenizer(qProperty);
    while(st.hasMoreElements())
    {
      String key = (String)st.nextElement();
      if (key.equalsIgnoreCase("CCSID"))
      {
        mqDest.setCCSID(Integer.parseInt((String)st.nextElement()));
      }
      else if (key.equalsIgnoreCase("Encoding"))
      {
        mqDest.setEncoding(Integer.parseInt((String)st.nextElement()));
      }
      else if (key.equalsIgnoreCase("Expiry"))
      {
        mqDest.setExpiry(Integer.parseInt((String)st.nextElement()));
      }
      else if (key.equalsIgnoreCase("Persistence"))
      {
        mqDest.setPersistence(Integer.parseInt((String)st.nextElement()));
      }
      else if (key.equalsIgnoreCase("Priority"))
      {
        mqDest.setPriority(Integer.parseInt((String)st.nextElement()));
      }
      else if (key.equalsIgnoreCase("TargetClient"))
      {
        mqDest.setTargetClient(Integer.parseInt((String)st.nextElement()));
      }
    }
  }

  /**
   * Only Expiry (time to live in milliseconds), Persistence (delivery mode) and Priority apply to
   * a producer. Other names in the shared qProperties string, and their values, are skipped as
   * unrecognized tokens.
   */
  private void applyProducerProperties(String keyName, MessageProducer mp) throws Exception
  {
    String qProperty = ResSystem.getConfig().getProperty(keyName, "qProperties", "");

    /*
     * Section: [SearchMq]
     * 	qProperties	= CCSID 1386 Encoding 546 Expiry 14400000 Persistence 0 Priority 1 TargetClient 1
     */

    StringTokenizer st = new StringTokenizer(qProperty);
    while(st.hasMoreElements())
    {
      String key = (String)st.nextElement();
      if (key.equalsIgnoreCase("Expiry"))
      {
        mp.setTimeToLive(Integer.parseInt((String)st.nextElement()));
      }
      else if (key.equalsIgnoreCase("Persistence"))
      {
        mp.setDeliveryMode(Integer.parseInt((String)st.nextElement()));
      }
      else if (key.equalsIgnoreCase("Priority"))
      {
        mp.setPriority(Integer.parseInt((String)st.nextElement()));
      }
    }
  }

  /**
   * Closes each pool in turn: sessions, JNDI contexts, connections, listeners, producers,
   * receivers and finally the expiring reply cache.
   */
  protected static void shutdownPools()
  {
    SessionPool.closeAllSessions();
    JndiContextPool.closeAll();
    QueueConnectionPool.closeAll();
    ListenerRegistry.shutdownListeners();
    MessageProducerPool.closeAll();
    ReceiverPool.shutdownReceivers();
    ExpiringCache.getInstance().shutdown();
  }
  /**
   * Resets only the session, JNDI and connection pools; listeners, producers, receivers and the
   * reply cache are left as they are.
   */
  protected static void clearPools()
  {
    SessionPool.clearAllSessions();
    JndiContextPool.clear();
    QueueConnectionPool.clear();
  }
}
