package com.zalroren.esb.mq.base;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.esb.base.AccessProfile;
import com.zalroren.esb.base.ListenerProcessor;

import java.net.InetAddress;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * <p>
 * Asynchronous listener on a queue (or topic). Each message received is
 * handed to a <code>ListenerProcessor</code>; for synchronous requests the
 * processor's reply is sent back to the reply queue. Failed messages are
 * rolled back, or moved to the error queue when one is configured.
 * </p>
 * <p>
 * The following fields of the config block are used:
 * <ul>
 *   <li>qErrorQName - the queue failed messages are sent to.</li>
 *   <li>qListenerMaxRetries - how many times a message is retried.</li>
 *   <li>qReceiveQName - the queue (or topic) messages are received from.</li>
 *   <li>qSendQName - the default queue replies are sent to.</li>
 *   <li>qListenerUseDefaultSndQueue - "NO" to reply to the reply-to queue of the request.</li>
 *   <li>qClientExpiry - age in minutes after which a request is treated as expired.</li>
 *   <li>qUseTopic, qDurableSubscriber, qClientID - topic subscription settings.</li>
 * </ul>  
 * </p> 
 */
public class RequestListener extends BaseMQ implements MessageListener {

    /**
     * The processor responsible for interpreting the messages received.
     */
    private ListenerProcessor processor = null;

    /**
     * The session on which to consume incoming messages.
     */
    private Session session = null;
    
    /**
     * The name of the configuration block for this instance.
     */
   private String configName = null;

    /**
     * The correlation identifier of the message received.
     */
    private String correlationId = null;

    /**
     * The consumer of the request queue.
     */
    private MessageConsumer consumer = null;

    /**
     * The identifier of the message received.
     */
    private String messageId = null;

    /**
     * The priority of the current message.
     */
    private int priority = 0;

    /**
     * The Address to which replies should be sent.
     */
    private Destination replyTo = null;

    /**
     * The body of the most recent message received. The format of this message
     * is not specified by the JMS specification but is assumed by convention to
     * be XML.
     */
    private String body = null;

    /**
     * The URI specified in the &lt;URI&gt; element of the new JMS message
     * received.
     */
    private String requestUri = "unknown";
    
    /**
     * The start URI tag in a message.
     */
    private static final String URI_START_TAG = "<URI>";

    /**
     * The end URI tag in a message.
     */
    private static final String URI_END_TAG = "</URI>";

    /**
     * Report option instructing to copy correlation identifier from the MessageId. 
     */
    private int reportPassMsgId = -1;

    /**
     * Report option instructing to copy Message identifier from the CorrelId.
     */
    private int reportPassCorrelId = -1;

    /**
     * The statistics name, also used in log messages.
     */
    private String statsName = null;

    /**
     * Where the listener should send messages when processing has failed.
     */
    private String errorQueueName = null;

    /**
     * Retry counts of failed messages, keyed by message id.
     */
    private static Hashtable retryCounts = new Hashtable(10);

    /**
     * The maximum number of retries we have set up.
     */
    private static int maxRetries = 0;
    
    /**
     * Age in minutes after which a request is treated as expired; 0 disables
     * the check.
     */
    private static int clientExpiryMinutes = 0; 

    /**
     * A constant label for the error queue.
     */
    private static final String ERROR_QUEUE_LABEL = "MQ ErrorQueue";

    /**
     * Timings of the processing phases of the current message, passed to the
     * processor's endTiming().
     * <ul>
     * <li>[0] = before the message is handed to the processor.</li>
     * <li>[1] = processing by the processor.</li>
     * <li>[2] = post-processing: reply and commit.</li>
     * </ul>
     */
    private long[] timings = new long[6];

    /**
     * Build the reply message carrying the given body. Its correlation
     * identifier is chosen by the report options of the request, its priority
     * is that of the request.
     */
    private Message createReply(String theBody) throws Exception {

        // The reply is always a bytes message. Passing the correlation ID (64) wins over passing
        // the message ID (128). With neither option, the request's message ID is used as well.
        Message reply = session.createBytesMessage();

        // 64 is MQRO_PASS_CORREL_ID, 128 is MQRO_PASS_MSG_ID.
        if (reportPassCorrelId == 64)
            reply.setJMSCorrelationID(this.correlationId);
        else if (reportPassMsgId == 128)
            reply.setJMSCorrelationID(this.messageId);
        else
            // default up this id which we can use in traces.
            reply.setJMSCorrelationID(this.messageId);

        reply.setJMSPriority(this.priority);

        // getLocalHost() can throw. That failure reaches onMessage after isValid is set, so the
        // request is rolled back rather than sent to the error queue. The body is encoded with the
        // platform default charset.
        reply.setStringProperty("IpOfSender", InetAddress.getLocalHost()
                .getHostAddress());

        ((BytesMessage) reply).writeBytes(theBody.getBytes());

        return reply;
    }

