package com.zalroren.soa.message.ws;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.ObjectFunctions;
import com.zalroren.base.util.ResLoader;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.esb.base.AccessProfile;
import com.zalroren.soa.deployment.RepositoryDeployer;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAMessage;
import com.zalroren.soa.message.SOAPMessage;
import com.zalroren.soa.message.SOAPMessageDispatchPolicy;
import com.zalroren.soa.message.castormodels.base.SoaErrors;
import com.zalroren.soa.message.castormodels.base.SoaRequestPayloadType;
import com.zalroren.soa.message.castormodels.base.SoaResponsePayloadType;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;

import org.exolab.castor.xml.Unmarshaller;

/**
 * The class definition to process soaMessage, provide soa message service
 * 
 */
public class SOAPMessageProcessor extends AbstractMessageProcessor {
	/**
	 * parse responding SoaResponse string format and get SoaResponse object or business string
	 * 
	 * @param strMasg
	 *            - the response message
	 * @param responseClass
	 *            - the expected response class name
	 * @return response object
	 * @throws Exception
	 *             -
	 */
	private Object processResponse(String strMasg, String responseClass) throws Exception {
		// The header status code is recorded first, so status 1 stays visible when its SoaErrors
		// are thrown as a bad-payload SOAException. A String responseClass returns the raw
		// payload. Otherwise "BO,N" is Castor-unmarshalled into responseClass and "BO,Y"
		// deserialised, both through the repository class loader. Any other payload type gives
		// null.
		SOAMessage soaMessage = new SOAPMessage();
		soaMessage.unmarshal(strMasg);

		String xmlStr = soaMessage.getPayload();

		SoaResponsePayloadType soapResponse = null;

		int statucCode = soaMessage.getSoaHeader().getSoaStatusCode();
		setStatusCode(String.valueOf(statucCode));

		if ("1".equalsIgnoreCase(String.valueOf(statucCode))) {
			SoaErrors soaErrors = soaMessage.getSoaHeader().getSoaErrors();
			StringWriter sw = new StringWriter();
			soaErrors.marshal(sw);
			throw SOAException.forBadPayloadError(sw.toString());
		}

		if (String.class.getName().equals(responseClass)) {
			// business should process raw message by themselves.
			return xmlStr;
		}
		else {

			if ("BO,N".equalsIgnoreCase(getPayloadType())) {
				soapResponse = (SoaResponsePayloadType) Unmarshaller.unmarshal(ResLoader
						.getClassForName(responseClass, RepositoryDeployer
								.getInstance().getClassLoader()), new StringReader(xmlStr));
			} else if ("BO,Y".equalsIgnoreCase(getPayloadType())) {
				soapResponse = (SoaResponsePayloadType) ObjectFunctions
						.deSerialized(xmlStr, RepositoryDeployer
								.getInstance().getClassLoader());
			}
		}

		return soapResponse;
	}

	/**
	 * process soap request and return soapresponse
	 * 
	 * @param requestUri
	 *            -
	 * @param soaRequest
	 *            - SoaRequest
	 * @param responseClass
	 *            -
	 * @return SOAResponse
	 * @throws Exception
	 *             -
	 */
	public SoaResponsePayloadType process(String requestUri,
			SoaRequestPayloadType soaRequest, String responseClass) throws Exception {
		// Dispatches the request object in-process. Status becomes "0" once dispatch returns, and
		// "1" when it throws SOAException. That exception is rethrown as a BO processing error
		// carrying its message. A null dispatch result returns null.
		String requesterIP = getRequesterIP();

		String prefix = "SOAPMessageProcess::process() - ";
		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(prefix + "START.");
		}

		// This is checked before setRequestAttr, so no request attribute is recorded for a blank
		// URI.
		if (StringFunctions.isNullOrEmpty(requestUri)) {
			throw SOAException.forValidationError("Unexpected error: the request URI cannot be null or empty.");
		}

		setRequestAttr(requestUri); // To add request uri, insert into the Axis2
		// HTTP request attributes.
		
		
		AccessProfile accessProfile = new AccessProfile();

		try {
			accessProfile.setRequesterIP(requesterIP);
			accessProfile.setRequestURI(requestUri);
			Object instance = new SOAPMessageDispatchPolicy().process(soaRequest,
					getUserToken(), accessProfile);

			setStatusCode("0");

			if (instance != null) {
				return (SoaResponsePayloadType) instance;
			}

		} catch (SOAException e) {
			ResSystem.getLog().reportException(e, e.getLocalizedMessage());
			setStatusCode("1");
			throw SOAException.forBOProcessingError(e.getLocalizedMessage());
		}

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(prefix + "END.");
		}

		return null;
	}

	/**
	 * process soap request and return soapresponse
	 * 
	 * @param requestUri
	 *            -
	 * @param soaRequestStr
	 *            - xml format SoaRequest
	 * @param responseClass
	 *            - not used: the response payload is returned as it is
	 * @return SOAResponse, xml format string
	 * @throws Exception
	 *             -
	 */
	public String process(String requestUri, String soaRequestStr, String responseClass)
			throws Exception
	{
		// Wraps the payload in a SOA message and sends it through the connector pool's policy. Any
		// failure there is logged and rethrown as XMLStreamException.
		String requesterIP = getRequesterIP();

		String prefix = "SOAPMessageProcess::process() - ";
		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(prefix + "START.");
		}

		if (StringFunctions.isNullOrEmpty(requestUri)) {
			throw new XMLStreamException("Unexpected error: the request URI cannot be null or empty.");
		}

		setRequestAttr(requestUri); // To add request uri, insert into the Axis2
		// HTTP request attributes.

		String respStr = "";

		AccessProfile accessProfile = new AccessProfile();

		try {
			String reqMsgStr = buildSoaMessage(requestUri, soaRequestStr, getUserToken());

			String keys = ResSystem.getConfig().getProperty(getConnectorPoolName(),
					"Key1", "");
			String[] parms = StringFunctions.asArrayOfStrings(keys, ",",
					false);

			if (DebuggingLog.willPrintDetailedInfo()) {
				DebuggingLog.printDetailedInfo(prefix + " request message: " + reqMsgStr);
			}

			accessProfile.setRequesterIP(requesterIP);
			accessProfile.setRequestURI(requestUri);
			respStr = getPolicyInstance(getConnectorPoolName()).process(
					reqMsgStr, parms, accessProfile);

			if (DebuggingLog.willPrintDetailedInfo()) {
				DebuggingLog.printDetailedInfo(prefix + " response message: " + respStr);
			}
		} catch (Exception e) {
			ResSystem.getLog().reportException(e, e.getLocalizedMessage());
			throw new XMLStreamException(e.getLocalizedMessage(), e);
		}

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(prefix + "END.");
		}

		// processResponse runs outside the try, so a bad-payload SOAException reaches the caller
		// unwrapped. Asynchronous calls return null and set the status from the request success
		// flag.
		if (accessProfile.isSynchronous()) {
			return (String) processResponse(respStr, String.class.getName());
		}
		else {
			setStatusCode(accessProfile.isRequestSucc() ? "0" : "1");
			return null;
		}
	}
}
