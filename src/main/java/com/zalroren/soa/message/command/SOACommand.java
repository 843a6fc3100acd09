/*
 * Builds an outgoing SOA message from either a ready-made string payload or a Castor model, then
 * hands it to a subclass's sendMessage for delivery. execute asks SOAFactory for a message bound
 * to the request URI and the processor's requester id, looks up the connector pool's PayloadType,
 * and stamps the requester IP and credentials. It then fills the payload: a string payload wins, a
 * SOAPModel is attached whole, and other models are marshalled to XML or serialized depending on
 * the payload type. Castor validation and marshal failures become SOAException. Security options
 * are used by the first execute call and then cleared.
 */
package com.zalroren.soa.message.command;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.ObjectFunctions;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.soa.deployment.RepositoryDeployer;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAFactory;
import com.zalroren.soa.message.SOAMessage;
import com.zalroren.soa.message.SOAMessageLibraryConstants;
import com.zalroren.soa.message.SOAPMessage;
import com.zalroren.soa.message.SOAPModel;
import com.zalroren.soa.message.castormodels.base.SoaResponsePayloadType;
import com.zalroren.soa.message.castormodels.common.CastorModelInterface;
import com.zalroren.soa.message.security.ACLFactory;
import com.zalroren.soa.proxy.SecurityOptions;
import com.zalroren.soa.proxy.UserToken;

import java.io.Serializable;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * A class defines the basic behaviors of the Command.
 * 
 */
public abstract class SOACommand implements Command, SOAMessageLibraryConstants{

	private String requestUri;
	private CastorModelInterface castorModel;
	/**
	 * Set only by the string constructor; when non-null it is sent as-is and the Castor model is
	 * ignored.
	 */
	private String payload;
	/**
	 * Read for a UserToken under the "UserToken" property; set to null once the first message has
	 * been prepared.
	 */
	private SecurityOptions securityOptions;
	/**
	 * Create a command can deal with the request message with XML formatted
	 * CastorModelInterface Object.
	 * 
	 */
	public SOACommand(
		String requestUri,
		SecurityOptions securityOptions,
		CastorModelInterface castorModel) {
		
		setRequestUri(requestUri);
		setCastorModel(castorModel);
		setSecurityOptions(securityOptions);
	}

	/**
	 * Create a command can deal with the request message with the String
	 * formatted CastorModelInterface Object.
	 * 
	 */
	public SOACommand(
		String requestUri,
		SecurityOptions securityOptions,
		String payload) {
		
		setRequestUri(requestUri);
		setPayload(payload);
		setSecurityOptions(securityOptions);
	}
	
	/**
	 * Determines the payload type is XML or not.
	 * 
	 * @param payloadType a comma sperated string to define the special format of the payload.
	 * @return a boolean that indicates the payload is XML of not.
	 */
	protected boolean isXmlPayloadType(String payloadType){
	    
        // Expects at least two comma-separated tokens: "BO,N" yields true and "BO,Y" false, while
        // a single token such as "BO" would throw at index 1.
        String[] payloadType_tokens = StringFunctions.asArrayOfStrings(payloadType, ",", false);
		if (("BO".equalsIgnoreCase(payloadType_tokens[0])) &&
			("N".equalsIgnoreCase(payloadType_tokens[1]))) {
		    return true;
		}
		
	    return false;
	}
	
	/**
	 * Apply the security setting to each SOAMessage, which is going to be sent.
	 * 
	 */
	private void applyMessageSettings(SOAMessage soaMessage){

		// Zipping is decided per connector pool through ACLFactory, so the message must already
		// know its pool name.
		soaMessage.setIsZipped(ACLFactory.getInstance().isZipped(true, soaMessage.getConnectorPoolName()));
		
		UserToken token = null;
		// Without options, or without a token, the message keeps whatever credentials SOAFactory
		// gave it.
		if(getSecurityOptions() == null){
		} else
			if (getSecurityOptions().getProperties().get("UserToken") != null){
				token = (UserToken)getSecurityOptions().getProperties().get("UserToken");
				soaMessage.setUsername(token.getUserName());
				soaMessage.setUserPassword(token.getPassword());
				soaMessage.setNonce(token.getNonce());
				soaMessage.setCreated(token.getCreated());
			}
		// Because the options are cleared here, a second execute on the same command sets no token
		// credentials.
		setSecurityOptions(null);
	}
	
	/**
	 * Get a no-loop local IP address
	 * 
	 */
	public static String getLocalIPAddress(){

		try {
			// Walks every interface and returns the first IPv4 address on an interface not named
			// "lo"; IPv6 addresses are skipped.
			for (Enumeration interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
				NetworkInterface nic = (NetworkInterface) interfaces.nextElement();
				
		        for (Enumeration addresses = nic.getInetAddresses(); addresses.hasMoreElements();) {
		        	InetAddress address = (InetAddress) addresses.nextElement();
		        	if (address == null) {
		        		continue;
		        	}
		            if (address instanceof Inet4Address) {
		            	
		            	if (!"lo".equals(nic.getName())) {
		            		return address.getHostAddress();
		            	}
		            }
		        }
		    }
		} catch (SocketException e) {
		}
		// Reached when enumeration throws SocketException or no interface qualifies, so the
		// requester IP becomes an empty string.
		ResSystem.getLog().note("no availible IP address be found.");
		return "";
	}
	
