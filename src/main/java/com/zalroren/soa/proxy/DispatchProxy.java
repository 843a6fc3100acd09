/*
 * Sends request messages to SOA services and, for synchronous services, returns the response.
 * dispatchMessage picks a route by the request's runtime type. Castor models and strings are
 * wrapped in send or send-receive commands run by an SOACommandProcessor. Byte arrays go straight
 * to a socket or MQ connector pool named in the service's message description. That description
 * comes from SOAFactory by request URI, and its synchronous flag decides whether a reply is
 * awaited. initialize opens the MQ pool when configured to, shutdown closes it, and the
 * FromChannel methods address a channel directly without any description.
 */
package com.zalroren.soa.proxy;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.message.common.TransactionParsingException;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.esb.mq.connector.ConnectorMQ;
import com.zalroren.esb.socket.base.SocketMessage;
import com.zalroren.esb.socket.connector.ConnectorSocket;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAFactory;
import com.zalroren.soa.message.castormodels.base.SoaMessageDescription;
import com.zalroren.soa.message.castormodels.common.CastorModelInterface;
import com.zalroren.soa.message.command.SOACommandProcessor;
import com.zalroren.soa.message.command.SOASendMessageCommand;
import com.zalroren.soa.message.command.SOASendReceiveMessageCommand;

import java.io.Serializable;
import java.util.StringTokenizer;

public class DispatchProxy implements Serializable {
	private static final long serialVersionUID = 7093653515154668775L;
	/**
	 * Created eagerly when the class loads, so getInstance needs no lock.
	 */
	private static DispatchProxy instance = new DispatchProxy();
	
	/**
	 * Configuration section that holds PayloadType. The object is a shared singleton, so setting
	 * this changes payload handling for every later byte-stream dispatch.
	 */
	private String appRegistryName = "";

	private DispatchProxy() {
	}

	public static DispatchProxy getInstance() {
		return instance;
	}

	protected String getAppRegistryName() {
		return appRegistryName;
	}

	public void setAppRegistryName(String appRegistryName) {
		this.appRegistryName = appRegistryName;
	}

	
	/**
	 * check if the payload is nbo stream
	 * 
	 * @return true,if nbo stream
	 */
	private boolean isNboPayload() {
		// Only the first listed payload type counts. With the default "BO,N" the first entry is
		// "BO", so byte payloads sent over a socket get wrapped by encodeMessage.
		return "NBO".equalsIgnoreCase(getPayloadTypes()[0]);
	}

	/**
	 * check if using simple socket transport
	 * 
	 * @param soaMessageDescription
	 * @return true,if the socket transport is using
	 */
	private boolean isSocketTransport(
			SoaMessageDescription soaMessageDescription) {
		return "SOCKET".equalsIgnoreCase(soaMessageDescription.getTransport()
				.getTransportInUse());
	}

	/**
	 * check if using mq transport
	 * 
	 * @param soaMessageDescription
	 * @return true ,if mq transport is using
	 */
	private boolean isMqTransport(SoaMessageDescription soaMessageDescription) {
		return "MQ".equalsIgnoreCase(soaMessageDescription.getTransport()
				.getTransportInUse());
	}

	/**
	 * get the payload type from resource properties
	 * 
	 * @return supported payload type
	 */
	private String[] getPayloadTypes() {
		// Read from configuration on every call rather than cached, and split on commas.
		return StringFunctions.asArrayOfStrings(ResSystem.getConfig()
				.getProperty(appRegistryName, "PayloadType", "BO,N"), ",",
				false);
	}

	/**
	 * initialize Dispatchproxy,if use MQ transport.
	 * 
	 * @throws SOAException
	 */
	public void initialize() throws SOAException {
		String logPrefix = "DispatchProxy::initialize() - ";
		// if I am supposed to get transport objects initialized for sending
		// messages
		// via MQ, as driven by properties...
		if (isMqTransportInUse()
				&& (ResSystem.getConfig().getBooleanProperty("SoaMqClient",
						"InitializeMQTransport", false))) {
			// A failed pool setup is logged and then thrown, so the caller of initialize sees it.
			if (!ConnectorMQ.getInstance().initConnection("SoaMqClient")) {
				// failure to make pooled connections for this requester
				ResSystem.getLog()
						.note(
								logPrefix
										+ "failure initializing SOA MQ messaging. Aborting");
				throw SOAException
						.forInitializationError(
								logPrefix
										+ "failed to initialize ConnectorMQ");
			} else {
				ResSystem.getLog().note(
						logPrefix + "initialized SOA MQ messaging okay.");
			}
		}
	}

