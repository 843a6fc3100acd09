package com.zalroren.soa.message;

/**
 *  Abstract class encapsulating AFRB functionality.
 */

public abstract class SOAAMFMessageRequestBroker
                extends SOABusinessFunctionRequestBroker {
	

    private String requestMessage;

    /**
     *  Get the request message.
     *
     *  @return   request message.
     */

    public String getRequestMessage() {
       return requestMessage;
    }


    /**
     *  Set the request message.
     *
     *  @param  requestMessage  request message
     */

    public void setRequestMessage(String requestMessage) {
       this.requestMessage = requestMessage;
    }


 
}
