/*
 * Sends a request through SOACommand and waits for the reply, or takes a preset message as the
 * reply without sending anything. sendMessage chooses how to read the reply. SOAP replies are used
 * as returned unless the request's approach is BO or BOByUserToken, and a command built from a
 * string payload gets the raw reply string. Otherwise SOA errors raise SOAException, and the reply
 * payload is unmarshalled into responseClass or deserialized to match the request's payload type.
 * Callers read the result through getCastorModelResponse after execute returns.
 */
package com.zalroren.soa.message.command;

import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAMessage;
import com.zalroren.soa.message.SOAPMessage;
import com.zalroren.soa.message.castormodels.base.SoaResponsePayloadType;
import com.zalroren.soa.message.castormodels.common.CastorModelInterface;
import com.zalroren.soa.proxy.SecurityOptions;

import java.io.StringReader;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Two-way Synchronous Message executer. Send a message to the SOA and wait for
 * the response.
 * 
 */
public class SOASendReceiveMessageCommand 
	extends SOACommand {

	/**
	 * When non-null, sendMessage uses this as the reply and never calls sendReceive.
	 */
	private SOAMessage presetMessage;
	/**
	 * Holds a SOAP response object, a raw string or a SoaResponsePayloadType, depending on the
	 * path sendMessage took.
	 */
	private Object castorModelResponse;
	/**
	 * Target type for XML unmarshalling; the string-payload constructor leaves it null because
	 * those replies are returned as raw strings.
	 */
	private Class	responseClass;

	/**
	 * Create a SendReceiveMessageCommand with the XML formatted CastorModelInterface object.
	 */
	public SOASendReceiveMessageCommand(
		String requestUri,
		SecurityOptions securityOptions,
		CastorModelInterface castorModel,
		Class responseClass) {
		
		super(requestUri, securityOptions, castorModel);
		setResponseClass(responseClass);
	}

	/**
	 * Create a SendReceiveMessageCommand with an existing SOAMessage, which is
	 * used as the response instead of sending the request.
	 * 
	 * @param requestUri
	 * @param castorModel
	 * @param responseClass
	 * @param presetMessageIn
	 */
	protected SOASendReceiveMessageCommand(
			String requestUri,
			SecurityOptions securityOptions,
			CastorModelInterface castorModel,
			Class responseClass,
			SOAMessage presetMessageIn) {

		// Runs the public constructor first so the response class is set, then stores the preset
		// reply.
		this(requestUri, securityOptions, castorModel, responseClass);
		setPresetMessage(presetMessageIn);
	}
	
	/**
	 * Create a SendReceiveMessageCommand with the String formatted payload.
	 */
	public SOASendReceiveMessageCommand(
		String requestUri,
		SecurityOptions securityOptions,
		String payload) {
		
		super(requestUri, securityOptions, payload);
	}

	/**
	 * Get the response message from the SOA.
	 * 
	 */
	public Object getCastorModelResponse() {
		return castorModelResponse;
	}
	
	private Class getResponseClass() {
		return responseClass;
	}

	private SOAMessage getPresetMessage() {
		return presetMessage;
	}

	/**
	 * Send message to SOA and wait for the response messase.
	 * 
	 * @see com.zalroren.soa.message.command.SOACommand#sendMessage(SOAMessage)
	 */
	@Override
	protected Command sendMessage(
		SOAMessage soaMessage)
		throws SOAException, ValidationException, MarshalException {

		SOAMessage soaMessageResponse = getPresetMessage();
		
		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo("SOASendReceiveMessageCommand::sendSOAMessage(..) - The request messsage: "
					+soaMessage.formatAsDisplayString());
		}
		
		if (soaMessageResponse == null) {
			// A real round trip happens only when no preset reply exists; the request is still
			// fully prepared and logged either way.
			soaMessageResponse = soaMessage.sendReceive();
		}

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo("SOASendReceiveMessageCommand::sendSOAMessage(..) - The response message: "
					+soaMessageResponse.formatAsDisplayString());
		}
		
		// The parsed SOAP response is used directly only when both messages are SOAP and the
		// approach is not one of the two BO variants.
		if ((soaMessageResponse instanceof SOAPMessage) && (soaMessage instanceof SOAPMessage)
				&& !"BO".equalsIgnoreCase(((SOAPMessage)soaMessage).getApproach())
				&& !"BOByUserToken".equalsIgnoreCase(((SOAPMessage)soaMessage).getApproach())) {

			setCastorModelResponse(((SOAPMessage)soaMessageResponse).getResponse());
		} else {
			
			String responseTarget = soaMessageResponse.getPayload();
			
			// String-payload commands get the reply payload untouched, with no check for SOA
			// errors.
			if (!StringFunctions.isNull(getPayload())) {
				
				setCastorModelResponse(responseTarget);
				
			} else {
				
				// Errors are checked before parsing, so a failed reply raises SOAException instead
				// of an unmarshal error.
				if (soaMessageResponse.hasSoaErrors()) {
					
					throw SOAException.fromBadStatusSoaMessage(soaMessageResponse);
				}

				SoaResponsePayloadType soaResponsePayload = null;
				// Follows the request's payload type: a "BO,N" request expects an XML reply of
				// responseClass, and anything else expects a serialized SoaResponsePayloadType.
				if (isXmlPayloadType(soaMessage.getPayloadType())) {
					soaResponsePayload = (SoaResponsePayloadType)Unmarshaller.unmarshal(getResponseClass(), new StringReader(responseTarget));
				} else {
					
					soaResponsePayload = deserialize(responseTarget);
				}
				
				setCastorModelResponse(soaResponsePayload);	
			}
			
		}
		
		// Returns this command so the caller can read getCastorModelResponse.
		return this;
	}
	
	private void setCastorModelResponse(Object castorModelResponse) {

		this.castorModelResponse = castorModelResponse;
	}

	private void setResponseClass(Class responseClass) {
		this.responseClass = responseClass;
	}

	private void setPresetMessage(SOAMessage presetMessage){

		this.presetMessage = presetMessage;
	}
}
