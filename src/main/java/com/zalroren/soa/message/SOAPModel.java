package com.zalroren.soa.message;

import com.zalroren.esb.soap.connector.AXISRegistryType;
import com.zalroren.soa.message.castormodels.common.CastorModelInterface;

import java.io.Writer;

import org.apache.axiom.om.OMElement;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * SOAPModel class is those basic properties required for SOAP message wrapping/processing.
 * a normal SOAP web service invocation shall be described by accessPointURL/Method and payload
 *
 */
public class SOAPModel implements CastorModelInterface {

	private AXISRegistryType[] registryTypes;
	private OMElement payload;
	private Class[] paramTypes;
	private Object[] paramObjs;
	private String accessPoint; 	// address of serv/container
	
	/**
	 * getAccessPoint - get access point for a SOAP request
	 * @return String - access path to point for a SOAP web service, internet address, IP+service, URI, URL..
	 */
	public String getAccessPoint() {
		return accessPoint;
	}
	/**
	 * setAccessPoint set the access point for SOAP request/ msg.
	 * @param anAccessPoint - String - access path to point for a SOAP web service.
	 */
	public void setAccessPoint(String anAccessPoint) {
		accessPoint = anAccessPoint;
	}
	/**
	 * getRegistryTypes - get registry types to mark the types of parameters.
	 * @return AXISRegistryType[] - types of each parameter
	 */
	public AXISRegistryType[] getRegistryTypes() {
		return registryTypes;
	}
	/**
	 * setRegistryTypes - set registry types for given invocation information
	 * @param aTypes - AXISRegistryType[] - types of each parameter
	 */
	public void setRegistryTypes(AXISRegistryType[] aTypes) {
		registryTypes = aTypes;
	}
	/**
	 * getPayload - a possible wrapper for SOAP payload
	 * @return OMElement - generally an OM Element, which could be processed by AXIOM. 
	 */
	public OMElement getPayload() {
		return payload;
	}
	/**
	 * setPayload - set payload for a SOAP message, normally it's an OM element object for a SOAP message.
	 * @param aPayload - OMElement payload
	 */
	public void setPayload(OMElement aPayload) {
		payload = aPayload;
	}
	/**
	 * getParamTypes - param types for service call.
	 * @return Class[] - param types
	 */
	public Class[] getParamTypes() {
		return paramTypes;
	}
	/**
	 * setParamTypes
	 * @param aClass - param types for service call
	 */
	public void setParamTypes(Class[] aClass) {
		paramTypes = aClass;
	}
	/**
	 * GetParamObjs - a list of param objects for service call.
	 * @return Object[] - param objects
	 */
	public Object[] getParamObjs() {
		return paramObjs;
	}
	/**
	 * setParamObjs
	 * @param anObjList - Object List
	 */
	public void setParamObjs(Object[] anObjList) {
		paramObjs = anObjList;
	}	
	/**
	 * isValid -- determine whether this SOAP model is valid and could be used to generate
	 * a valid SOAP call.
	 * 
	 * @return boolean - valid or not
	 */
	public boolean isValid() {
		return false;
	}
	/* (non-Javadoc)
	 * @see com.zalroren.soa.message.castormodels.common.CastorModelInterface#marshal(java.io.Writer)
	 */
	public void marshal(Writer aWriter) throws MarshalException,
			ValidationException {		
	}

	/* (non-Javadoc)
	 * @see com.zalroren.soa.message.castormodels.common.CastorModelInterface#validate()
	 */
	public void validate() throws ValidationException {
		
	}

}