    /**
     * Check whether the message may still be processed. If it has reached the
     * maximum number of retries, its retry count is cleared and FALSE is
     * returned.
     */
    private static synchronized boolean isRetryAllowed(String id) {

        // A null id is always allowed. A message is refused once its count reaches maxRetries, so
        // it is processed at most maxRetries times, and once when maxRetries is 0 or 1. For
        // example, with maxRetries 3, the deliveries with no count, count 1 and count 2 are
        // processed, and the one with count 3 is refused.
        boolean retval = true;
        int currentTrip = 0;

        if (id != null)
            if (RequestListener.retryCounts.containsKey(id)) {
                currentTrip = ((Integer) RequestListener.retryCounts.get(id))
                        .intValue();
                if (currentTrip >= RequestListener.maxRetries)
                    retval = false;
            }

        // clear up the hashtable as neccesary.
        if (retval == false)
            RequestListener.retryCounts.remove(id);

        return retval;
    }

    /**
     * Read the headers and body of the message into this instance, preparing
     * for the reply.
     */
    private void readHeaders(Message m) throws Exception {
        correlationId = m.getJMSCorrelationID();
        messageId = m.getJMSMessageID();
        priority = m.getJMSPriority();
        replyTo = m.getJMSReplyTo();

        // The report options are reset for each message. These fields outlive one message, and an
        // option absent from this message must not carry over from the last one.
        reportPassMsgId = -1;
        reportPassCorrelId = -1;

        // The IBM-prefixed property wins when both are present.
        if (m.propertyExists("JMS_IBM_Report_Pass_Msg_ID"))
            reportPassMsgId = m.getIntProperty("JMS_IBM_Report_Pass_Msg_ID");
        else if (m.propertyExists("JMS_Report_Pass_Msg_ID"))
            reportPassMsgId = m.getIntProperty("JMS_Report_Pass_Msg_ID");

        if (m.propertyExists("JMS_IBM_Report_Pass_Correl_ID"))
            reportPassCorrelId = m.getIntProperty("JMS_IBM_Report_Pass_Correl_ID");
        else if (m.propertyExists("JMS_Report_Pass_Correl_ID"))
            reportPassCorrelId = m.getIntProperty("JMS_Report_Pass_Correl_ID");

        body = this.readMessageText(m);
        
        try
        {
        	// When the end tag is missing, or lies before the start tag, substring throws and the
        	// URI becomes businessEntityName/configName. A null body is not caught here.
        	requestUri = body.substring(body.indexOf(URI_START_TAG) + URI_START_TAG.length(), 
        			                    body.indexOf(URI_END_TAG));
        }
        catch(StringIndexOutOfBoundsException e)
        {
            requestUri = businessEntityName + "/" + configName;	
        }
    }

    /**
     * Retrieve the processor instance responsible for processing messages one
     * by one as they arrive.
     */
    public ListenerProcessor getProcessor() {
        return this.processor;
    }

    /**
     * Work out the name of the queue the reply goes to: the reply-to queue of
     * the request when qListenerUseDefaultSndQueue is "NO", else the
     * configured send queue with the service's identifier appended.
     * 
     * @param aServiceId The ID passed from the service for return instructions
     * @throws java.lang.Exception
     *             On failing to read the configuration.
     */
    private String getReplyQueueName(String aServiceId) throws Exception {
        String s = null;

        // replyTo is used only when the request has one and qListenerUseDefaultSndQueue is "NO" in
        // any case. Every other value selects the default send queue.
        if (replyTo == null
                || !ResSystem.getConfig().getProperty(configName,
                        "qListenerUseDefaultSndQueue", "YES").equalsIgnoreCase(
                        "NO")) {
            s = ResSystem.getConfig().getProperty(configName, "qSendQName",
                    DEFAULT_QUEUE_NAME);

            // The service identifier is appended directly, so qSendQName "REPLY." with identifier
            // "SVC1" gives "REPLY.SVC1".
            if (!StringFunctions.isNullOrEmpty(aServiceId))
                s = s + aServiceId;
        } // default send queue
        else {
            String qUrl = replyTo.toString();
            int start = qUrl.indexOf("//");
            int slash = qUrl.indexOf("/", start + 2);

            if (slash == -1)
                slash = start + 1;

            s = qUrl.substring(slash + 1);

            if (s.indexOf('?') != -1)
                s = s.substring(0, s.indexOf('?'));
        }

        return s;
    }