	/**
	 * Check if MQ transport is used
	 * 
	 * @return true, if MQ is one of the configured transports
	 */
	private static boolean isMqTransportInUse() {
		String transportsInUse = ResSystem.getConfig().getProperty("SoaClient", "TransportInUse");

		// Tokens are split on commas only and compared whole. A value such as "SOCKET,MQ" matches,
		// but a token with spaces around it, such as " MQ", does not.
		StringTokenizer st = new StringTokenizer(transportsInUse, ",");

		// loop through tokenized transports; when eventually we find
		// a string that matches (ignoring case) we have a positive result
		// and need go no further
		boolean isMqInUse = false;
		while (st.hasMoreElements()) {
			if ("MQ".equalsIgnoreCase((String) st.nextElement())) {
				isMqInUse = true;
				break;
			}
		}

		return isMqInUse;
	}

	/**
	 * shutdown mq connection pool
	 */
	public void shutdown() {
		String logPrefix = "DispatchProxy::shutdown() - ";
		// if I am supposed to get transport objects shutdown for sending
		// messages
		// via MQ, as driven by properties...
		if (ResSystem.getConfig().getBooleanProperty("SoaMqClient",
				"InitializeMQTransport", false)) {
			ConnectorMQ.shutdown();

			ResSystem.getLog().note(
					logPrefix + "shutdown of SOA MQ messaging requested.");
		}
	}

	/**
	 * Send castor model request message
	 * 
	 * @param requesterName
	 * @param securityOptions
	 * @param requestUri
	 * @param requestBean
	 * @throws SOAException
	 */
	private void sendCastorModel(String requesterName,
			SecurityOptions securityOptions, String requestUri,
			CastorModelInterface requestBean) throws SOAException {
		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog
					.printDetailedInfo("DispatchProxy::send(..) - start to send a SOA request message.");
		}

