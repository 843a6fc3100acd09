/*
 * Deserializes an HTTP request message passed in as a string, optionally authenticates the caller,
 * hands the request to an HTTP broker chosen by its request URI, and serializes the broker's
 * response back into a string. When access control is on, the user name and password come either
 * from a Proxy-Authorization header or from a SOAP header, the authentication result is written to
 * the audit trail, and any result code other than "0" stops dispatch. A failure at any stage
 * becomes a fault body: a SOAP fault envelope under the wsproxy dispatch pattern, or the plain
 * message otherwise. The access profile is then marked unsuccessful.
 */
package com.zalroren.soa.message;

import org.apache.commons.codec.binary.Base64;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.ObjectFunctions;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.esb.appserver.common.AutomationAppProcessor;
import com.zalroren.esb.base.AccessProfile;
import com.zalroren.esb.base.AuditTraceLog;
import com.zalroren.esb.soap.connector.HttpRequestMessage;
import com.zalroren.esb.soap.connector.HttpResponseMessage;
import com.zalroren.soa.message.castormodels.base.UsernameToken;
import com.zalroren.soa.message.security.HttpAuthenticationHeader;
import com.zalroren.soa.message.ws.WSDLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axiom.soap.SOAPFaultText;
import org.apache.axiom.soap.impl.dom.soap11.SOAP11Factory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.builder.BuilderUtil;

/**
 * Brokers are looked up through getBrokerFromURI, inherited from SOADispatchPolicy; this class
 * only prepares the broker and copies its results.
 */
public class SOAHttpMessageDispatchPolicy extends  SOADispatchPolicy  implements AutomationAppProcessor,SOAMessageLibraryConstants {

