package com.zalroren.soa.message;

import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.esb.socket.connector.ConnectorSocket;

/**
 * SOASockMessage is a SOA message to communicate with backend via socket.
 */
public class SOASockMessage extends SOAMessage {

	/**
	 * Constructor -
	 */
	public SOASockMessage() {
		super();
	}

	/**
	 * Send - Fires message without waiting for a response.
	 * 
	 * @see SOAMessage#send()
	 */
	@Override
	public void send() throws SOAException {
		String returnInfo = "SOASockMessage::send() - ";

		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(returnInfo + "sending this: "
					+ getPayload());

		checkAsynchronous();		
		encryptPayload(true);
		zipPayload();				
		// send, no response is expected
		String sMsg = marshal();
		ConnectorSocket.getInstance().send(getConnectorPoolName(),
				sMsg.getBytes());
	}

	/**
	 * SendReceive - Fires off the message and waits for a response.
	 * 
	 * @see SOAMessage#sendReceive()
	 */
	@Override
	public SOAMessage sendReceive() throws SOAException {

		String returnInfo = "SOASockMessage::sendReceive() - ";

		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(returnInfo + "sending this: "
					+ getPayload());

		// do  a synchronous call - otherwise wouldnt be in this method
		checkSynchronous();
		
		//encrypt / compress original message
		encryptPayload(true);
		zipPayload();

		byte[] msgBytes = null;
		String soaMsg = marshal();

		// send and wait until we get a response.
		try {
			msgBytes = ConnectorSocket.getInstance().sendReceive(
					getConnectorPoolName(), soaMsg.getBytes());
		} catch (RuntimeException sae) {
			// rethrow
			throw sae;
		}

		// no messageBytes = ex. timeout while awaiting server response
		if (msgBytes == null) {

			SOAException timeOutEx = SOAException
					.forTimeoutError(returnInfo
							+ "timeout or other error encountered while awaiting response.");

			if (DebuggingLog.willPrintDetailedInfo())
				DebuggingLog.printDetailedInfo(returnInfo
						+ "no response throwing: " + timeOutEx);
			throw timeOutEx;
		}

		// we have bytes, turn them into a SOAMessage
		String receivedXMLSOAMsg = new String(msgBytes);

		// we have xml, turn it into a SOAMessage or an Exception, then throw
		// or return.
		SOAMessage recMsg = new SOASockMessage();

		try {
			recMsg.unmarshal(receivedXMLSOAMsg);
		} catch (SOAException soaEx) {
			throw soaEx;
		}
		recMsg.setConnectorPoolName(this.getConnectorPoolName());
		
		recMsg.unzipPayload();
		recMsg.decryptPayload(true);
		

		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(returnInfo
					+ "returning received SOAMessage: " + recMsg.toString());

		// if completion status of infrastructure is not OK, throw
		// SOAException
		if (recMsg.getSoaStatusCode() > 0) {
			SOAException soaEx = SOAException.fromBadStatusSoaMessage(recMsg);
			
			if (DebuggingLog.willPrintDetailedInfo())
				DebuggingLog.printDetailedInfo(returnInfo
						+ "received bad status soa message throwing: " + soaEx);				
			throw soaEx;
		}
		return recMsg;
	}

}
