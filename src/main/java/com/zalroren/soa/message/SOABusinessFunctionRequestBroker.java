package com.zalroren.soa.message;

import org.apache.commons.codec.binary.Base64;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.esb.base.AccessProfile;
import com.zalroren.soa.proxy.DispatchProxy;
import com.zalroren.soa.proxy.SecurityOptions;

/**
 * <p>
 * This class provides the base function for any business function
 * request broker(BFRB).
 * </p>
 * the message parser should activate this broker's handle() method
 * by creating an sub-class of this broker's instance downward.
 */
public abstract class SOABusinessFunctionRequestBroker {

	/**
	 * Constructor.
	 */
	public SOABusinessFunctionRequestBroker() {
		// do nothing.
	}

	/**
	 * @return Returns the requesterId.
	 */
	public String getRequesterId() {
		return this.requesterId;
	}

	/**
	 * @param requesterId
	 *            The requesterId to set.
	 */
	protected void setRequesterId(String requesterId) {
		this.requesterId = requesterId;
	}

	/**
	 * <p>
	 * Handles a specific business transaction request(and reply). This method must
	 * be implemented in subclass of this broker.
	 * </p>
	 * 
	 * @param payload
	 *            The payload that contains the specific business logic which will
	 *            be interpreted by the broker dynamically.
	 * @return The response to the request in payload.
	 * @throws SOAException
	 */
	public abstract String handle(String payload) throws SOAException;

	/**
	 * @param payload which is a XML String
	 * @param accessProfile which contains the selected access option
	 * @return generated payload which is a formated XML String
	 * @throws SOAException
	 */
	public String handle(String payload, AccessProfile accessProfile) throws SOAException { return null;}

	/**
	 * @return Returns the appRegistryName.
	 */
	public String getAppRegistryName() {
		return this.appRegistryName;
	}

	/**
	 * @param appRegistryName
	 *            The appRegistryName to set.
	 */
	public void setAppRegistryName(String appRegistryName) {
		this.appRegistryName = appRegistryName;
	}

	/**
	 * validates the AppRegistryKey set in the property file.
	 * @return true, if the AppRegistry exists, false otherwise
	 */
	public boolean validateAppRegistryKey() {
		return !StringFunctions.isNullOrEmpty(ResSystem.getConfig().getProperty(
				getAppRegistryName(), "PayloadType", ""));
	}

	/**
	 * Checks if current registryName's payload type is BO
	 * @return true, if payload type is BO, false otherwise
	 */
	public boolean isBOPayloadType() {
		String[] payloadTypeparts=getPayloadTypeParts();
		return  "BO".equalsIgnoreCase(payloadTypeparts[0]);
	}
	
	/**
	 * Checks if current registryName's payload type is AMF
	 * @return true, if payload type is AMF, false otherwise
	 */
	public boolean isAMFPayloadType() {
		String[] payloadTypeparts=getPayloadTypeParts();
		return  "NBO".equalsIgnoreCase(payloadTypeparts[0]);
	}	
	
	/**
	 * check current registryName's payload whether is serializable
	 * @return
	 */
	public boolean isSerializable(){
		if(isBOPayloadType()){
			String isSerializable=getPayloadTypeParts()[1];
			if("Y".equalsIgnoreCase(isSerializable) || "Yes".equalsIgnoreCase(isSerializable)){
				return true;
			}
			return false;
		}else{
			return false;
		}
	}
	
	/**
	 * check the current registryName's payload whether has standard
	 * @return
	 */
	public boolean hasAMFStandard(){
		if(isAMFPayloadType()){
			String isSerializable=getPayloadTypeParts()[1];
			if("Y".equalsIgnoreCase(isSerializable) || "Yes".equalsIgnoreCase(isSerializable)){
				return true;
			}
			return false;
		}else{
			return false;
		}

	}
	
	/**
	 * get the current registryName's payload standard
	 * @return
	 */
	public String getAMFStandard(){
		//check whether has standard
		if(hasAMFStandard()){
			String[] partsArray=getPayloadTypeParts();
			//If AMF payload has standard, it array length will 3-len.
			if(partsArray.length==3){
				return getPayloadTypeParts()[2];
			}else{
				return null;
			}
		}else{
			return null;
		}
	}

	/**
	 * get the PayloadType parts by split separator "," 
	 * @return String[]
	 */
	private String[] getPayloadTypeParts() {
		String payloadType=ResSystem.getConfig().getProperty(
				getAppRegistryName(), "PayloadType", "");
		return StringFunctions.asArrayOfStrings(payloadType, ",", false);
	}
	
	/**
	 * Gets the SecurityOptions
	 */
	public SecurityOptions getSecurityOptions() {
		return this.securityOptions;
	}

	/**
	 * Sets the SecurityOptions
	 * 	 
	 */
	public void setSecurityOptions(SOAMessage soaMessage) {
		if(soaMessage.useSecurity() && soaMessage.getUserName() != null && soaMessage.getPassword() != null) {
			this.securityOptions = new SecurityOptions();
			this.securityOptions.setUserName(soaMessage.getUserName());
			this.securityOptions.setPassword(new String( new Base64().decode(soaMessage.getPassword())));
		}
	}
	
	/**
	 * Returns a DispatchProxy instance associated with this BS app.
	 * @return DispatchProxy
	 */
	public DispatchProxy getDispatchProxyInstance(){
		DispatchProxy dpp = DispatchProxy.getInstance();
		dpp.setAppRegistryName(getAppRegistryName());
		return dpp;
	}
	
	/*
	 * name of the bs app
	 * used by getDispatchProxyInstance()
	 */
	private String appRegistryName;

	/*
	 * security option
	 */
	private SecurityOptions securityOptions = null;

	/**
	 * Id of the requester. If null, then the requester
	 * is unknown.
	 */
	private String requesterId;

}

// End of file