	@Override
	public String process(String requestStr, String[] regkey,AccessProfile authProfile) {
		String classname = "SOAHttpMessageDispatchPolicy::process(..) - ";
		
		if(DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(classname +" START");
		
		String requestCharSet = "";
		// Only the first registry key is used; an empty array throws here, before the try block,
		// so no fault response is built for it.
		setAppRegistryKey(regkey[0]);
		
		// Declared outside the try so the fault builders can still see it; it stays null when
		// deserialization fails, and buildFaultEnvelope then falls back to a SOAP 1.1 envelope.
		HttpRequestMessage base = null;
		HttpResponseMessage respMessage = new HttpResponseMessage();
		
		try{
			// A string that does not deserialize to an HttpRequestMessage fails here and is
			// handled by the generic Exception branch.
			base = (HttpRequestMessage)ObjectFunctions.deSerialized(requestStr);
			authProfile.setRequestURI(base.getRequestUri());
			// Access control defaults to off; the level value is only passed through to the audit
			// record.
			boolean accessControlInUse = ResSystem.getConfig().getBooleanProperty("Access Control Options", "AccessControlInUse", false);
			String accessControlLevel = ResSystem.getConfig().getProperty("Access Control Options", "AccessControlLevel", "0");
			
			if (accessControlInUse) {
				//extract user name token from head
				UsernameToken userToken = this.extractUserToken(base);
				HttpAuthenticationHeader auth = new HttpAuthenticationHeader ();
				auth.setUsernameToken(userToken);
				auth.setURI(authProfile.getRequestURI());
				String RC = "";
				try {
					RC = this.authenticateHttpHeader(auth, authProfile.getRequesterIP());
				}
				catch (SOAException ex) {
					// An authentication error is mapped to result code "1" so that it is audited
					// and then rejected like any other failed login.
					ResSystem.getLog().reportException(ex, "unexpected SOAException happened during request authentication.");
					RC = "1";
				}
				String userName = "";
				// The token is null when no Proxy-Authorization header was sent, so the audit
				// record then gets an empty user name.
				if (auth.getUsernameToken() != null)
					userName = auth.getUsernameToken().getUserName();
				//write log
				AuditTraceLog.getInstance().writeAuditRecord(
						authProfile.getRequestURI(),
						userName,
						authProfile.getRequesterIP(),
						accessControlLevel,
						RC
				);
				
				// Only "0" counts as success; the SOAException thrown here is caught below and
				// turned into a fault response.
				if (!RC.equals("0")) {
					throw SOAException.forSecurityError(classname + authProfile.getRequestURI()
							+ " from Requester: " + authProfile.getRequesterIP() + " authenticated failed. Access Illegally!"
					);
				}
			}
			
			// The cast assumes the broker registered for this URI and the "HTTP" kind is an
			// SOAHttpMessageRequestBroker.
			SOAHttpMessageRequestBroker broker = (SOAHttpMessageRequestBroker) this.getBrokerFromURI(authProfile.getRequestURI(),
					"HTTP");
			
			broker.setReqParams(base.getParameters());
			broker.setRequestCharSet(base.getCharSet());
			broker.setRequestHead(base.getHeaders());
			broker.setRequestContentLength(base.getContentLength());
			broker.setEndPoint(base.getRequestUri());
			broker.setRequestBody(base.getBody());
			// Decoded with the platform default charset and used only for logging and as the
			// handle argument; the raw bytes were already handed over through setRequestBody.
			String requestContent = new String(base.getBody());
			if (DebuggingLog.willPrintDetailedInfo())
				DebuggingLog.printUltraDetailedInfo(classname +"request message body: " + requestContent);
			broker.handle(requestContent);
			// The response fields are read from the broker after handle returns; handle's own
			// return value is not used.
			respMessage.setBody(broker.getResponesBody());
			respMessage.setCharacterEncoding(broker.getResponseCharSet());
			respMessage.setContentLongth(broker.getResponseContentLength());
			respMessage.setHeaders(broker.getRespHeads());
		}catch(SOAException e) {
			String msg = classname +"an SOAException encounterd during"
				+ " dispatch/process of request message: ";
			ResSystem.getLog().reportException(e, msg);
			String faultStr = this.buildFaultMessage(base, e.getLocalizedMessage());
			// The fault text is encoded with the platform default charset, and the content length
			// is set to that byte count.
			respMessage.setBody(faultStr.getBytes());
			respMessage.setContentLongth(respMessage.getBody().length);
			authProfile.setRequestSucc(false);
		}catch (Exception ex) {
			ResSystem.getLog().reportException(ex, ex.getLocalizedMessage());
			// When the exception carries no message, a fixed text is used so the fault still has a
			// reason.
			if (ex.getLocalizedMessage() != null) {
				String faltStr = this.buildFaultMessage(base, ex.getLocalizedMessage());
				respMessage.setBody(faltStr.getBytes());
				respMessage.setContentLongth(respMessage.getBody().length);
			}
			else {
				String faltStr = this.buildFaultMessage(base, "unexpected exception happened.");
				respMessage.setBody(faltStr.getBytes());
				respMessage.setContentLongth(respMessage.getBody().length);
			}
			authProfile.setRequestSucc(false);
		}
		
		// Runs for both normal and fault responses; if serialization fails, the method returns
		// null and marks the request unsuccessful, so callers must accept a null result.
		try {
			if (DebuggingLog.willPrintDetailedInfo()) {
				String msg = "";
				if (respMessage.getBody() != null)
					msg = new String(respMessage.getBody());
				DebuggingLog.printDetailedInfo(classname + "response message: " + msg );
				DebuggingLog.printDetailedInfo(classname + " END");
			}
			return ObjectFunctions.serialized(respMessage); 
		}
		catch (Exception ex) {
			ResSystem.getLog().reportException(ex, ex.getLocalizedMessage());
		}
		authProfile.setRequestSucc(false);
		return null;
	}
	
	/**
	 * Returns null in HTTP mode when no Proxy-Authorization header is present. Header type SOAP
	 * works only with the wsproxy dispatch pattern; SOAP with any other pattern, like any other
	 * header type, throws a configuration error.
	 */
	private UsernameToken extractUserToken (HttpRequestMessage request) throws SOAException, XMLStreamException {
		//find out who is the Requester
		UsernameToken retValue = null;
		String accessControlHeadType = ResSystem.getConfig().getProperty("Access Control Options", "AccessControlHeaderType", "SOAP");
		String serviceDispatchPattern = ResSystem.getConfig().getProperty("Business Domain", "ServiceDispatchPattern", "");
		
		if ("HTTP".equalsIgnoreCase(accessControlHeadType)) {
			//get User name from "Proxy-Authorization" head
			
			if (request.getHeaders().containsKey(
					"Proxy-Authorization"
			) ) {
				String auth = (String) request.getHeaders().get("Proxy-Authorization");
				retValue = new UsernameToken ();
				// Expects a scheme and a Base64 credential separated by a space; a credential that
				// decodes to "user1:pw1" gives user "user1" and password "pw1". A value without
				// the space or the colon makes the index access throw, and process turns that into
				// a fault response.
				String[] items = StringFunctions.asArrayOfStrings(auth, " ", false);
				String encoded = items[1];
				Base64 b64Coder = new Base64();
				byte[] decoded = b64Coder.decode(encoded);
				String[] strs = StringFunctions.asArrayOfStrings(
						new String(decoded), ":", false
				);
				retValue.setUserName(strs[0]);
				retValue.setPassword(strs[1]);
			}
		}
		else if ("SOAP".equalsIgnoreCase(accessControlHeadType) && 
				"wsproxy".equalsIgnoreCase(serviceDispatchPattern)) {
			// The envelope is parsed from the body, the token is read from its header, and the
			// envelope is written back as the body, so a bare payload goes on to the broker
			// wrapped in a SOAP 1.1 envelope.
			SOAPEnvelope envelope = this.parseSoapEnvelope(request);
			
			retValue = WSDLUtil.getUserToken(envelope.getHeader());
			
			//serialize
			ByteArrayOutputStream out = new ByteArrayOutputStream (); 
			envelope.serialize(out);
			request.setBody(out.toByteArray());
				
			
		} else {
			throw SOAException.forConfigurationError(
					"unsupport head type in request message. Head type is " + accessControlHeadType
			);
		}
		
		return retValue;
	}
	private String buildFaultMessage (HttpRequestMessage httpRequest, String msg) {
		String retValue = "";
		// The default here is "wsproxy", unlike the empty default in extractUserToken, so an unset
		// pattern still yields a SOAP fault; if the request body cannot be parsed, a plain text
		// message is returned instead of an envelope.
		String serviceDispatchPattern = ResSystem.getConfig().getProperty("Business Domain", "ServiceDispatchPattern", "wsproxy");
		if ("wsproxy".equalsIgnoreCase(serviceDispatchPattern)) {
			try {
				retValue = this.buildFaultEnvelope(httpRequest, msg).toString();
			}
			catch (XMLStreamException ex) {
				retValue = "unexpected exception happened. " + ex.getLocalizedMessage();
			}
			catch (AxisFault ex) {
				retValue = "unexpected exception happened. " + ex.getLocalizedMessage();
			}
		} else {
			retValue = msg;
		}
		return retValue;
	}
	
	/**
	 * Uses the SOAP 1.2 factory only when the envelope's namespace is the SOAP 1.2 envelope
	 * namespace; any other namespace gets SOAP 1.1.
	 */
	private SOAPFactory selectSoapFactory(SOAPEnvelope in) throws AxisFault{
		if(SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(in.getNamespace().getNamespaceURI())){
			//use default soap 12 factory ..
			return OMAbstractFactory.getSOAP12Factory();
		}else{
			//use default soap 11 factory..
			return OMAbstractFactory.getSOAP11Factory();
		}
	}
	/**
	 * The parsed request is used only to read its SOAP namespace, so the fault has the same SOAP
	 * version; it is then replaced by a fresh default fault envelope.
	 */
	private SOAPEnvelope buildFaultEnvelope(HttpRequestMessage httpRequest, String msg) 
		throws XMLStreamException, AxisFault {
		
		// a request that could not be read gets a SOAP 1.1 fault
		SOAPEnvelope respSOAPEnv = httpRequest == null ? OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope()
				: this.parseSoapEnvelope(httpRequest);
		SOAPFault fault = null;	
		SOAPFactory factory = null;
		if(SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(respSOAPEnv.getNamespace().getNamespaceURI())){
			factory = OMAbstractFactory.getSOAP12Factory();
			respSOAPEnv = factory.getDefaultFaultEnvelope();
			fault = respSOAPEnv.getBody().getFault();
			
			// A SOAP 1.2 reason holds text entries, so the message goes into a SOAPFaultText that
			// is added to the reason.
			SOAPFaultReason reason = factory.createSOAPFaultReason();
			SOAPFaultText sft = factory.createSOAPFaultText();
			sft.setText(msg);
			reason.addSOAPText(sft);
			fault.setReason(reason);
		}else{
			factory = OMAbstractFactory.getSOAP11Factory();
			respSOAPEnv = factory.getDefaultFaultEnvelope();
			fault = respSOAPEnv.getBody().getFault();
			
			SOAPFaultReason reason = factory.createSOAPFaultReason();
			reason.setText(msg);
			//SOAP 1.1 has single fault reason...
			fault.setReason(reason);
		}
		
		return respSOAPEnv;

	}
	
	/**
	 * Parses the whole body with Axis2's SOAP builder; a root element that is not an envelope
	 * becomes the only child of the body of a new SOAP 1.1 envelope.
	 */
	private SOAPEnvelope parseSoapEnvelope (HttpRequestMessage request) throws XMLStreamException {
		SOAPEnvelope retValue = null;
		
		ByteArrayInputStream sin = new ByteArrayInputStream(request.getBody());
		
		OMElement docElement = BuilderUtil.getSOAPBuilder(sin).getDocumentElement();
		// wrap a bare payload into a default SOAP 1.1 envelope
         if (docElement instanceof SOAPEnvelope) {
        	 retValue = (SOAPEnvelope) docElement;
         } else {
             SOAPFactory soapFactory = new SOAP11Factory();
             retValue = soapFactory.getDefaultEnvelope();
             retValue.getBody().addChild(docElement);
         }
         
         return retValue;
	}
	
	private String findMessageId (HttpRequestMessage request) {
		String retValue = "";
		// Scans every header instead of doing a direct lookup so the key match ignores case; if
		// several keys match, the last one enumerated wins, and an empty string means none
		// matched.
		for (Enumeration keyEnu = request.getHeaders().keys(); keyEnu.hasMoreElements();) {
			String key = (String) keyEnu.nextElement();
			String value = (String) request.getHeaders().get(key);
			if ("SoaMessageID".equalsIgnoreCase(key)) {
				retValue = value;
			}
			
		}
		return retValue;
	}
	
	@Override
	public String getFactoryRegistrationKey() {
		
		return "XMLHttpDispatcher";
	}

}
