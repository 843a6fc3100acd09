/*
 * Turns a raw request string into an SOA message, optionally authenticates and audits it, decodes
 * its payload and passes it to the XML broker chosen by the request URI. For synchronous requests
 * it returns a marshalled response or a marshalled error. process is the entry point: it builds
 * the message class named in the registry through createMessage, then calls doSynchronous or
 * doAsynchronous. Both of those resolve the broker and mapping description from the URI and load
 * the broker's state before calling handle. The registry key must be set before createMessage
 * runs, and process sets it from the dispatch list when it is missing.
 */
package com.zalroren.soa.message;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.esb.appserver.common.AutomationAppProcessor;
import com.zalroren.esb.base.AccessProfile;
import com.zalroren.esb.base.AuditTraceLog;
import com.zalroren.soa.message.castormodels.base.XMLMappingDescription;

/**
 * Dispatch policy implmentation for XML messages The purpose of this class is
 * to select the appropriate {@link SOAXMLMessageRequestBroker} based on URI /
 * mappings counfiguration.
 * 
 */
public class SOAXMLMessageDispatchPolicy extends SOADispatchPolicy implements AutomationAppProcessor {

	/**
	 * Resolves the {@link SOAXMLMessageRequestBroker} for the URI of the
	 * request, calls its handle method and wraps the result in a response
	 * message.
	 */
	@Override
	public SOAMessage doSynchronous(SOAMessage request) throws SOAException {
		String logPrefix = "SOAXMLMessageDispatchPolicy::doSynchronous(..) - ";

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(logPrefix + "START");
		}
		String uri = request.getURI();
		// The broker and mapping description are both looked up from the same URI, so the mapping
		// handed to the broker always matches the broker chosen.
		SOAXMLMessageRequestBroker broker = (SOAXMLMessageRequestBroker) getBrokerFromURI(uri, "XML");
		XMLMappingDescription desc = (XMLMappingDescription) findMappingDescription(uri);

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(logPrefix + "resolved: " + uri + " to: " + broker.getClass().getName() + ".");
		}

		// These setters must run before handle, because a broker reads the request message and
		// mapping from its own fields rather than from the handle argument.
		broker.setAppRegistryName(this.getAppRegistryKey());
		broker.setRequesterId(request.getRequesterId());
		broker.setMappingDescription(desc);
		broker.setRequestMessage(request);
		broker.setSecurityOptions(request);

		String payload = broker.handle(request.getPayload());
		// The response URI comes from the mapping description, not the request; the requester id
		// and dispatch setting are carried over from the request.
		SOAMessage response = SOAFactory.getInstance().getSOAMessage(desc.getRespURI(), request.getRequesterId(), request.getSoaDispatch());
		response.setPayload(payload);
		response.setPayloadType(request.getPayloadType());

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(logPrefix + "END");
		}
		return response;
	}

	@Override
	public void doAsynchronous(SOAMessage request) throws SOAException {
		String logPrefix = "SOAXMLMessageDispatchPolicy::doAsynchronous(..) - ";
		DebuggingLog.printDetailedInfo(logPrefix + "START");
		String uri = request.getURI();
		SOAXMLMessageRequestBroker broker = (SOAXMLMessageRequestBroker) getBrokerFromURI(uri, "XML");

		XMLMappingDescription desc = (XMLMappingDescription) findMappingDescription(uri);

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(logPrefix + "resolved: " + uri + " to: " + broker.getClass().getName() + ".");
		}
		broker.setAppRegistryName(this.getAppRegistryKey());
		broker.setMappingDescription(desc);
		broker.setRequestMessage(request);
		broker.setRequesterId(request.getRequesterId());
		broker.setSecurityOptions(request);

		// The broker's return value is discarded, so an asynchronous request produces no response
		// message.
		broker.handle(request.getPayload());
		DebuggingLog.printDetailedInfo(logPrefix + "END");
	}

	/**
	 * Method used to create a different SOAMessage instance based on the type
	 * setting in the registry
	 * 
	 * @return SOAMessage - generic message object.
	 */
	protected SOAMessage createMessage() {
		// Reads the key list stored under the registry key, which process must set first; its
		// fourth entry picks the message class.
		String[] soaDispatchElement = this.readKeyList(this.getAppRegistryKey());
		String dispatchType = soaDispatchElement[3];

		if (dispatchType.equals("soaMQ")) {
			return new SOAMQMessage();
		} else if (dispatchType.equals("soaSock")) {
			return new SOASockMessage();
		} else if (dispatchType.equals("soaFile")) {
			return new SOAFileMessage();
		} else if (dispatchType.equals("soaSoap")) {
			return new SOAPMessage();
		} else {
			// An unknown dispatch setting is logged and yields null, which process turns into a
			// null return without unmarshalling.
			ResSystem.getLog().note("E", "SOA_DISPATCHER", "unsupported Soa Dispatch setting");
			return null;
		}
	}

	@Override
	public String process(String requestMessage, String[] soaDispathList, AccessProfile connProfile) {
		String logPrefix = "SOAXMLMessageDispatchPolicy::process(..) - ";

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(logPrefix + "START");
			DebuggingLog.printDetailedInfo(logPrefix + "SOA request Message: " + requestMessage + ".");
		}
		// Only fills the key when none is set yet, so a key set earlier is kept on later calls.
		if (this.getAppRegistryKey() == null) {
			this.setAppRegistryKey(soaDispathList[0]);
		}
		SOAMessage requestSoaMessage = createMessage();
		String responseMessage = null;
		SOAMessage responseSoaMessage = null;
		SOAException ex = null;
		String logDetails = null;
		String userName = "";
		if (requestSoaMessage == null) {
			return null;
		}
		try {
			requestSoaMessage.unmarshal(requestMessage);
			requestSoaMessage.setConnectorPoolName(this.getAppRegistryKey());

			connProfile.setRequestURI(requestSoaMessage.getURI());
			connProfile.setSynchronous(requestSoaMessage.isSynchronous());

			if (requestSoaMessage instanceof SOAMQMessage) {
				connProfile.setRequesterIP(requestSoaMessage.getRequesterIp());
			}

			// With access control off (the default), no authentication or audit record happens and
			// the request goes straight to payload decoding.
			boolean isAccessControlInUse = ResSystem.getConfig().getBooleanProperty("Access Control Options", "AccessControlInUse", false);

			String accessControlLevel = ResSystem.getConfig().getProperty("Access Control Options", "AccessControlLevel", "0");

			if (isAccessControlInUse) {
				String authenticated = null;
				try {
					// Authentication uses the header of the still-encoded message together with
					// the requester IP, which is only set above for MQ messages.
					authenticated = this.authenticateSoaHeader(requestSoaMessage.getSoaHeader(), connProfile.getRequesterIP());
				} catch (SOAException se) {
					logDetails = "unexpected exception happened during request authentication.";
					ResSystem.getLog().reportException(se, logDetails);
					// An authentication exception is recorded as "1", which the check below treats
					// as a failure like any other value besides "0".
					authenticated = "1";
				}

				// The user name stays empty unless the header carries both a security element and
				// a username token.
				if (requestSoaMessage.getSoaHeader().getSecurity() != null && requestSoaMessage.getSoaHeader().getSecurity().getUsernameToken() != null) {

					userName = requestSoaMessage.getUserName();
				}

				// The audit record is written before the result is checked, so rejected requests
				// are audited too.
				AuditTraceLog.getInstance().writeAuditRecord(connProfile.getRequestURI(), userName, connProfile.getRequesterIP(), accessControlLevel, authenticated);

				if (!authenticated.equals("0")) {
					ex = SOAException.forSecurityError(logPrefix + connProfile.getRequestURI() + " from Requester: " + connProfile.getRequesterIP()
							+ " authenticated failed. Access Illegally!");

					// This exception is caught by the catch below, so a rejected synchronous
					// caller receives a marshalled error response rather than an exception.
					throw ex;
				}

			}
			// The payload is unzipped before decryption; the response below is encrypted before
			// zipping, the reverse order.
			requestSoaMessage.unzipPayload();
			requestSoaMessage.decryptPayload(false);

			if (requestSoaMessage.isSynchronous()) {
				responseSoaMessage = doSynchronous(requestSoaMessage);
				if (responseSoaMessage == null) {
					logDetails = logPrefix + connProfile.getRequestURI() + " synchronous request dispatch to adapter, but it returned null.";
					ex = SOAException.forApplicationProcessingError(logDetails);

					throw ex;
				}
				// The response is zipped only when the request was, and is marked as a reply to
				// the request URI.
				responseSoaMessage.setIsZipped(requestSoaMessage.isZipped());
				responseSoaMessage.setResponseTo(connProfile.getRequestURI());

				responseSoaMessage.encryptPayload(false);
				responseSoaMessage.zipPayload();

				responseMessage = responseSoaMessage.marshal();
			} else {
				doAsynchronous(requestSoaMessage);
			}
		} catch (SOAException e) {
			// Any failure in the try block lands here or below; only synchronous requests get an
			// error response, while asynchronous ones return null.
			logDetails = (logPrefix + "an SOAException encounterd during dispatch/process of request soaMessage: ");

			logError(logDetails, e);

			if (requestSoaMessage.isSynchronous()) {
				responseMessage = SOAFactory.getInstance().getSOAErrorResponseMessageMarshalled(requestSoaMessage, logDetails, e);
			}
			connProfile.setRequestSucc(false);

		} catch (Throwable t) {
			logDetails = (logPrefix + "unknown Exception encounterd during dispatch/process of request soaMessage: " + t.getLocalizedMessage());
			logError(logDetails, t);

			if (requestSoaMessage.isSynchronous()) {
				// Non-SOA throwables are wrapped as a miscellaneous SOA error so the error
				// response can be marshalled the same way.
				ex = SOAException.forMiscError(t.getLocalizedMessage());
				responseMessage = SOAFactory.getInstance().getSOAErrorResponseMessageMarshalled(requestSoaMessage, logDetails, ex);
			}
			connProfile.setRequestSucc(false);
		}

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(logPrefix + "ResponseMessage: " + responseMessage);
			DebuggingLog.printDetailedInfo(logPrefix + "END");
		}
		// Null for asynchronous requests, for unsupported dispatch types and for failed
		// asynchronous requests.
		return responseMessage;
	}

	@Override
	public String getFactoryRegistrationKey() {
		return "XMLDispatcher";
	}
}