    /**
     * Configure the listener from the given config block, initialise the
     * processor and start consuming messages.
     */
    public void start(String theConfigName, ListenerProcessor proc,
            String theStatsName) throws Exception {
        configName = theConfigName;
        processor = proc;
        statsName = theStatsName;

        // An empty qErrorQName means there is no error queue. The checks elsewhere test its
        // length.
        errorQueueName = ResSystem.getConfig().getProperty(configName,
                "qErrorQName", "");

        // maxRetries and clientExpiryMinutes are static, so each start() sets them for every
        // listener. A non-numeric qListenerMaxRetries throws here, before the processor is
        // initialised.
        maxRetries = Integer.parseInt(ResSystem.getConfig().getProperty(
                configName, "qListenerMaxRetries", "0"));

        clientExpiryMinutes = ResSystem.getConfig().getIntegerProperty(configName, "qClientExpiry", 0);
        
        // The processor is ready before the consumer starts, so no message reaches it
        // uninitialised.
        processor.init(configName);
        processor.setStatsName(statsName);

        this.startConsumer(theConfigName);
    }

    /**
     * Open the session and create the consumer on the receive queue, or on
     * the receive topic when qUseTopic is set, with this instance as its
     * message listener.
     */
    public void startConsumer(String theConfigName) throws Exception {

        boolean useTopic = ResSystem.getConfig().getBooleanProperty(
                theConfigName, "qUseTopic", false);
        boolean useDurableSubscriber = ResSystem.getConfig()
                .getBooleanProperty(theConfigName, "qDurableSubscriber", false);
        String clientID = ResSystem.getConfig().getProperty(theConfigName,
                "qClientID", "");

        // This reads the configName field, which start() sets before calling this method, not
        // theConfigName.
        String rcvQueueName = ResSystem.getConfig().getProperty(configName,
                "qReceiveQName", DEFAULT_QUEUE_NAME);

        session = openSession(theConfigName);

        if (useTopic) {
            // if we're using a Topic instead of a Queue.
            Topic rcvTopic = getTopic(session, theConfigName, rcvQueueName);

            if (useDurableSubscriber) {
                // qClientID is passed as the durable subscription name.
                consumer = session.createDurableSubscriber(rcvTopic, clientID);
            } else {
                consumer = session.createConsumer(rcvTopic);
            }
        } else {
            Queue rcvQueue = getQueue(session, configName, rcvQueueName);

            consumer = session.createConsumer(rcvQueue);
        }

        // The listener is attached last, so deliveries begin only once the session and consumer
        // fields are set.
        consumer.setMessageListener(this);

    }

    /**
     * Check to see whether the message has now expired. This works with the
     * Client's expectations.
     * 
     * @param msg
     *            The message to check.
     * @return TRUE if an expiry is configured and the message is older than it.
     */
    private boolean isExpired(Message msg) {
        boolean retVal = false;

        // must get this value as it could be changed via the admin api.
        clientExpiryMinutes = ResSystem.getConfig().getIntegerProperty(configName, "qClientExpiry", 0);
        
        // see if the message has expired.
        try {
            // Zero or a negative value turns the check off. With 5 minutes, a message stamped more
            // than 300000 ms ago is expired. A JMSTimestamp of 0, which JMS uses when none was
            // set, counts as expired whenever the check is on. Any failure while checking counts
            // as not expired.
            if (clientExpiryMinutes > 0) {
                long now = System.currentTimeMillis();
                long then = msg.getJMSTimestamp();
                if (now - then > clientExpiryMinutes * 60 * 1000) {
                    retVal = true;
                }
            }
        } catch (Exception e) {
            // just ignore
        }

        return retVal;
    }

    /**
     * Check the retry count of the current message when the session is
     * transacted.
     */
    private boolean isTxValid() throws JMSException {

        boolean valid = true;

        if (session.getTransacted()) {
            // Retry counts are checked only on transacted sessions. Otherwise every message is
            // processed.
            valid = RequestListener.isRetryAllowed(this.messageId);
        }

        return valid;
    }

