/*
 * Handles SOA requests that arrive as strings and hands each one to the policy instance for a
 * connector pool. spProcess takes a complete message and cuts its URI out. stubProcess and
 * stubProcessWithAuth build the message from a URI and a payload. Each method reads a
 * comma-separated list from the configuration section named by the pool, fills an AccessProfile
 * with requester IP and URI, and passes message, list and profile to process. Afterwards the
 * profile decides the result: synchronous calls read SoaStatusCode from the response by substring
 * search, while asynchronous calls record "0" or "1" and return null.
 */
package com.zalroren.soa.message.ws;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.esb.base.AccessProfile;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAFactory;
import com.zalroren.soa.message.castormodels.base.SoaMessageDescription;
import com.zalroren.soa.message.castormodels.base.UsernameToken;

import javax.xml.stream.XMLStreamException;

public class SOAStringMessageFace extends AbstractMessageProcessor {

	/**
	 * These markers are found with plain indexOf rather than an XML parser, so a tag carrying
	 * attributes or a namespace prefix will not match.
	 */
	private final static String URI_START_NODE = "<URI>"; 
	private final static String URI_END_NODE = "</URI>"; 
	private final static String SOA_ERRORS_END_NODE = "</SoaErrors>"; 
	private final static String CDATA_PREFIX = "<![CDATA["; 
	
	private final static String CDATA_SUFFIX = "]]&gt;"; 
	
	/** The connectorPoolName field is filled up as the connectorPoolName element of SoaMessageDescription
	 */
	String             connectorPoolName = "";
	
	/**
	 * In this class it is called only by stubProcessWithAuth, which fills the field from the URI's
	 * transport description before the pool is used.
	 */
	private void setConnectorPoolName(String connectorPoolName) {
		this.connectorPoolName = connectorPoolName;
	}
	
	public String spProcess(String soaMessage) throws XMLStreamException {
		String msgPrefix = "SOAMessageWebService1::spProcess() - ";
		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(msgPrefix + "START.");
		String requestURI = "";
		String requesterIP = getRequesterIP();

		try{
			// Example: in "<M><URI>a/b</URI></M>" the start index is 3+5=8 and the end index is
			// 11, giving "a/b". A missing end tag yields -1, so substring throws and the catch
			// turns this into an XMLStreamException.
			requestURI = soaMessage.substring(
							soaMessage.indexOf(URI_START_NODE) + URI_START_NODE.length(), 
							soaMessage.indexOf(URI_END_NODE));
		} catch (StringIndexOutOfBoundsException ex){
		    ResSystem.getLog().reportException(ex, ex.getLocalizedMessage());
			throw new XMLStreamException("The request URI is missed in the request message." + ex);
		}
		// setRequestAttr receives the URI before the emptiness check below, so it also sees a URI
		// that is then rejected.
		setRequestAttr(requestURI);

		if(StringFunctions.isNullOrEmpty(requestURI))
			throw new XMLStreamException("Unexpected error: the request URI cannot be null or empty.");
		String response = "";
		AccessProfile profile = new AccessProfile();
		try{
			// The "Key1" property is read from the section named by the connector pool, with an
			// empty default, and split on commas into the array passed to process.
			String 		keys 	= ResSystem.getConfig().getProperty(getConnectorPoolName(), "Key1", "");
			String[]	parms 	= StringFunctions.asArrayOfStrings(keys, ",", false);

			if (DebuggingLog.willPrintDetailedInfo())
				DebuggingLog.printDetailedInfo(msgPrefix + " request message: " + soaMessage);
			
			profile.setRequesterIP(requesterIP);
			profile.setRequestURI(requestURI);
			// The profile is passed into process, and its state after this call (isSynchronous,
			// isRequestSucc) chooses the branch below.
			response = getPolicyInstance(getConnectorPoolName()).process(soaMessage, parms, profile);
			if (DebuggingLog.willPrintDetailedInfo())
				DebuggingLog.printDetailedInfo(msgPrefix + " response message: " + response);
		} catch (Exception ex){
			ResSystem.getLog().reportException(ex, ex.getLocalizedMessage());
			throw new XMLStreamException(ex.getLocalizedMessage(), ex);
		}
		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(msgPrefix + "END.");
		
		if(profile.isSynchronous()){
			try{
				String statusCode =
					response.substring(
							response.indexOf("<SoaStatusCode>") + "<SoaStatusCode>".length(), 
							response.indexOf("</SoaStatusCode>"));
				setStatusCode(statusCode);
			} catch (StringIndexOutOfBoundsException ex){
			}	
			
			return response;
		}
		else{	//for asynchronous call
			// An asynchronous call has no response body, so only the outcome is recorded: "0" when
			// the profile reports success, otherwise "1".
			setStatusCode(profile.isRequestSucc()?"0":"1");
			return null;
		}
	}
	
