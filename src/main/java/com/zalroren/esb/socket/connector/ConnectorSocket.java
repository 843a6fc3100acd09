/*
 * Holds one lazily created connector that starts socket listeners and sends messages to named
 * servers, either waiting for the reply or not. Listeners go into a static registry that shutdown
 * closes as a group. Send failures are not thrown to callers: each exception type is logged under
 * its own connector code, and a synchronous send then yields null.
 */
package com.zalroren.esb.socket.connector;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.message.common.TransactionParsingException;
import com.zalroren.esb.base.ListenerProcessor;
import com.zalroren.esb.socket.base.ServerConnection;
import com.zalroren.esb.socket.base.SocketConnectionException;
import com.zalroren.esb.socket.base.SocketListener;
import com.zalroren.esb.socket.base.SocketListeners;
import com.zalroren.esb.socket.base.SynchronousClient;
import com.zalroren.esb.socket.base.PayloadException;
import com.zalroren.esb.socket.base.AsynchronousClientConnection;

import java.io.IOException;
import java.net.UnknownHostException;

public class ConnectorSocket {
	private static ConnectorSocket instance = null;
	/**
	 * Created when the class loads and shared by every caller, so listeners added here stay
	 * reachable even without calling getInstance.
	 */
	private static SocketListeners socketListeners = new SocketListeners();

	private static final String businessTransactionsSection = "BusinessTransactions";
	private static final String listenerStartedCode = "SOCKCONN01";
	private static final String shutdownCode = "SOCKCONN02";
	private static final String listenerFailedCode = "SOCKCONN03";
	private static final String unknownHostCode = "SOCKCONN11";
	private static final String instantiationCode = "SOCKCONN12";
	private static final String ioErrorCode = "SOCKCONN13";
	private static final String receiveErrorCode = "SOCKCONN14";
	private static final String sendErrorCode = "SOCKCONN15";
	private static final String parseErrorCode = "SOCKCONN16";


	private ConnectorSocket() {
		return;
	}
	public static SocketListeners getSocketListeners() {
		return socketListeners;
	}
	public void shutdown() {
		ResSystem.getLog().note("I", shutdownCode, "shutting down Socket Listeners.");
		getSocketListeners().closeListeners();
	}
	/**
	 * Synchronized so that threads calling this at the same time cannot each create their own
	 * instance.
	 */
	public static synchronized ConnectorSocket getInstance() {
		if (instance == null) {
			instance = new ConnectorSocket();
		}
		return instance;
	}
	/**
	 * Returns false after logging if any step throws. The processor is initialised and given its
	 * statistics name before the listener is built around it.
	 */
	public boolean createListener(String framework, ListenerProcessor processModule, String socketName, int listeningPortNumber, int priority) {
		SocketListener newListener = null;
		try {
			processModule.init(framework);
			processModule.setStatsName(socketName);
			// Every listener reads its settings from the BusinessTransactions section and accepts
			// connections as ServerConnection.
			newListener = new SocketListener(framework, processModule, socketName, listeningPortNumber, businessTransactionsSection, ServerConnection.class);
			newListener.startWithPriority(priority);
			ResSystem.getLog().note("I", listenerStartedCode, "Socket Listener: "+socketName
				+" started while listening on port: "+String.valueOf(listeningPortNumber));
			// Registration comes only after a successful start, so a listener that fails to start
			// is never registered.
			getSocketListeners().addListener(socketName, newListener);
		} catch (Exception e) {
			ResSystem.getLog().note("E", listenerFailedCode, "Create Socket Listener: "+socketName+" failed.");
			ResSystem.getLog().reportException(e, "Failure creating "+socketName+" object for: "+framework);
			return false;
		}
	return true;
	}
	/**
	 * Sends a message to the named server and waits for its reply.
	 *
	 * @return the reply, or null if the exchange failed
	 */
	public byte[] sendReceive(String serverName, byte[] outboundMessage) {
		byte[] inboundMessage = null;
		try {
			// UnknownHostException extends IOException, so its catch must stay above the
			// IOException catch or the code will not compile.
			inboundMessage = SynchronousClient.exchangeBytes(serverName, outboundMessage);
		} catch (PayloadException e) {
			logMsg("E", receiveErrorCode, "Failure occurred on socket receiving : ", e);
		} catch (SocketConnectionException e) {
			logMsg("E", sendErrorCode, "Failure occurred on socket sending : ", e);
		} catch (TransactionParsingException e) {
			logMsg("E", parseErrorCode, "Failure occurred on message parsing : ", e);
		} catch (InstantiationException e) {
			logMsg("E", instantiationCode, "Failure occurred on socket instantiation : ", e);
		} catch (UnknownHostException e) {
			logMsg("E", unknownHostCode, "Failure occurred on unknown socket host : ", e);
		} catch (IOException e) {
			logMsg("E", ioErrorCode, "Failure occurred on IO operation : ", e);
		} catch (Exception e) {
			logMsg("E", "UNKNOWN", "Failure occurred on unexpected reason : ", e);
		}
		return inboundMessage;
	}
	/**
	 * Sends a message to the named server without waiting for a reply.
	 */
	public void send(String serverName, byte[] outboundMessage) {
		try {
			AsynchronousClientConnection.sendMessage(serverName, outboundMessage);
		} catch (SocketConnectionException e) {
			logMsg("E", sendErrorCode, "Failure occurred on socket sending : ", e);
		} catch (InstantiationException e) {
			logMsg("E", instantiationCode, "Failure occurred on socket instantiation : ", e);
		} catch (UnknownHostException e) {
			logMsg("E", unknownHostCode, "Failure occurred on unknown socket host : ", e);
		} catch (Exception e) {
			logMsg("E", "UNKNOWN", "Failure occurred on unexpected reason : ", e);
		}
	}
	/**
	 * For "E" or "W" with an exception, the exception's message is appended in brackets. Only "E"
	 * also reports the whole exception, using the plain msg. Any exception raised while logging is
	 * swallowed, so a failed log entry never reaches the sender.
	 */
	public static void logMsg(String type, String id, String msg, Exception e) {
		try {
			String text = msg;
			if (type.equals("E") || type.equals("W")) {
				if (e != null) {
					text += " [" + e.getMessage() + "].";
					if (type.equals("E")) {
						ResSystem.getLog().reportException(e, msg);
					}
				}
			}
			ResSystem.getLog().note(type, id, text);
		} catch (Exception ee) {
		}
	}

}
