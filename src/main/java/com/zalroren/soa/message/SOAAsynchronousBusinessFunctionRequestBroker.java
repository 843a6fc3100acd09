/*
 * Base for brokers that return no reply: handleMessage stores the request and its security
 * options, then calls the subclass's handleRequest.
 */
package com.zalroren.soa.message;

public abstract class SOAAsynchronousBusinessFunctionRequestBroker extends SOAXMLMessageRequestBroker {
	
	 protected void handleMessage(SOAMessage reqMsg) throws SOAException {
		 	setRequestMessage(reqMsg);   
		 	setSecurityOptions(reqMsg);
	        handleRequest();
	    }
	 @Override
	 public String handle(String reqMsg) throws SOAException {
		  return null;      
	    }
	 
	 public abstract void handleRequest() throws SOAException;	
	
}