	/**
	 * Send the request of this command based on the special type of
	 * CommandProcessor. It support any subclass of SOACommandProcessor.
	 * 
	 * @see com.zalroren.soa.message.command.CommandProcessor#execute(Command)
	 */
	public Command execute(CommandProcessor commandProcessor)
		throws SOAException {
        
		SOAMessage soaMessage = null;
		String payloadType = null;
		try {
			
			// The cast requires a SOACommandProcessor or a subclass; its requester id is bound
			// into the message.
			soaMessage = SOAFactory.getInstance().getSOAMessage(getRequestUri(), ((SOACommandProcessor) commandProcessor).getRequesterId());
			
			payloadType = ResSystem.getConfig().getProperty(soaMessage.getConnectorPoolName(), "PayloadType");
			// A missing PayloadType for the pool is treated as a wrong pool name, so nothing is
			// sent.
			if (StringFunctions.isNullOrEmpty(payloadType)) {
				throw SOAException.forConfigurationError(
					"Configuration error with the request URI: "
						+ getRequestUri() + ". "
						+ "Reason: wrong connector pool name defined in SOAFactory Configuration."
						+" Connector Pool Name: "+soaMessage.getConnectorPoolName());
			}
			
			soaMessage.setPayloadType(payloadType);
			soaMessage.setRequesterIp(getLocalIPAddress());
			// Runs after the pool is known and before the debug log, which reports the zip flag
			// set here.
			applyMessageSettings(soaMessage);

			if (DebuggingLog.willPrintDetailedInfo()) {
				DebuggingLog.printDetailedInfo("The payload type of this request message is '"
						+payloadType
						+"'. This message is "
						+(soaMessage.isZipped()? "zipped and " : "not zipped and ")
						+(soaMessage.useEncryption(true)? "encrypted." : "not encrypted."));
			}
			
			// A string payload takes precedence; the Castor model is used only when no payload
			// string was given.
			if (!StringFunctions.isNull(getPayload())) {
				
				soaMessage.setPayload(getPayload());
				
			} else {
				
				String str = "";
				StringWriter stringWriter = null;
				// A SOAPModel goes to the message whole instead of becoming a payload string,
				// which requires the message to be a SOAPMessage.
				if (getCastorModel() instanceof SOAPModel) {
					SOAPModel soapModel = (SOAPModel)getCastorModel();
					((SOAPMessage)soaMessage).setSoapModel(soapModel);
				} else {
					stringWriter = new StringWriter();
					// With "BO,N" the model is marshalled to XML; any other payload type sends the
					// encoded form from serialize.
					if (isXmlPayloadType(payloadType)) {
						getCastorModel().marshal(stringWriter);
						str = stringWriter.getBuffer().toString();
					} else {
						
						str = serialize(getCastorModel());
					}
					
					soaMessage.setPayload(str);
				}
				
			}

			// The subclass decides whether this is a one-way send or a request that waits for a
			// reply.
			return sendMessage(soaMessage);
			
		} catch (org.exolab.castor.xml.ValidationException e) {
			// Castor exceptions from marshalling or from the subclass are rethrown as
			// SOAException, keeping only the message text.
			throw SOAException.forValidationError(e.getMessage());
		} catch (org.exolab.castor.xml.MarshalException e) {
			throw SOAException.forMarshalError(e.getMessage());
		}
		
	}

	private CastorModelInterface getCastorModel() {
		return castorModel;
	}
	
	private String getRequestUri() {
		return requestUri;
	}
	
	/**
	 * Delivers the prepared message; Castor exceptions it throws are converted by execute.
	 */
	protected abstract Command sendMessage(SOAMessage soaMessage) 
		throws SOAException, org.exolab.castor.xml.ValidationException, org.exolab.castor.xml.MarshalException;
	
	private void setCastorModel(CastorModelInterface castorModel) {
		this.castorModel = castorModel;
	}

	private void setRequestUri(String requestUri) {
		this.requestUri = requestUri;
	}

	protected String serialize(CastorModelInterface castorModel) 
		throws SOAException {
		
		String encodedString = "";
		try {
			// Uses the repository deployer's class loader. Any exception, including a
			// ClassCastException when the model is not Serializable, becomes a marshal error.
			encodedString = ObjectFunctions.serialized((Serializable)castorModel, RepositoryDeployer.getInstance().getClassLoader());
		}catch (Exception ex) {
			throw SOAException.forMarshalError(ex.getLocalizedMessage());
		}
		
		return encodedString;
	}
	
	protected SoaResponsePayloadType deserialize(String encodedString) throws SOAException {

		SoaResponsePayloadType objectModel = null;
		try {
			// Counterpart of serialize for replies: it decodes with the same class loader and
			// casts to SoaResponsePayloadType, and any failure, a wrong type included, becomes a
			// marshal error.
			objectModel = (SoaResponsePayloadType)ObjectFunctions.deSerialized(encodedString, RepositoryDeployer.getInstance().getClassLoader());
		}catch (Exception ex) {
			throw SOAException.forMarshalError(ex.getLocalizedMessage());
		}
		
		return objectModel;
	}
	
	protected String getPayload() {
		return payload;
	}

	protected void setPayload(String payload) {
		this.payload = payload;
	}
	
	protected SecurityOptions getSecurityOptions() {
		return securityOptions;
	}
	
	protected void setSecurityOptions(SecurityOptions securityOptions) {
		this.securityOptions = securityOptions;
	}
}
