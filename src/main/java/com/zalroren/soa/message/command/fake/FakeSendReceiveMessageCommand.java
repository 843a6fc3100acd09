package com.zalroren.soa.message.command.fake;

import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAMessage;
import com.zalroren.soa.message.castormodels.base.SoaResponsePayloadType;
import com.zalroren.soa.message.castormodels.common.CastorModelInterface;
import com.zalroren.soa.message.command.Command;
import com.zalroren.soa.message.command.SOACommand;
import com.zalroren.soa.proxy.SecurityOptions;

import java.io.StringReader;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Two-way Synchronous Message executer. Send a message to the FakeSOA and wait
 * for the response through the SOAClientProcessor. The response payload is
 * unmarshalled as XML.
 * 
 */
public class FakeSendReceiveMessageCommand extends SOACommand {

	private SOAMessage presetMessage;
	private Object castorModelResponse;
	private Class 	responseClass;
	
	/**
	 * Create a SendReceiveMessageCommand with the CastorModelInterface object.
	 */
	public FakeSendReceiveMessageCommand(
		String requestUri,
		CastorModelInterface castorModel,
		Class responseClass) {
		
		// This always uses empty security options, so no user token is applied.
		super(requestUri, new SecurityOptions(), castorModel);
		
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
	protected FakeSendReceiveMessageCommand(
			String requestUri,
			CastorModelInterface castorModel,
			Class responseClass,
			SOAMessage presetMessageIn) {
		
		this(requestUri, castorModel, responseClass);
		setPresetMessage(presetMessageIn);
	}
	
	/**
	 * Get the response message from the FakeSOA.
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
	 * Send message to FakeSOA and wait for the response message.
	 * 
	 * @see com.zalroren.soa.message.command.SOACommand#sendMessage(SOAMessage)
	 */
	@Override
	protected Command sendMessage(
		SOAMessage soaMessage)
		throws SOAException, ValidationException, MarshalException {

		SOAMessage soaMessageResponse = getPresetMessage();
		
		String responseTarget = null;
		// Without a preset message, the request is processed in-process by the shared
		// SOAClientProcessor. That processor returns a message only for synchronous requests.
		if (soaMessageResponse == null) {
			SOAClientProcessor clientProcessor = SOAClientProcessor.getInstance();
			soaMessageResponse = clientProcessor.execute(soaMessage);
		}
		
		responseTarget = soaMessageResponse.getPayload();

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo("SOASendReceiveMessageCommand::sendSOAMessage() - Response Payload: "
				+ responseTarget+".");
		}
		
		// The payload is always unmarshalled as XML, whatever the payload type.
		SoaResponsePayloadType soaResponsePayload = (SoaResponsePayloadType)Unmarshaller.unmarshal(getResponseClass(), new StringReader(responseTarget));	
		// The response is stored before the error check, so it stays readable even when the
		// exception below is thrown.
		setCastorModelResponse(soaResponsePayload);
		
		if (soaMessageResponse.hasSoaErrors()) {
			
			throw SOAException.fromBadStatusSoaMessage(soaMessageResponse);
		}
		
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
