/*
 * Routes SOA messages through the adapter framework in TechnicManager, using the mapping
 * description that is found from each message's URI. The synchronous path builds a response
 * message and keeps it in the currentMessage field. It then fills that message from the adapter's
 * output and returns it. The asynchronous path only hands the message and its mapping to the
 * adapter.
 */
package com.zalroren.soa.message;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.esb.appserver.common.AutomationAppProcessor;
import com.zalroren.soa.message.castormodels.base.MappingDescription;
import com.zalroren.soa.message.castormodels.base.XMLMappingDescription;
import com.zalroren.ua.adapter.exceptions.TransformException;
import com.zalroren.ua.adapter.framework.processor.TechnicManager;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

public class SOATechMessageDispatchPolicy extends SOAXMLMessageDispatchPolicy implements AutomationAppProcessor{
	
	/**
	 * Response being built by the latest doSynchronous call; it is instance state, so calls on one
	 * instance share it.
	 */
	private SOAMessage currentMessage;

	private void setCurrentMessage(SOAMessage msg) {
		currentMessage = msg;
	}

	protected SOAMessage getCurrentMessage() {
		return currentMessage;
	}
	
	/**
	 * Only meaningful after doSynchronous has set currentMessage.
	 */
	protected void storePayload(String payload) throws SOAException, TransformException, ValidationException, MarshalException {
		getCurrentMessage().setPayload(payload);
	}
	
	@Override
	public SOAMessage doSynchronous(SOAMessage message) throws SOAException {

		String returnInfo = "SOATechMessageDispatchPolicy::doSynchronous(..) - ";
		DebuggingLog.printDetailedInfo(returnInfo + "START");
		// Done outside the try, so lookup failures skip the logging below.
		MappingDescription md = findMappingDescription(message.getURI());

		try {
			String type = message.getPayloadType();
			// create the response message
			setCurrentMessage(createSoaMessage(md.getRespURI(),message.getRequesterId(),message.getSoaDispatch()));
			getCurrentMessage().setPayloadType(type);

			String payload = new TechnicManager(message.getRequesterId()).SynchronousAdapterFramework(message,md);
			
			// With a null payload the response is still returned, just without a payload.
			if(payload!=null){
				getCurrentMessage().setPayload(payload);
			}

		} catch (SOAException se) {
			// SOA errors pass through unchanged rather than being logged and rewrapped.
			throw se;
		}catch (Exception e) {
			// log failure exception
			ResSystem.getLog().reportException(
					e, e.getLocalizedMessage());
			// Other failures are logged, then wrapped as a miscellaneous SOA error with the same
			// message.
			throw SOAException.forMiscError(e.getLocalizedMessage());
		}
		
		DebuggingLog.printDetailedInfo(returnInfo + "END");

		return getCurrentMessage();
	}

	private SOAMessage createSoaMessage(String uri, String requester, String sync) throws SOAException{
		return SOAFactory.getInstance().getSOAMessage(uri,requester,sync);
	}
	
	@Override
	public void doAsynchronous(SOAMessage message) throws SOAException {
		
		String returnInfo = "SOATechMessageDispatchPolicy::doAsynchronous(..) - ";
		DebuggingLog.printDetailedInfo(returnInfo + "START");
		// The async path needs an XML mapping description.
		XMLMappingDescription md = (XMLMappingDescription) findMappingDescription(message.getURI());
		
		try{
			new TechnicManager(message.getRequesterId()).AsynchronousAdapterFramework(message,md);
		}catch (Exception e) {
			// Unlike doSynchronous, this wraps every exception, SOAException included, and logs
			// nothing.
			throw SOAException.forMiscError(e.getLocalizedMessage());
		}

		DebuggingLog.printDetailedInfo(returnInfo + "END");		
		
	}

	@Override
	public String getFactoryRegistrationKey() {
		return "XMLTechDispatcher";
	}


}