		// One-way send: the command is executed and no response is read.
		SOASendMessageCommand sendMessageCommand = new SOASendMessageCommand(
				requestUri, securityOptions, requestBean);
		SOACommandProcessor commandProcessor = new SOACommandProcessor(
				requesterName);
		commandProcessor.execute(sendMessageCommand);

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog
					.printDetailedInfo("DispatchProxy::send(..) - end to send a SOA request message.");
		}
	}

	/**
	 * Send string request message
	 * 
	 * @param requesterName
	 * @param securityOptions
	 * @param requestUri
	 * @param payload
	 * @throws SOAException
	 */
	private void sendString(String requesterName,
			SecurityOptions securityOptions, String requestUri, String payload)
			throws SOAException {
		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog
					.printDetailedInfo("DispatchProxy::send(..) - start to send a SOA request message.");
		}

		SOASendMessageCommand sendMessageCommand = new SOASendMessageCommand(
				requestUri, securityOptions, payload);
		SOACommandProcessor commandProcessor = new SOACommandProcessor(
				requesterName);
		commandProcessor.execute(sendMessageCommand);

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog
					.printDetailedInfo("DispatchProxy::send(..) - end to send a SOA request message.");
		}
	}

	/**
	 * Send and receive string message
	 * 
	 * @param requesterName
	 * @param securityOptions
	 * @param requestUri
	 * @param payload
	 * @throws SOAException
	 */
	private Object sendReceiveString(String requesterName,
			SecurityOptions securityOptions, String requestUri, String payload)
			throws SOAException {
		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog
					.printDetailedInfo("DispatchProxy::sendReceive(..) - start to send a SOA request message.");
		}
		SOASendReceiveMessageCommand sendReceiveMessageCommand = new SOASendReceiveMessageCommand(
				requestUri, securityOptions, payload);
		SOACommandProcessor commandProcessor = new SOACommandProcessor(
				requesterName);
		// The processor returns the executed command, and the response is read from it; the cast
		// relies on execute handing back the same command type.
		sendReceiveMessageCommand = (SOASendReceiveMessageCommand) commandProcessor
				.execute(sendReceiveMessageCommand);

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog
					.printDetailedInfo("DispatchProxy::sendReceive(..) - end and receive a SOA response message.");
		}

		// No response class is given for string payloads, unlike sendReceiveCastorModel.
		return sendReceiveMessageCommand.getCastorModelResponse();
	}

	/**
	 * Send and receive castor model request message
	 * 
	 * @param requesterName
	 * @param securityOptions
	 * @param requestUri
	 * @param requestBean
	 * @throws SOAException
	 */
	private Object sendReceiveCastorModel(String requesterName,
			SecurityOptions securityOptions, String requestUri,
			CastorModelInterface requestBean, Class responseClass)
			throws SOAException {
		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog
					.printDetailedInfo("DispatchProxy::sendReceive(..) - start to send a SOA request message.");
		}

		SOASendReceiveMessageCommand sendReceiveMessageCommand = new SOASendReceiveMessageCommand(
				requestUri, securityOptions, requestBean, responseClass);
		SOACommandProcessor commandProcessor = new SOACommandProcessor(
				requesterName);
		sendReceiveMessageCommand = (SOASendReceiveMessageCommand) commandProcessor
				.execute(sendReceiveMessageCommand);

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog
					.printDetailedInfo("DispatchProxy::sendReceive(..) - end and receive a SOA response message.");
		}

		return sendReceiveMessageCommand.getCastorModelResponse();
	}

	/**
	 * dispatch message with castor model,string or byte[]
	 * @param requesterName
	 * @param requestUri
	 * @param requestBean
	 * @param responseClass
	 * @throws SOAException
	 */
	public Object dispatchMessage(String requesterName, String requestUri,
			Object requestBean, Class responseClass) throws SOAException {
		// The instanceof tests fix the routing order. A null request matches none of them and is
		// rejected as an unsupported format, like any other type.
		if (requestBean instanceof CastorModelInterface) {
			// This overload always passes null security options.
			return routeCastorModel(requesterName, null, requestUri,
					(CastorModelInterface) requestBean, responseClass);
		} else if (requestBean instanceof byte[]) {
			// Byte arrays never carry security options, in either overload.
			return routeBytes(requesterName, requestUri, (byte[]) requestBean);
		} else if (requestBean instanceof String) {
			return routeString(requesterName, null, requestUri,
					(String) requestBean);
		} else {
			throw SOAException
					.forValidationError("not supported format of request message.");
		}
	}

	/**
	 * Dispatch message with security options
	 *
	 * @param requesterName
	 * @param securityOptions
	 * @param requestUri
	 * @param requestBean
	 * @param responseClass
	 * @throws SOAException
	 */
	public Object dispatchMessage(String requesterName,
			SecurityOptions securityOptions, String requestUri,
			Object requestBean, Class responseClass) throws SOAException {
		if (requestBean instanceof CastorModelInterface) {
			return routeCastorModel(requesterName, securityOptions, requestUri,
					(CastorModelInterface) requestBean, responseClass);
		} else if (requestBean instanceof byte[]) {
			return routeBytes(requesterName, requestUri, (byte[]) requestBean);
		} else if (requestBean instanceof String) {
			return routeString(requesterName, securityOptions, requestUri,
					(String) requestBean);
		} else {
			throw SOAException
					.forValidationError("not supported format of request message.");
		}
	}

	private Object routeCastorModel(String requesterName,
			SecurityOptions securityOptions, String requestUri,
			CastorModelInterface requestBean, Class responseClass)
			throws SOAException {
		// The description's synchronous flag decides the result: the response object for
		// synchronous services, or null once an asynchronous message has been sent.
		if (SOAFactory.getInstance().getSoaMessageDescription(requestUri)
				.getIsSynchronous()) {
			return sendReceiveCastorModel(requesterName, securityOptions,
					requestUri, requestBean, responseClass);
		} else {
			sendCastorModel(requesterName, securityOptions, requestUri,
					requestBean);

			return null;
		}
	}

	private Object routeString(String requesterName,
			SecurityOptions securityOptions, String requestUri, String requestBean)
			throws SOAException {
		// The same synchronous rule as routeCastorModel, applied to string payloads.
		if (SOAFactory.getInstance().getSoaMessageDescription(requestUri)
				.getIsSynchronous()) {
			return sendReceiveString(requesterName, securityOptions, requestUri,
					requestBean);
		} else {
			sendString(requesterName, securityOptions, requestUri,
					requestBean);

			return null;
		}
	}


	private byte[] routeBytes(String requesterName, String requestUri,
			byte[] requestBean) throws SOAException {
		// The description is fetched once and passed on, so the send methods read the transport
		// and channel settings from it.
		SoaMessageDescription soaMessageDescription = SOAFactory.getInstance()
				.getSoaMessageDescription(requestUri);
		
		if (soaMessageDescription.getIsSynchronous()) {
			
			return sendReceiveBytes(requesterName, requestUri, requestBean,
					soaMessageDescription);
		} else {
			sendBytes(requesterName, requestUri, requestBean,
					soaMessageDescription);

			return null;
		}
	}

	/**
	 * Send a message in stream bytes
	 * 
	 * @param requesterName
	 * @param requestUri
	 * @param requestBean
	 * @param soaMessageDescription
	 * @throws SOAException
	 */
	private void sendBytes(String requesterName, String requestUri,
			byte[] requestBean, SoaMessageDescription soaMessageDescription)
			throws SOAException {

		String logPrefix = "DispatchProxy::send(..) - ";

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(logPrefix
					+ "start to send a byte stream message.");
		}

		// The transport name is used here only as a field for encodeMessage.
		String transport = soaMessageDescription.getTransport()
				.getTransportInUse();

		// Socket and MQ are separate ifs, but both compare the same single transport name, so at
		// most one runs. Any other transport name sends nothing and raises no error.
		if (isSocketTransport(soaMessageDescription)) {
			String channelName = soaMessageDescription.getTransport()
					.getSocketDescription().getConnectorPoolName();

			// verify the channel name configured for the requested service
			if (StringFunctions.isNullOrEmpty(channelName)) {
				// A missing or empty pool name stops the send before any bytes are built.
				throw SOAException
						.forConfigurationError(logPrefix
								+ "can't find a physical address of a destination by request uri "
								+ "(" + requestUri
								+ "), using channel name : " + channelName);
			}

			byte[] socketMessageBytes = null;

			// NBO payloads go out unchanged; other payload types are first wrapped in a
			// SocketMessage header.
			if (isNboPayload()) {
				socketMessageBytes = requestBean;
			} else {
				// Message id 0 and hasHeader false for a one-way send; sendReceiveBytes passes
				// true instead.
				socketMessageBytes = encodeMessage(channelName, requesterName,
						requestUri, transport, requestBean, 0, false);
			}

			// send using bytes...
			ConnectorSocket.getInstance()
					.send(channelName, socketMessageBytes);
		}

		if (isMqTransport(soaMessageDescription)) {
			// Over MQ only NBO payloads are accepted. Any other payload type is a configuration
			// error, because this path has no encoding step.
			if (isNboPayload()) {
				String channelName = soaMessageDescription.getTransport()
						.getMQDescription().getConnectorPoolName();

				// verify the channel name configured for the requested service
				if (StringFunctions.isNullOrEmpty(channelName)) {
					throw SOAException
							.forConfigurationError(logPrefix
									+ "can't find a physical address of a destination by request uri "
									+ "(" + requestUri
									+ "), using channel name : " + channelName);
				}

				try {
					ConnectorMQ.getInstance().send(channelName, requestBean);
				} catch (Exception ex) {
					// Any connector failure is rethrown as a communication SOAException that keeps
					// only the cause's message.
					throw SOAException.forCommunicationError(logPrefix
							+ ex.getMessage());
				}
			} else {
				throw SOAException.forConfigurationError(logPrefix
						+ "a byte stream message goes over MQ only with the payload type NBO, request uri ("
						+ requestUri + ")");
			}
		}

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(logPrefix
					+ "end to send a byte stream message.");
		}

	}

	private byte[] sendReceiveBytes(String requesterName, String requestUri,
			byte[] requestBean, SoaMessageDescription soaMessageDescription)
			throws SOAException {

		// Stays null when the transport is neither socket nor MQ.
		byte[] responseBytes = null;
		
		String logPrefix = "DispatchProxy::sendReceive(..) - ";

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(logPrefix
					+ "start to send a byte stream message.");
		}

		String transport = soaMessageDescription.getTransport()
				.getTransportInUse();

		// The same branch structure and channel checks as sendBytes, but each branch waits for and
		// keeps the reply bytes.
		if (isSocketTransport(soaMessageDescription)) {
			String channelName = soaMessageDescription.getTransport()
					.getSocketDescription().getConnectorPoolName();

			// verify the channel name configured for the requested service
			if (StringFunctions.isNullOrEmpty(channelName)) {
				throw SOAException
						.forConfigurationError(logPrefix
								+ "can't find a physical address of a destination by request uri "
								+ "(" + requestUri
								+ "), using channel name : " + channelName);
			}

			byte[] socketMessageBytes = null;

			if (isNboPayload()) {
				socketMessageBytes = requestBean;
			} else {
				// hasHeader is true on the request-reply path, while sendBytes passes false.
				socketMessageBytes = encodeMessage(channelName, requesterName,
						requestUri, transport, requestBean, 0, true);
			}

			// The raw reply is returned as it arrives, with no SocketMessage decoding.
			responseBytes = ConnectorSocket.getInstance().sendReceive(channelName, socketMessageBytes);
		}

		if (isMqTransport(soaMessageDescription)) {
			if (isNboPayload()) {
				String channelName = soaMessageDescription.getTransport()
						.getMQDescription().getConnectorPoolName();

				// verify the channel name configured for the requested service
				if (StringFunctions.isNullOrEmpty(channelName)) {
					throw SOAException
							.forConfigurationError(logPrefix
									+ "can't find a physical address of a destination by request uri "
									+ "(" + requestUri
									+ "), using channel name : " + channelName);
				}

				try {
					// The same -1 argument is passed by sendReceiveFromChannel.
					responseBytes = ConnectorMQ.getInstance().sendReceive(channelName,
							requestBean, -1);
				} catch (Exception ex) {
					throw SOAException.forCommunicationError(logPrefix
							+ ex.getMessage());
				}
			} else {
				throw SOAException.forConfigurationError(logPrefix
						+ "a byte stream message goes over MQ only with the payload type NBO, request uri ("
						+ requestUri + ")");
			}
		}

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(logPrefix
					+ "end and receive a byte stream response message.");
		}

		return responseBytes;
	}

	/**
	 * encode byte stream request by SocketMessage
	 * 
	 * @param channelName
	 * @param requesterName
	 * @param requestUri
	 * @param transport
	 * @param requestBean
	 * @param messageId
	 * @param hasHeader
	 * @throws SOAException
	 */
	private byte[] encodeMessage(String channelName, String requesterName,
			String requestUri, String transport, byte[] requestBean,
			int messageId, boolean hasHeader) throws SOAException {
		SocketMessage socketMessage = null;

		try {
			// A TransactionParsingException from building or filling the message is logged and
			// rethrown as a parsing SOAException.
			socketMessage = new SocketMessage(requestBean, channelName, true,
					false);

			// The header gets the requester name and request URI, a return code of 0, and
			// messageId as its count.
			socketMessage.setHeaderName(requesterName);
			socketMessage.setHeaderText(requestUri);
			socketMessage.setHeaderFlag(true);
			socketMessage.setHeaderOption(hasHeader);
			socketMessage.setReturnCode(0);
			socketMessage.setHeaderCount(messageId);
		} catch (TransactionParsingException e) {
			ResSystem.getLog().reportException(e, "Data parsing error.");
			throw SOAException.forParsingError(e.getMessage());
		}

		// The encoded frame, header included, is what the socket connector sends.
		return socketMessage.getBytes();
	}

	/**
	 * send byte stream request message,directly by channel.
	 * 
	 * @param channelName
	 * @param transportType
	 * @param requestBean
	 * @throws SOAException
	 */
	public void sendFromChannel(String channelName, String transportType,
			byte[] requestBean) throws SOAException {
		String logPrefix = "DispatchProxy::sendFromChannel(..) - ";

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(logPrefix
					+ "start to send a byte stream message directly by channel.");
		}

		// The transport type is matched ignoring case, and an unknown type sends nothing without
		// error. The bytes go out unchanged, with no NBO check or SocketMessage wrapping.
		if ("SOCKET".equalsIgnoreCase(transportType)) {
			ConnectorSocket.getInstance()
					.send(channelName, requestBean);
		} else if ("MQ".equalsIgnoreCase(transportType)) {
			try {
				// MQ failures become communication SOAExceptions; socket failures are not wrapped
				// here.
				ConnectorMQ.getInstance().send(channelName,
						requestBean);
			} catch (Exception ex) {
				throw SOAException.forCommunicationError(logPrefix
						+ ex.getMessage());
			}
		}

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(logPrefix
					+ "end to send a byte stream message directly by channel.");
		}
	}

	/**
	 * send byte stream request message ,directly by channelName and transport
	 * type.
	 * 
	 * @param channelName
	 * @param transportType
	 * @param requestBean
	 * @throws SOAException
	 */
	public byte[] sendReceiveFromChannel(String channelName,
			String transportType, byte[] requestBean) throws SOAException {
		String logPrefix = "DispatchProxy::sendReceiveFromChannel(..) - ";

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(logPrefix
					+ "start to send a byte stream message directly by channel.");
		}

		// Returned as null when the transport type is neither SOCKET nor MQ.
		byte[] responseBytes = null;

		if ("SOCKET".equalsIgnoreCase(transportType)) {
			// The request bytes are sent as given, and the reply is returned raw, as in
			// sendReceiveBytes.
			responseBytes = ConnectorSocket.getInstance().sendReceive(
					channelName, requestBean);
		} else if ("MQ".equalsIgnoreCase(transportType)) {
			try {
				responseBytes = ConnectorMQ.getInstance().sendReceive(
						channelName, requestBean, -1);
			} catch (Exception ex) {
				throw SOAException.forCommunicationError(logPrefix
						+ ex.getMessage());
			}
		}

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog
					.printDetailedInfo(logPrefix
							+ "end and receive a byte stream message directly by channel.");
		}

		return responseBytes;
	}
}