    /**
     * Main inbound method for the listener. Hands each incoming message to
     * the processor and sends back its reply when the request is synchronous.
     * Failures are logged here and never thrown back to the JMS layer.
     */
    public void onMessage(Message m) {
        // set once the processor has handled the message; later failures roll back,
        // as do all failures when there is no error queue.
        boolean isValid = false;
        // The per-message state lives in fields, which relies on JMS delivering the messages of
        // one session one at a time.
        try { 
            if (DebuggingLog.willPrintDetailedInfo())
            	DebuggingLog.printDetailedInfo(
            			"start on receipt of a message.");

            // Timing starts after the headers and body are read, so timings[0] excludes reading
            // them.
            readHeaders(m);
            startTiming(0); // mark start of timing...
      
            // An expired message is never handed to the processor, but it still counts as a
            // rejected transaction.
            if (isExpired(m)) {
                // message has expired, so we must do something to prevent
                // reprocessing of the same message.

                if (errorQueueName.length() > 0) {
                    // send to problem queue, but don't interrupt the queue
                    // client processing.
                    sendToErrorQueue(m);
                } else {
                    // commit the tx to flush the message from the sending
                    // queue.
                    commitTx();
                }

                if (DebuggingLog.willPrintInformation())
                	DebuggingLog.printInformation(
                            "Listener " + statsName
                                    + " client JMS message indicates expiry"
                                    + " for MessageID: " + messageId);

                // we must let the listener processor know about expired
                // messages.
                processor.incrementNumTxReject(requestUri);
            } else if (!isTxValid()) {
                // This reaches the catch with isValid false, so the message moves to the error
                // queue when one is configured and is rolled back otherwise.
                throw new Exception("isValidTx() failure");
            } else {
                // Ok, now we can print out the following message, to say we've
                // successfully read the message off the Request queue.

                if (DebuggingLog.willPrintInformation())
                	DebuggingLog.printInformation(
                            "Listener " + statsName
                                    + " processing message IN" + " MessageID: "
                                    + messageId);

                if (isTraceActive())
                    traceMessage("ListenerMQ::onMessage(" + statsName + ")", m,
                            body);

                processor.setTxID(messageId); // set the new msgID.
                switchTiming(0, 1); // note end of pre-processing. Hand-off to service...

                
                if (DebuggingLog.willPrintDetailedInfo())
                	DebuggingLog
                            .printDetailedInfo("start to process the message： "
                                    + body);
                // get us an access profile
                AccessProfile profile = new AccessProfile();
                profile.setRequestURI(requestUri);

                String retVal = processor.process(body,profile);

                switchTiming(1, 2); // note end of local-service processing. Hand-off to post-processing...

                if (DebuggingLog.willPrintDetailedInfo())
                	DebuggingLog.printDetailedInfo(
                            "start for post processing.");

                // This is set before the reply is sent, so a failure to send the reply or to
                // commit rolls the request back instead of sending it to the error queue.
                isValid = true;
                // A reply is sent only for a non-null result on a synchronous request. Otherwise
                // the commit just consumes the request.
                if ((retVal != null) && profile.isSynchronous()) {
                    // Ok, now we can print out the following message, to say
                    // we've successfully put the message on the out queue.
                    send(configName, createReply(retVal), session,
                            getReplyQueueName(profile.getIdentifier()));
                }

                // In a transacted session, the reply and the consumption of the request are
                // committed together.
                commitTx();
                if (DebuggingLog.willPrintDetailedInfo())
                	DebuggingLog
                            .printDetailedInfo("end for post processing. Tx completed.");

                stopTiming(2);
                // endTiming is called only on this path, so expired and failed messages record no
                // timings.
                processor.endTiming(requestUri, timings, profile.isRequestSucc());

                if (DebuggingLog.willPrintInformation()) {
                    String isRP = (retVal != null) ? "[with" : "[without";
                    DebuggingLog.printInformation("Listener " + statsName
                            + " processing message OUT " + isRP + " message]"
                            + " MessageID: " + messageId);
                }

            }
        } catch (Exception ex) { // we are going to take the kitchen sink...

            logMsg(
                    "E",
                    "MQBASE07",
                    statsName + " failure processing message" + " CorrelID: "
                            + this.correlationId + " - MessageID: "
                            + this.messageId, ex);

            // In a session that is not transacted, rollbackTx does nothing.
            if (isValid || errorQueueName.length() == 0) {
                this.rollbackTx(m);
            } else {
                sendToErrorQueue(m);
            }

            // re-messages that are considered "rejected"
            processor.incrementNumTxReject(requestUri);

        }

    }

