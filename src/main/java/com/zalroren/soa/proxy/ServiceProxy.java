/*
 * Gives callers one shared entry point for sending SOA request messages, either one-way or waiting
 * for a response. initialize must run before any send: it loads configuration, the message log and
 * the date policy through ResSystem, then starts the SOAFactory client, and shutdown stops that
 * client. Each send or sendReceive call wraps its target URI, payload and optional SecurityOptions
 * in a command object. It then runs that command through a new SOACommandProcessor bound to the
 * requester id, so this class keeps no per-request state.
 */
package com.zalroren.soa.proxy;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAFactory;
import com.zalroren.soa.message.castormodels.common.CastorModelInterface;
import com.zalroren.soa.message.command.SOACommandProcessor;
import com.zalroren.soa.message.command.SOASendMessageCommand;
import com.zalroren.soa.message.command.SOASendReceiveMessageCommand;

import java.io.FileNotFoundException;

public class ServiceProxy {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null; the protected
	 * constructor still lets subclasses create further instances.
	 */
	private static ServiceProxy instance = new ServiceProxy();
	protected ServiceProxy() {
	}
	
	public static ServiceProxy getInstance() {
		return instance;
	}
	
	/**
	 * Runs the four setup steps in this fixed order; an exception from any step stops the
	 * remaining ones, which leaves later parts such as the SOA client unstarted.
	 */
	public void initialize(String configFile) throws FileNotFoundException, SOAException, Exception {
		ResSystem.initializeConfigurationFrom(configFile);
		ResSystem.initializeMessageLog();
		ResSystem.initializeDatePolicy();
		SOAFactory.initClient();
	}
	
	public void shutdown() {
		SOAFactory.shutdownClient();
	}
	
	/**
	 * Delegates with null for SecurityOptions, and the shorter sendReceive overloads follow the
	 * same pattern; how null is handled is left to the command classes.
	 */
	public void send(String requesterId, String requestUri, CastorModelInterface requestCastor) throws SOAException {
		send(requesterId, null, requestUri, requestCastor);
	}
	
	public void send(String requesterId, String requestUri, String content) throws SOAException {
		send(requesterId, null, requestUri, content);
	}
	
	public void send(String requesterId, SecurityOptions so, String requestUri, CastorModelInterface requestCastor) throws SOAException {
		// The level check skips the logging call entirely when detailed output is off.
		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo("ServiceProxy::send(..) - start to send a SOA request message.");
		}
		SOASendMessageCommand sendCommand = new SOASendMessageCommand(requestUri, so, requestCastor);
		// A fresh processor per call ties this execution to the given requester id and carries
		// nothing over between calls.
		SOACommandProcessor cp = new SOACommandProcessor(requesterId);
		cp.execute(sendCommand);
		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo("DispatchProxy::send(..) - end to send a SOA request message.");
		}
	}
	
	public void send(String requesterId, SecurityOptions so, String requestUri, String content) throws SOAException {
		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo("DispatchProxy::send(..) - start to send a SOA request message.");
		}
		SOASendMessageCommand sendCommand = new SOASendMessageCommand(requestUri, so, content);
		SOACommandProcessor cp = new SOACommandProcessor(requesterId);
		cp.execute(sendCommand);
		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo("DispatchProxy::send(..) - end to send a SOA request message.");
		}
	}
	
	public Object sendReceive(String requesterId, String requestUri, String content) throws SOAException {
		return sendReceive(requesterId, null, requestUri, content);
	}
	
	public Object sendReceive(String requesterId, String requestUri, CastorModelInterface requestCastor, Class responseCastorClazz) throws SOAException {
		return sendReceive(requesterId, null, requestUri, requestCastor, responseCastorClazz);
	}
	
	public Object sendReceive(String requesterId, SecurityOptions so, String requestUri, String content) throws SOAException {
		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo("ServiceProxy::sendReceive(..) - start to send a SOA request message.");
		}
		SOASendReceiveMessageCommand sendCommand = new SOASendReceiveMessageCommand(requestUri, so, content);
		SOACommandProcessor cp = new SOACommandProcessor(requesterId);
		// The processor's return value is cast back to the send-receive command, so execute must
		// return that command type or a ClassCastException follows; the response is then read from
		// the returned object.
		sendCommand = (SOASendReceiveMessageCommand) cp.execute(sendCommand);
		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo("ServiceProxy::sendReceive(..) - end and receive a SOA request message.");
		}
		return sendCommand.getCastorModelResponse();
	}
	
	public Object sendReceive(String requesterId, SecurityOptions so, String requestUri, CastorModelInterface requestCastor, Class responseCastorClazz) throws SOAException {
		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo("ServiceProxy::sendReceive(..) - start to send a SOA request message.");
		}
		// Unlike the string form, this command also receives responseCastorClazz alongside the
		// model payload.
		SOASendReceiveMessageCommand sendCommand = new SOASendReceiveMessageCommand(requestUri, so, requestCastor, responseCastorClazz);
		SOACommandProcessor cp = new SOACommandProcessor(requesterId);
		sendCommand = (SOASendReceiveMessageCommand) cp.execute(sendCommand);
		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo("ServiceProxy::sendReceive(..) - end and receive a SOA request message.");
		}
		return sendCommand.getCastorModelResponse();
	}
	
}
