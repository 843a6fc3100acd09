package com.zalroren.soa.message;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.esb.soap.connector.ConnectorSoap;
import com.zalroren.soa.proxy.UserToken;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

/**
 * SOAPMessage is for SOAP type web services.
 * One instance of SOAPMessage is a SOA message instance in the course of a SOA transaction.
 */
public class SOAPMessage extends SOAMessage {
	/**
	 * The "...ByUserToken" variants send a user token built from getUserName() and getPassword();
	 * the plain ones pass none.
	 */
	private String approach;	// selects the send mechanism, e.g. "BO", "Axis2Stub", "AxiOM" or "Axis" (optionally "...ByUserToken")
	private String accessPoint;
	private String stubClass;
	private String method;
	private String nameSpace;
	private SOAPModel soapModel;
	private Object response;
	
	/**
	 * GetResponse - invoke results of the call.
	 * @return Object - invoke results
	 */
	public Object getResponse() {
		return response;
	}
	/**
	 * SetResponse for response of any invocation.
	 * @param anObject - generic object
	 */
	public void setResponse(Object anObject) {
		response = anObject;
	}
	
	/**
	 * GetSoapModel - an object represent SOAP model in message.
	 * @return SOAPModel - a java castor/AXIS serializable object 	
	 */
	public SOAPModel getSoapModel() {
		return soapModel;
	}
	/**
	 * SetSoapModel - set an SOAPModel object for SOA message
	 * @param aModel - 	a java castor/AXIS serializable object 
	 */
	public void setSoapModel(SOAPModel aModel) {
		soapModel = aModel;
	}
	/**
	 * getApproach - get the approach for the prepared message.
	 * @return String
	 */
	public String getApproach() {
		return approach;
	}
	/**
	 * setApproach - set the approach for the prepared message,
	 * which determines which approach or mechanism will be used to send message. 
	 * @param anApproach - String value naming the approach
	 */
	public void setApproach(String anApproach) {
		approach = anApproach;
	}
	/**
	 * getAccessPoint - get the access point for SOAP request/message,
	 * the SOAP model's access point takes precedence when it is set.
	 * @return String
	 */
	public String getAccessPoint() {
		// The model's access point wins only when it is non-null and non-empty. For example, a
		// model value of "" falls back to this message's own access point.
		SOAPModel model = getSoapModel();
		if (model != null) {
			String modelAccessPoint = getSoapModel().getAccessPoint();
			if (!StringFunctions.isNullOrEmpty(modelAccessPoint)) {
				return modelAccessPoint;
			} else {
				return accessPoint;
			}
		} else {
			return accessPoint;
		}
	}
	/**
	 * setAccessPoint - set the access point for SOAP message,
	 * access point normally is a string representation for service container,
	 * it could be a URI string. 
	 * @param anAccessPoint - a String value to with target service container address
	 */
	public void setAccessPoint(String anAccessPoint) {
		accessPoint = anAccessPoint;
	}
	/**
	 * getStubClass - get the stub class for Axis 2 client.
	 * @return String a valid stub class name with package
	 */
	public String getStubClass() {
		return stubClass;
	}
	/**
	 * setStubClass - set the stub class for Axis 2 client
	 * @param aStub - a valid name of stub class.
	 */
	public void setStubClass(String aStub) {
		stubClass = aStub;
	}
	/**
	 * getMethod - get method name to be invoked
	 * @return String - name of method to be invoked. 
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * setMethod - 
	 * @param aMethod - method name to be invoke for SOAP message. 
	 */
	public void setMethod(String aMethod) {
		method = aMethod;
	}
	/**
	 * getNameSpace -	for AXIS 1.0 SOAP
	 * @return String	for AXIS 1.0 SOAP
	 */
	public String getNameSpace() {
		return nameSpace;
	}
	/**
	 * setNameSpace -	for AXIS 1.0 SOAP
	 * @param aNamespace -	for AXIS 1.0 SOAP
	 */
	public void setNameSpace(String aNamespace) {
		nameSpace = aNamespace;
	}
	/**
	 * Send - sends the message using the configured approach without waiting for a response.
	 * @see com.zalroren.soa.message.SOAMessage#send()
	 * @throws SOAException
	 */
	@Override
	public void send() throws SOAException {
		String returnInfo = "SOAPMessage::send() - ";
		ConnectorSoap axisConnector = null;
		com.zalroren.soa.proxy.UserToken token = null;
		
		try {
			// Approach names match case-insensitively, so "bo" and "BO" pick the same branch; any
			// unlisted name ends in a configuration error.
			if ("BO".equalsIgnoreCase(approach)) {	// which represent a common interface for all SOAP service access.
				if (DebuggingLog.willPrintDetailedInfo()) {
					DebuggingLog.printDetailedInfo(returnInfo + "sending this: " + getPayload());
				}
				// Order matters: encrypt, then compress, then marshal, so the marshalled string
				// carries the processed payload. sendReceive undoes this in reverse order: unzip,
				// then decrypt.
				encryptPayload(true);
				zipPayload();				
				String soaMsgStr = marshal();
				axisConnector = ConnectorSoap.getInstance();
				// token is still null here, so the plain approaches send no credentials; only the
				// "...ByUserToken" branches build one.
				axisConnector.resSend(getConnectorPoolName(), getAccessPoint(), soaMsgStr, token);
			}
			else if ("BOByUserToken".equalsIgnoreCase(approach)) {	// which represent a common interface for all SOAP service access.
				// for debugging purpose
				if (DebuggingLog.willPrintDetailedInfo()) {
					DebuggingLog.printDetailedInfo(returnInfo + "sending this: " + getPayload());
				}
				encryptPayload(true);
				zipPayload();				
				String soaMsgStr = marshal();
				com.zalroren.soa.proxy.UserToken userToken = new com.zalroren.soa.proxy.UserToken();
				userToken.setUserName(getUserName());
				userToken.setPassword(getPassword());
				axisConnector = ConnectorSoap.getInstance();
				axisConnector.resSend(getConnectorPoolName(), getAccessPoint(), soaMsgStr, userToken);
				
			} 
			else if ("Axis2Stub".equalsIgnoreCase(approach)) { 
				axisConnector = ConnectorSoap.getInstance();
				// Axis2 stub calls take the parameter types and objects from the SOAP model, so a
				// model must be set for this approach.
				axisConnector.axis2StubSend(getConnectorPoolName(), getAccessPoint(), getStubClass(), getMethod(), getSoapModel().getParamTypes(), getSoapModel().getParamObjs(), token);
			} 
			else if ("Axis2StubByUserToken".equalsIgnoreCase(approach)) {
				com.zalroren.soa.proxy.UserToken userToken = new com.zalroren.soa.proxy.UserToken();
				userToken.setUserName(getUserName());
				userToken.setPassword(getPassword());
				axisConnector = ConnectorSoap.getInstance();
				axisConnector.axis2StubSend(getConnectorPoolName(), getAccessPoint(), getStubClass(), getMethod(), getSoapModel().getParamTypes(), getSoapModel().getParamObjs(), userToken);
				
			} else if ("AxiOM".equalsIgnoreCase(approach)) {
				axisConnector = ConnectorSoap.getInstance();
				// AxiOM sends the SOAP model's payload, not this message's own payload, and skips
				// the encrypt, zip and marshal steps.
				axisConnector.axiOMSend(getConnectorPoolName(), getAccessPoint(), getSoapModel().getPayload(), token);
				
			} 
			else if ("AxiOMByUserToken".equalsIgnoreCase(approach)) {
				com.zalroren.soa.proxy.UserToken userToken = new com.zalroren.soa.proxy.UserToken();
				userToken.setUserName(getUserName());
				userToken.setPassword(getPassword());
				axisConnector = ConnectorSoap.getInstance();
				axisConnector.axiOMSend(getConnectorPoolName(), getAccessPoint(), getSoapModel().getPayload(), userToken);
			} 
			else if ("Axis".equalsIgnoreCase(approach)) {
				// Axis 1 calls name the operation by a QName built from the namespace and method,
				// and use the model's registry types rather than its parameter types.
				javax.xml.namespace.QName name = new javax.xml.namespace.QName(getNameSpace(), getMethod());
				axisConnector = ConnectorSoap.getInstance();
				axisConnector.axisSend(getConnectorPoolName(), getAccessPoint(), name, 
						    getSoapModel().getRegistryTypes(), getSoapModel().getParamObjs(), token);
			}
			else if ("AxisByUserToken".equalsIgnoreCase(approach)) {
				com.zalroren.soa.proxy.UserToken userToken = new com.zalroren.soa.proxy.UserToken();
				userToken.setUserName(getUserName());
				userToken.setPassword(getPassword());
				javax.xml.namespace.QName name = new javax.xml.namespace.QName(getNameSpace(), getMethod());
				axisConnector = ConnectorSoap.getInstance();
				axisConnector.axisSend(getConnectorPoolName(), getAccessPoint(), name, 
					    getSoapModel().getRegistryTypes(), getSoapModel().getParamObjs(), userToken);
			}
			else {
				throw SOAException.forConfigurationError("unknown approach: " + approach);
			}
		} catch (ServiceException e) {
			// Each failure is rethrown as an SOAException, so callers see one exception type
			// whatever the connector raised.
			throw SOAException.forInitializationError(returnInfo + "initialize axis client fialed. Reason: " + e.getLocalizedMessage());
		} catch (java.rmi.RemoteException e) {
			throw SOAException.forInitializationError(returnInfo + "initialize client or invoke webservice failed. Reason: " + e.getLocalizedMessage());
		} catch (Exception e) {
			throw SOAException.forMiscError(returnInfo + e.getLocalizedMessage() + ". This shouldnot suppose to be happened!");
		}
		
	}
	/**
	 * SendReceive - sends the message using the configured approach and returns the response message.
	 * @see com.zalroren.soa.message.SOAMessage#sendReceive()
	 * @return SOAMessage
	 * @throws SOAException
	 */
	@Override
	public SOAMessage sendReceive() throws SOAException {
		String returnInfo = "SOAPMessage::sendReceive() - ";
		ConnectorSoap axisConnector;
		com.zalroren.soa.proxy.UserToken token = null;
		// A fresh message carries the reply. The BO approaches fill it by unmarshalling; the
		// others store only the raw result through setResponse and leave its payload unset.
		SOAPMessage returnMsg = new SOAPMessage();
		
		try {
			if ("BO".equalsIgnoreCase(approach)) { 
			    if (DebuggingLog.willPrintDetailedInfo())
					DebuggingLog.printDetailedInfo(returnInfo + "the request payload is: " + getPayload());

				encryptPayload(true);
				zipPayload();				
				String soaMsgStr = marshal();
				axisConnector = ConnectorSoap.getInstance();
				String soaMsgReceived = axisConnector.resSendRecieve(getConnectorPoolName(), getAccessPoint(), getURI(), soaMsgStr, token);
				// The reply must be unmarshalled before the pool name is copied and the payload is
				// unzipped and decrypted, because unmarshalling fills the message from the
				// received string.
				returnMsg.unmarshal(soaMsgReceived); // it could throw an unmarshal exception. 
				// The new message has no pool name of its own, so it takes the request's pool name
				// before its payload is processed.
				returnMsg.setConnectorPoolName(getConnectorPoolName());				
				// Unzip before decrypt, the reverse of the request side's encrypt-then-zip.
				returnMsg.unzipPayload();
				returnMsg.decryptPayload(true);
								
			    if (DebuggingLog.willPrintDetailedInfo())
				    DebuggingLog.printDetailedInfo(returnInfo + "the response payload is: " + returnMsg.getPayload());
			}
			else if ("BOByUserToken".equalsIgnoreCase(approach)) {
				if (DebuggingLog.willPrintDetailedInfo())
					DebuggingLog.printDetailedInfo(returnInfo + "the request payload is: " + getPayload());

				// The token is built from this message's user name and password before the payload
				// is encrypted, zipped and marshalled.
				com.zalroren.soa.proxy.UserToken userToken = new com.zalroren.soa.proxy.UserToken();
				userToken.setUserName(getUserName());
				userToken.setPassword(getPassword());
				encryptPayload(true);
				zipPayload();				
				String soaMsgStr = marshal();
				axisConnector = ConnectorSoap.getInstance();
				String soaMsgReceived = axisConnector.resSendRecieve(getConnectorPoolName(), getAccessPoint(), getURI(), soaMsgStr, userToken); 
				returnMsg.unmarshal(soaMsgReceived); // it could throw an unmarshal exception. 
				returnMsg.setConnectorPoolName(getConnectorPoolName());				
				returnMsg.unzipPayload();
				returnMsg.decryptPayload(true);
								
				if (DebuggingLog.willPrintDetailedInfo())
					DebuggingLog.printDetailedInfo(returnInfo + "returning received : " + returnMsg.getPayload());
				
			} 
			else if ("Axis2Stub".equalsIgnoreCase(approach)) {
				axisConnector = ConnectorSoap.getInstance();
				// The stub result is returned as is, without unmarshalling or decryption.
				Object response = axisConnector.axis2StubSendRecieve(getConnectorPoolName(), getAccessPoint(), getStubClass(), getMethod(), getSoapModel().getParamTypes(), getSoapModel().getParamObjs(), token);
				returnMsg.setResponse(response);
			} 
			else if ("Axis2StubByUserToken".equalsIgnoreCase(approach)) {
				com.zalroren.soa.proxy.UserToken userToken = new com.zalroren.soa.proxy.UserToken();
				userToken.setUserName(getUserName());
				userToken.setPassword(getPassword());
				
				axisConnector = ConnectorSoap.getInstance();
				Object response = axisConnector.axis2StubSendRecieve(getConnectorPoolName(), getAccessPoint(), getStubClass(), getMethod(), getSoapModel().getParamTypes(), getSoapModel().getParamObjs(), userToken);				
				returnMsg.setResponse(response);
				
			} else if ("AxiOM".equalsIgnoreCase(approach)) {
				axisConnector = ConnectorSoap.getInstance();
				Object response = axisConnector.axiOMSendRecieve(getConnectorPoolName(), getAccessPoint(), getSoapModel().getPayload(), token);				
				returnMsg.setResponse(response);
				
			} 
			/*AxiOMByUserToken: which is implemented to provide an user name token based approach for service access.*/
			else if ("AxiOMByUserToken".equalsIgnoreCase(approach)) {
				com.zalroren.soa.proxy.UserToken userToken = new com.zalroren.soa.proxy.UserToken();
				userToken.setUserName(getUserName());
				userToken.setPassword(getPassword());

				axisConnector = ConnectorSoap.getInstance();
				Object response = axisConnector.axiOMSendRecieve(getConnectorPoolName(), getAccessPoint(), getSoapModel().getPayload(), userToken);	
				returnMsg.setResponse(response);
			} 
			/*Axis: which is implemented to support AXIS 1.0*/
            else if ("Axis".equalsIgnoreCase(approach)) {
			    javax.xml.namespace.QName name = new javax.xml.namespace.QName(getNameSpace(), getMethod());
				axisConnector = ConnectorSoap.getInstance();
				Object response = axisConnector.axisSendRecieve(getConnectorPoolName(), getAccessPoint(), name, 
					    getSoapModel().getRegistryTypes(), getSoapModel().getParamObjs(), token);					
			    returnMsg.setResponse(response);
		    }
            /*AxisByUserToken, which is implemented to allow an user name token based service access.*/
            else if ("AxisByUserToken".equalsIgnoreCase(approach)) {
			    com.zalroren.soa.proxy.UserToken userToken = new com.zalroren.soa.proxy.UserToken();
			    userToken.setUserName(getUserName());
			    userToken.setPassword(getPassword());
			    javax.xml.namespace.QName name = new javax.xml.namespace.QName(getNameSpace(), getMethod());	
				axisConnector = ConnectorSoap.getInstance();
				Object response = axisConnector.axisSendRecieve(getConnectorPoolName(), getAccessPoint(), name, 
					    getSoapModel().getRegistryTypes(), getSoapModel().getParamObjs(), userToken);	
			    returnMsg.setResponse(response);
		    }
            else {
				throw SOAException.forConfigurationError("unknown approach: " + approach);
            }
		} catch (ServiceException e) {
			// Each failure is logged here before it is rethrown, unlike send(), which only
			// rethrows.
			ResSystem.getLog().reportException(e, "initialize AXIS client failed.");
			throw SOAException.forInitializationError(returnInfo + "initialize AXIS client failed. Reason: " + e.getMessage());
		} catch (java.rmi.RemoteException e) {
			ResSystem.getLog().reportException(e, "initialize client or invoke webservice failed.");
			throw SOAException.forInitializationError(returnInfo + "initialize client or invoke webservice failed. Reason: " + e.getMessage());
		} catch (Exception e) {
			ResSystem.getLog().reportException(e, "unexpected exception happened.");
			throw SOAException.forMiscError(returnInfo + e.getMessage() + ". This should not suppose to be happened!");			
		}		
		// Only reached when a branch succeeded; every failure leaves by an exception.
		return returnMsg;
	}

}