    /**
     * Ensure that the messageId has no retry count entry. This is called
     * before a commit.
     */
    private static synchronized void
            clearRetryCount(String aMessageId) {
        if (aMessageId != null)
            if (RequestListener.retryCounts.containsKey(aMessageId))
                RequestListener.retryCounts.remove(aMessageId);
    }

    /**
     * Commit the transaction in place.
     * 
     * @throws javax.jms.JMSException
     *             If the commit fails.
     */
    private void commitTx() throws JMSException {
        if (session.getTransacted()) {
            // The count is cleared before the commit, so a committed message leaves no entry, even
            // when the commit then fails.
            RequestListener.clearRetryCount(messageId);
            session.commit();
        }

    }

    /**
     * Roll the transaction back, counting a retry for the message.
     */
    private void rollbackTx(Message m) {
        try {

            if (session.getTransacted()) {
                // The count rises before the rollback so that the redelivery sees it in
                // isRetryAllowed.
                RequestListener.incrementRetryCount(messageId);
                session.rollback();
            }

        } catch (JMSException jex) {
            logMsg(
                    "E",
                    "MQBASE12",
                    "QueueSession rollback failure"
                            + " after listener processing failure", jex);
            // A failed rollback falls back to the error queue, which does nothing when none is
            // configured.
            sendToErrorQueue(m);
        }
    }

    /**
     * Shut down the processor and close the consumer and the session.
     */
    public void shutdown() {

        logMsg("I", "MQBASE13", "shutting down " + statsName, null);

        processor.shutdown();

        // Close failures below are logged, not thrown, so the session is still closed when closing
        // the consumer fails.
        try {
            if (consumer != null)
                consumer.close();
        } catch (Exception ex) {
            logMsg("W", "MQBASE09", "QueueReceiver close failure during "
                    + statsName + " shutdown", ex);
        }

        try {
            if (session != null)
                session.close();
        } catch (Exception ex) {
            logMsg("W", "MQBASE10", "QueueSession close failure during "
                    + statsName + " shutdown", ex);
        }

    }

    /**
     * Put a message onto the configured error queue and commit. This method
     * does not rollback the message if the queue cannot be updated. Instead
     * the method will simply log the error and leave the message in place.
     */
    private void
            sendToErrorQueue(Message m) {
        if (errorQueueName.length() > 0) {
            try {
                // The original message is sent on the same session. In a transacted session, its
                // copy to the error queue and its removal from the receive queue therefore commit
                // together.
                send(configName, m, session, errorQueueName);
                commitTx();
            } catch (Exception e) {
                logMsg(
                        "E",
                        "MQBASE08",
                        statsName + " failure updating error queue: "
                                + this.errorQueueName + " with message:"
                                + " CorrelID: " + this.correlationId
                                + " - MessageID: " + this.messageId, e);
            }
        } // end if we have an error queue.
    }

    /**
     * Increase the retry count of the given message id by one, adding an
     * entry if there is none yet.
     */
    private static synchronized void
            incrementRetryCount(String aMessageId) {

        int currTrip = 0;

        if (aMessageId != null) {
            if (RequestListener.retryCounts.containsKey(aMessageId))
                currTrip = ((Integer) RequestListener.retryCounts
                        .get(aMessageId)).intValue();

            // A message without an entry gets a count of 1.
            currTrip++;

            RequestListener.retryCounts.put(aMessageId, new Integer(currTrip));

        }
    }

    /**
     * Record the start time of the given phase in the timings array.
     */
    private void startTiming(int aStage) {
        this.timings[aStage] = System.currentTimeMillis();
    }

    /**
     * Replace the start time of the given phase with its elapsed time in the
     * timings array.
     */
    private void stopTiming(int aStage) {
        try {
            // The start time is replaced by the elapsed time, so a phase started at 1000 and
            // stopped at 1250 gives 250.
            this.timings[aStage] = System.currentTimeMillis() - timings[aStage];
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * End the timing of one phase and start the timing of the next.
     */
    private void switchTiming(int aStage, int bStage) {
        stopTiming(aStage);
        startTiming(bStage);

    }

}