	public String stubProcess(String requestURI, String requestPayload) throws XMLStreamException {
		String msgPrefix = "SOAMessageWebService1::stubProcess() - ";
		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(msgPrefix + "START.");
		
		String requesterIP = getRequesterIP();
		if(StringFunctions.isNullOrEmpty(requestURI))
			throw new XMLStreamException("Unexpected error: the request URI cannot be null or empty.");
		setRequestAttr(requestURI);
		String response = "";
		AccessProfile profile = new AccessProfile();
		try{
			// Passing a null token builds the message without credentials; stubProcessWithAuth
			// passes its UsernameToken here instead.
			String soaMessage = buildSoaMessage(requestURI, requestPayload, null);
		
			String 		keys 	= ResSystem.getConfig().getProperty(getConnectorPoolName(), "Key1", "");
			String[]	parms 	= StringFunctions.asArrayOfStrings(keys, ",", false);
	
			if (DebuggingLog.willPrintDetailedInfo())
				DebuggingLog.printDetailedInfo(msgPrefix + " request message: " + soaMessage);

			profile.setRequesterIP(requesterIP);
			profile.setRequestURI(requestURI);
			response = getPolicyInstance(getConnectorPoolName()).process(soaMessage, parms, profile);
			if (DebuggingLog.willPrintDetailedInfo())
				DebuggingLog.printDetailedInfo(msgPrefix + " response message: " + response);
		} catch (Exception ex){
			ResSystem.getLog().reportException(ex, ex.getLocalizedMessage());
			throw new XMLStreamException(ex.getLocalizedMessage(), ex);
		}
		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(msgPrefix + "END.");
		
		// For status "0" the result is the text between CDATA_PREFIX and CDATA_SUFFIX. For
		// example, "<SoaStatusCode>0</SoaStatusCode><![CDATA[abc" followed by CDATA_SUFFIX yields
		// "abc". For any other status the result runs from "<SoaStatusCode>" through the end of
		// "</SoaErrors>".
		StringBuffer sb = new StringBuffer("");
		try{
			if(profile.isSynchronous()){
			  
			  	String statusCode =
			  		response.substring(
							response.indexOf("<SoaStatusCode>") + "<SoaStatusCode>".length(), 
							response.indexOf("</SoaStatusCode>"));
			    	
			  	if("0".equals(statusCode)){
					sb.append(
						response.substring(
								response.indexOf(CDATA_PREFIX) + CDATA_PREFIX.length(), 
								response.indexOf(CDATA_SUFFIX)));
					setStatusCode("0");
			  	}
				else{
					sb.append(
						response.substring(
								response.indexOf("<SoaStatusCode>"), 
								response.indexOf(SOA_ERRORS_END_NODE) + SOA_ERRORS_END_NODE.length()));
					setStatusCode("1");
				}
				return sb.toString();
			}
			else{	//for asynchronous call
				setStatusCode(profile.isRequestSucc()?"0":"1");
				return null;
			}
		} catch (StringIndexOutOfBoundsException ex){
			return response;
		}
	}
	
	public String stubProcessWithAuth(String requestURI, String requestPayload, UsernameToken userToken) throws XMLStreamException {
		String msgPrefix = "SOAMessageWebService1::stubProcess() - ";
		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(msgPrefix + "START.");
		
		if(StringFunctions.isNullOrEmpty(requestURI))
			throw new XMLStreamException("Unexpected error: the request URI cannot be null or empty.");

		setRequestAttr(requestURI);
		String response = "";
		AccessProfile profile = new AccessProfile();
		try{
			
			// The message description for the URI supplies the connector pool. If its transport is
			// null, a configuration error is thrown, which the catch below rethrows as
			// XMLStreamException.
			SoaMessageDescription smd = SOAFactory.getInstance().getSoaMessageDescription(requestURI);
			if(smd.getTransport() == null )
				throw SOAException.forConfigurationError("Transport configuration missed in SOAFactory Configuration. Pls check it by the request URI: " + requestURI);
			// The pool name must be stored here, before the configuration lookup and policy
			// selection below ask for it.
			setConnectorPoolName(smd.getTransport().getSoapDescription().getConnectorPoolName());
			
			String soaMessage = buildSoaMessage(requestURI, requestPayload, userToken);
		
			String 		keys 	= ResSystem.getConfig().getProperty(getConnectorPoolName(), "Key1", "");
			String[]	parms 	= StringFunctions.asArrayOfStrings(keys, ",", false);
	
			if (DebuggingLog.willPrintDetailedInfo())
				DebuggingLog.printDetailedInfo(msgPrefix + " request message: " + soaMessage);

			// Unlike the other two methods, the requester IP is read only after the description
			// lookup and message build have succeeded.
			profile.setRequesterIP(getRequesterIP());
			profile.setRequestURI(requestURI);
			response = getPolicyInstance(getConnectorPoolName()).process(soaMessage, parms, profile);
			if (DebuggingLog.willPrintDetailedInfo())
				DebuggingLog.printDetailedInfo(msgPrefix + " response message: " + response);
		} catch (Exception ex){
			ResSystem.getLog().reportException(ex, ex.getLocalizedMessage());
			throw new XMLStreamException(ex.getLocalizedMessage(), ex);
		}
		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(msgPrefix + "END.");
		
		StringBuffer sb = new StringBuffer("");
		try{
			// Extraction follows the same rules as in stubProcess: the CDATA body on status "0",
			// otherwise the status and error block.
			if(profile.isSynchronous()){
			  
			  	String statusCode =
			  		response.substring(
							response.indexOf("<SoaStatusCode>") + "<SoaStatusCode>".length(), 
							response.indexOf("</SoaStatusCode>"));
			    	
			  	if("0".equals(statusCode)){
					sb.append(
						response.substring(
								response.indexOf(CDATA_PREFIX) + CDATA_PREFIX.length(), 
								response.indexOf(CDATA_SUFFIX)));
					setStatusCode("0");
			  	}
				else{
					sb.append(
						response.substring(
								response.indexOf("<SoaStatusCode>"), 
								response.indexOf(SOA_ERRORS_END_NODE) + SOA_ERRORS_END_NODE.length()));
					setStatusCode("1");
				}
				return sb.toString();
			}
			else{	//for asynchronous call
				setStatusCode(profile.isRequestSucc()?"0":"1");
				return null;
			}
		} catch (StringIndexOutOfBoundsException ex){
			return response;
		}
	}
	
}
