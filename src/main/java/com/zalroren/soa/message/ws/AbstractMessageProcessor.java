package com.zalroren.soa.message.ws;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.util.ObjectFunctions;
import com.zalroren.base.util.ResLoader;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.esb.appserver.common.AutomationAppProcessor;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAFactory;
import com.zalroren.soa.message.SOAMessage;
import com.zalroren.soa.message.SOAMessageLibraryConstants;
import com.zalroren.soa.message.castormodels.base.SoaRequestPayloadType;
import com.zalroren.soa.message.castormodels.base.UsernameToken;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HTTPConstants;

import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;

import org.apache.axiom.soap.SOAPHeader;

/**
 * The base class definition to process soaMessage, provide soa message service
 * 
 */
public abstract class AbstractMessageProcessor implements SOAMessageLibraryConstants {

	private static final String MESSAGE_BROKER_APP_POLICY_SECTION = "MessageBroker Application Classes";
	private static final String UNIVERSAL_ADAPTER_CONFIGURATION_SECTION = "UAdapter Application Classes";
	private static String sericeNodeType = ResSystem.getConfig().getProperty(
			"Business Domain", "ServiceNodeType"); // MB: message broker or UA:
													// universal adapter

	protected static final String STATUS_CODE_START_NODE = "<SoaStatusCode>";
	protected static final String STATUS_CODE_END_NODE = "</SoaStatusCode>";

	// connector name
	private static final String CONNECTOR_POOL_NAME = "connectorPoolName";
	private static final String STATUS_CODE = "statusCode";

	/**
	 * get the connector name from http servlet request
	 * 
	 * @return the connector name
	 */
	protected String getConnectorPoolName() {
		MessageContext msgContext = MessageContext.getCurrentMessageContext();
		HttpServletRequest req = (HttpServletRequest) msgContext
				.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
		String connectorPoolName = (String) req
				.getAttribute(CONNECTOR_POOL_NAME);

		return connectorPoolName;
	}

	/**
	 * find the dispatch policy class name configured for the connector
	 * 
	 * @param connectorName
	 *            - the connector name
	 * @return the policy class name, or null if none is configured
	 */
	protected String getDispathPolicy(String connectorName) {
		int i = 1;
		String dispatchPolicy = null;

		while (true) {
			String str = null;
			if ("MB".equalsIgnoreCase(sericeNodeType)) {
				str = ResSystem.getConfig().getProperty(
						MESSAGE_BROKER_APP_POLICY_SECTION,
						"Class" + i);
			} else {
				str = ResSystem.getConfig().getProperty(
						UNIVERSAL_ADAPTER_CONFIGURATION_SECTION,
						"Class" + i);
			}

			if (StringFunctions.isNullOrEmpty(str)) {
				break;
			}

			String[] array = StringFunctions.asArrayOfStrings(str, ",",
					false);
			if (connectorName.equalsIgnoreCase(array[0])) {
				dispatchPolicy = array[1];
				break;
			}

			i++;
		}

		return dispatchPolicy;
	}

	/**
	 * create an instance of policy object according to connector name from
	 * configuration file
	 * 
	 * @param connectorName
	 *            -
	 * @return the instance of policy class
	 * @throws Exception -
	 *             exception
	 */
	protected AutomationAppProcessor getPolicyInstance(
			String connectorName) throws Exception {
		String provClassName = getDispathPolicy(connectorName);

		if (StringFunctions.isNullOrEmpty(provClassName)) {
			throw SOAException
					.forConfigurationError("cannot find dispatch policy by "
							+ connectorName);
		}

		AutomationAppProcessor instance = (AutomationAppProcessor) ResLoader
				.getClassForName(provClassName).newInstance();

		return instance;
	}

	/**
	 * set the request URI attribute on the http servlet request
	 * 
	 * @param requestUri
	 *            -
	 */
	protected void setRequestAttr(String requestUri) {
		MessageContext msgContext = MessageContext.getCurrentMessageContext();
		HttpServletRequest req = (HttpServletRequest) msgContext
				.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
		req.setAttribute("WSURI", requestUri);
	}

	protected void setStatusCode(String statucCode) {
		MessageContext msgContext = MessageContext.getCurrentMessageContext();
		HttpServletRequest req = (HttpServletRequest) msgContext
				.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
		req.setAttribute(STATUS_CODE, statucCode);
	}

	/**
	 * get the requester IP from message context of webservice
	 * 
	 * @return the requester ip
	 */
	protected String getRequesterIP() {
		MessageContext msgContext = MessageContext.getCurrentMessageContext();
		String remoteADDR = (String) msgContext
				.getProperty("REMOTE_ADDR");

		return remoteADDR;
	}

	/**
	 * build a SOA message
	 * 
	 * @param uri
	 *            - the request URI
	 * @param soaPayload
	 *            - the payload
	 * @param userToken
	 *            - the user token, may be null
	 * @return the marshalled message
	 * @throws Exception
	 */
	protected String buildSoaMessage(String uri, String soaPayload,
			UsernameToken userToken) throws Exception {

		SOAMessage soaMessage = SOAFactory.getInstance().getSOAMessage(uri, "");

		if (null != userToken) {
			if (!StringFunctions.isNullOrEmpty(userToken.getUserName())) {
				soaMessage.setUsername(userToken.getUserName());
				soaMessage.setUserPassword(userToken.getPassword());
				soaMessage.setCreated(userToken.getCreated());
				soaMessage.setNonce(userToken.getNonce());
			}
		}

		soaMessage.setPayloadType(getPayloadType());
		soaMessage.setPayload(soaPayload);

		return soaMessage.marshal();
	}

	/**
	 * get the payload type, BO or N/Y
	 * 
	 * @return the payload type
	 */
	protected String getPayloadType() {
		String connectorName = getConnectorPoolName();

		String payloadType = ResSystem.getConfig()
				.getProperty(
						connectorName,
						"PayloadType",
						"BO,N");

		return payloadType;
	}

	/**
	 * get payload xml string
	 * 
	 * @param soaPayload
	 *            - the request payload
	 * @return the marshalled or serialized payload
	 * @throws Exception
	 */
	protected String getPayload(SoaRequestPayloadType soaPayload)
			throws Exception {
		String payloadType = getPayloadType();

		if ("BO,N".equalsIgnoreCase(payloadType)) {
			StringWriter writer = new StringWriter();
			soaPayload.marshal(writer);
			return writer.toString();
		}

		return ObjectFunctions.serialized(soaPayload);
	}

	/**
	 * get user token
	 * 
	 * @return usernametoken
	 */
	protected UsernameToken getUserToken() {
		MessageContext myMsgCtx = MessageContext
				.getCurrentMessageContext();
		SOAPHeader soapHeader = myMsgCtx.getEnvelope()
				.getHeader();

		return WSDLUtil.getUserToken(soapHeader);
	}
}
