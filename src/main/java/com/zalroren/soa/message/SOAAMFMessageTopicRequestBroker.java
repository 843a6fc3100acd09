/*
 * Fans a request message out to every subscriber of the topic named by the broker's registry name,
 * running each send as a task on a cached thread pool. handle stores the message, runs
 * invokeBusinessLogic through handleRequest, and returns the response field. For a synchronous
 * topic, each task records whether its subscriber answered in a shared status log, and that log
 * becomes the response once every task has finished. For an asynchronous topic the sends are
 * waited for, but no response is set. Subscribers of type "1" go through a channel whose protocol
 * is looked up in configuration; all others are dispatched by topic and subscriber name.
 */
package com.zalroren.soa.message;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.exceptions.ApplicationProcessingException;
import com.zalroren.base.exceptions.ErrorStatus;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.soa.message.castormodels.topic.Subscriber;
import com.zalroren.soa.message.castormodels.topic.Subscription;
import com.zalroren.soa.message.castormodels.topic.Topic;
import com.zalroren.soa.message.topic.TopicFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SOAAMFMessageTopicRequestBroker extends SOAAMFMessageRequestBroker{

	/**
	 * Only the synchronous path sets this. After an asynchronous or subscription-less call, handle
	 * returns null, or the value left by an earlier synchronous call on this instance.
	 */
	private String responseMessage;
	/**
	 * Every task reads this at run time through getMessage rather than capturing the request, so
	 * all subscribers receive the same text.
	 */
	private String message = "";

	/**
	 * Entries are only appended and never cleared. A second synchronous call on the same instance
	 * therefore returns the earlier entries as well. StringBuffer synchronizes each append across
	 * the pool threads.
	 */
	private StringBuffer statusLog = new StringBuffer();
	/**
	 * The loop and the asynchronous tasks reset this field. Synchronous tasks declare their own
	 * local of the same name, so this field never feeds the status log.
	 */
	private boolean succeeded = false;
	/**
	 * invokeBusinessLogic assigns this before any task is submitted, and the tasks read the topic
	 * name from it.
	 */
	Topic topic=null;
		
    
	/**
	 * An ApplicationProcessingException is reported with its error id and Chinese description and
	 * then swallowed, so handle still returns the current response. SOAException propagates to the
	 * caller.
	 */
	public void handleRequest() throws SOAException {
		String logPrefix = "SOAAMFMessageTopicRequestBroker::handleRequest() - ";
        try {
            DebuggingLog.printDetailedInfo(logPrefix + "handle message begin.");
            invokeBusinessLogic();
            DebuggingLog.printDetailedInfo(logPrefix + "handle message end.");
        }
        catch (ApplicationProcessingException ape) {
            ErrorStatus errStatus = ape.getErrorStatus();
            ResSystem.getLog().reportException(
                ape,
                logPrefix + "ApplicationProcessingException thrown: with ErrorCode: " + ResSystem.lineSeparator
                + errStatus.getErrorID() + " ErrorMessage: " + errStatus.getChineseDescription()
            );
        }
	}

	/**
	 * Returns the argument unchanged, typed as Object.
	 */
	protected Object passThrough(String message)
			throws ApplicationProcessingException {
		return message;
	}
	
	/**
     *  Format response back to requester.
     *
     *  @return   string message to be consumed at originator of request
     * @throws SOAException 
     */

	@Override
	public String handle(String reqMsg) throws SOAException {
		// The message must be stored first, because invokeBusinessLogic reads it back through
		// getRequestMessage.
		setRequestMessage(reqMsg);
        handleRequest();
        return getResponseMessage();
	}

	 protected String getResponseMessage() {
		 
	        return responseMessage;
	    }
	 
	 protected void setResponseMessage(String respMsg) {
		 
	        responseMessage = respMsg;
	 }
	 
	 /**
	  * Scans SessionPool_1, SessionPool_2 and onward, first in SoaMqClient and then in
	  * SoaSockClient, for a value equal to clientName. For example, with SoaMqClient holding
	  * SessionPool_1=A and SessionPool_2=B and no SessionPool_3, asking for B matches at i=2 and
	  * returns "MQ". A name found in neither section yields null.
	  */
	 public String getChannelProtocolType(String clientName) {
	        String type = null;
	        String mqClientConfSection = "SoaMqClient";
	        String socketClientConfSection = "SoaSockClient";
	        String propHeader = "SessionPool_";
	        String value = null;
	        int i = 1;
	        // The scan stops at the first missing or empty index, so entries after a gap in the
	        // numbering are not seen. It also stops right after a match, because type is then
	        // non-empty.
	        while(StringFunctions.isNullOrEmpty(type)) {
	            value = ResSystem.getConfig().getProperty(mqClientConfSection, propHeader+i);
	            if(StringFunctions.isNullOrEmpty(value)) {
	                break;
	            }
	            if(clientName.equals(value)){
	                type = "MQ";
	            }
	            i++;
	        } 
	        // Because of the loop condition, the socket section is scanned only when the MQ scan
	        // found no match.
	        i = 1;
	        while(StringFunctions.isNullOrEmpty(type)) {
	            value = ResSystem.getConfig().getProperty(socketClientConfSection, propHeader+i);
	            if(StringFunctions.isNullOrEmpty(value)) {
	                break;
	            }
	            if(clientName.equals(value)){
	                type = "SOCKET";
	            }
	            i++;
	        }
	        return type;
	    }
	 
	 protected void invokeBusinessLogic() throws ApplicationProcessingException, SOAException {
	        final String logPrefix = "SOAAMFMessageTopicRequestBroker::invokeBusinessLogic(..) - ";
	        if(DebuggingLog.willPrintDetailedInfo()) {
	            DebuggingLog.printDetailedInfo(logPrefix + "START.");
	        }
	        
	        final String requestMsg = getRequestMessage();
	        // The registry name doubles as the topic name; the dispatch policy sets it from its
	        // registry key.
	        String topicName = getAppRegistryName();
	        topic = TopicFactory.getInstance().findSubscribers(topicName);

	        // This SOAException is not caught by handleRequest, so it reaches the caller of
	        // handle.
	        if(topic==null) {
	            throw SOAException.forConfigurationError(logPrefix + "no topic has the publisher " + topicName + ".");
	        }
	        if(DebuggingLog.willPrintDetailedInfo()) {
	            DebuggingLog.printDetailedInfo(logPrefix + "resolved the topic.");
	             
	        }
	        // find the subscription
	          Subscription subscription=topic.getSubscription();
	         
	          // With no subscription, nothing is sent and the response is left untouched.
	          if(subscription!=null) {
				    boolean isSubscriptionSynchronous = topic.getIsSynchronous();
				    
					if (isSubscriptionSynchronous) {
						// initialize thread synchronization capability
						final CountDownLatch latch = new CountDownLatch(subscription.getSubscriberCount());
						// The latch counts one per subscriber, and each task counts it down once.
						// With zero subscribers, await returns at once and the response is just
						// the existing status log.
						final ExecutorService threadPool = Executors.newCachedThreadPool();
		
						for (int i=0;i<subscription.getSubscriberCount();i++) {
							Subscriber subscriber = subscription.getSubscriber(i);
							final String type = subscriber.getType();
							final String name = subscriber.getName();
							setMessage(requestMsg);
							succeeded = false;
							// The Thread subclass is only used as a Runnable; the pool calls its
							// run method on a pool thread and never starts this Thread itself. Its
							// fields copy the loop's final locals for that task.
							threadPool.execute(new Thread() {
								private String threadType = type;
		                        private String subscriberName = name;
		
		                        private CountDownLatch completionLatch = latch;
		
		                        final String logPrefix = "SOAAMFMessageTopicRequestBroker::SynThread - ";
		
		                        public void run() {
		                            // This local shadows the field, so each task's status depends
		                            // only on its own send.
		                            boolean succeeded = false;
		                            try {
		                                byte[] responseBytes  = null;
		                                Object objectResp = null;
		                                // Type "1" sends the bytes over a channel and waits for a
		                                // reply; any non-null reply counts as success. The
		                                // protocol comes from getChannelProtocolType and is null
		                                // for a name configured in neither section.
		                                if (threadType.equals("1"))  {
		                                	if (DebuggingLog.willPrintDetailedInfo()) {
		                                        DebuggingLog.printDetailedInfo(logPrefix + "subscriber: " +
		                                            subscriberName + " sending START." );
		                                    }
		                                	
		                                	 responseBytes = getDispatchProxyInstance().sendReceiveFromChannel(subscriberName, getChannelProtocolType(subscriberName), getMessage().getBytes());
		                                	 
		                                	if (responseBytes != null )
		                                		succeeded = true;
		                                	
		                                	 if (DebuggingLog.willPrintDetailedInfo()) {
		                                         DebuggingLog.printDetailedInfo(logPrefix + "subscriber: " +
		                                             subscriberName + " sending END." );
		                                     }
		                                }
		                                else  {
		                                	if (DebuggingLog.willPrintDetailedInfo()) {
		                                        DebuggingLog.printDetailedInfo(logPrefix + "subscriber: " +
		                                            subscriberName + " sending START." );
		                                    }
		                                	// The dispatch result is cast to String, and any
		                                	// non-null result counts as success.
		                                	objectResp = (String)getDispatchProxyInstance().dispatchMessage(topic.getName(), subscriberName,
		                                            getMessage(), null);
		                                	 
		                                	 if (objectResp != null )
		                                		succeeded = true;
		                                	 
		                                	 if (DebuggingLog.willPrintDetailedInfo()) {
		                                         DebuggingLog.printDetailedInfo(logPrefix + "subscriber: " +
		                                             subscriberName + " sending END." );
		                                     }
		                                }
		                                
		                            } catch (SOAException e) {
		                            	 // A failed dispatch is logged and recorded as false.
		                            	 // Other exceptions are not caught here, but the finally
		                            	 // block below still records the status and counts down.
		                            	 succeeded = false;
		                            	 DebuggingLog.printError(logPrefix + "error on dispatching message!");
		                            	 DebuggingLog.printError(logPrefix + "error message: " + e.getMessage());
		                            	  
		                            }finally {
		                                
		                                // Entries appear in completion order, not subscriber
		                                // order. For example, if A succeeds and B fails, the log
		                                // reads "A stauts is true; B stauts is false; ". Counting
		                                // down in finally means await returns even when a task
		                                // ends with an unchecked exception.
		                                statusLog.append(subscriberName + " stauts is "+succeeded +"; ");
		                                succeeded = false;
		                                completionLatch.countDown();
		                            }
		                        }
		                    });
		                }
		
		                    try {
		                        // An interrupt is logged and the method carries on, so the
		                        // response may hold only the statuses recorded so far.
		                        latch.await();
		                    } catch (InterruptedException e) {
		                        ResSystem.getLog().reportException(e, e.getLocalizedMessage());
		                    }
		                   
		                    setResponseMessage(statusLog.toString());           
		                    
		                    if (DebuggingLog.willPrintDetailedInfo()) {
		                        DebuggingLog.printDetailedInfo("Response message: " + getResponseMessage());
		                    }
		                    
		                    // Shutting down after the wait stops the pool from accepting further
		                    // tasks.
		                    threadPool.shutdown();		                   
		                
		        } else {
		            //continue as asynchronous mode
		            // initialize thread synchronization capability
		            final CountDownLatch latch = new CountDownLatch(subscription.getSubscriberCount());
		            // The asynchronous path uses the same latch-and-pool pattern, but its tasks
		            // record no status and leave the response unset.
		            final ExecutorService threadPool = Executors.newCachedThreadPool();
		            Subscriber subscriber;
		            for (int i=0;i<subscription.getSubscriberCount();i++) {
		            	subscriber = subscription.getSubscriber(i);
		                final String type = subscriber.getType();
		                final String name = subscriber.getName();
		                setMessage(requestMsg);
		                threadPool.execute(new Thread() {
		                    private CountDownLatch completionLatch = latch;
		                    private String threadType = type;
		                    private String subscriberName = name;
		                    final String logPrefix = "SOAAMFMessageTopicRequestBroker::ASynThread - ";

		                    public void run() {
		                        // This writes the shared field, not a local, and nothing here
		                        // reads it afterwards.
		                        succeeded = false;
		                        try {
		                        	// Type "1" uses a one-way channel send and reads no reply.
		                        	if (threadType.equals("1")) {
		                        		if (DebuggingLog.willPrintDetailedInfo()) {
	                                        DebuggingLog.printDetailedInfo(logPrefix + "subscriber: " +
	                                        		subscriberName + " sending START." );
	                                    }
		                        		//send from channel
		                               
		                       		  getDispatchProxyInstance().sendFromChannel(subscriberName, getChannelProtocolType(subscriberName), 
		                       				getMessage().getBytes());
		                       		 if (DebuggingLog.willPrintDetailedInfo()) {
	                                        DebuggingLog.printDetailedInfo(logPrefix + "subscriber: " +
	                                        		subscriberName + " sending END." );
	                                    }
		                       		}
		                        	else {
		                        		if (DebuggingLog.willPrintDetailedInfo()) {
	                                        DebuggingLog.printDetailedInfo(logPrefix + "subscriber: " +
	                                        		subscriberName + " sending START." );
	                                    }
		                        		getDispatchProxyInstance().dispatchMessage(topic.getName(), subscriberName,
		                                        getMessage(), null);
		                        		if (DebuggingLog.willPrintDetailedInfo()) {
	                                        DebuggingLog.printDetailedInfo(logPrefix + "subscriber: " +
	                                        		subscriberName + " sending END." );
	                                    }
		                        		
		                        	}
		                   	                    	
		                        } catch (SOAException e) {
		                        	 // In this mode failures are only logged; the caller learns
		                        	 // nothing about them.
		                        	 DebuggingLog.printError(logPrefix + "error on dispatching message!");
		                        	 DebuggingLog.printError(logPrefix + "error message: " + e.getMessage());
		                            
		                        }finally {
		                        	
		                            // Counting down in finally keeps await from blocking on a task
		                            // that failed.
		                            completionLatch.countDown();
		                        }
		                    }
		                });
		            }

		            try {
		                // Even in asynchronous mode the method blocks until every send has
		                // returned; the only difference is that no statuses are collected.
		                latch.await();
		            } catch (InterruptedException e) {
		                ResSystem.getLog().reportException(e, e.getLocalizedMessage());
		            }   
		            finally {
		            	// Shutdown sits in finally, so it also runs when the wait is interrupted.
		            	threadPool.shutdown();
		            }

		        }    
	      }
	        if(DebuggingLog.willPrintDetailedInfo()) {
	            DebuggingLog.printDetailedInfo(logPrefix + "END.");
	        }
	    }

	/**
	 * Tasks call this when they run, so they see the value stored by the loop's last setMessage,
	 * which is the same request every time.
	 */
	public String getMessage() {
		return message;
	}
    
    public void setMessage(String message) {
		this.message = message;
	}

}
