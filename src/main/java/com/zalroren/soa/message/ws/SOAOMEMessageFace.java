package com.zalroren.soa.message.ws;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.esb.base.AccessProfile;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

/**
 * The class definition as the face endpoint to provide the message service for SOA, provide SOA generic xml message service, client
 * can use this generic web-service to access any web service encapsulated by SOA
 * 
 */
public class SOAOMEMessageFace extends AbstractMessageProcessor {

	private static final String URI_START_NODE = "<URI>";
	private static final String URI_END_NODE = "</URI>";

	/**
	 * process the SOA message carried in the first child element and wrap the
	 * result in a processResponse element
	 * 
	 * @param element
	 *            - the request element
	 * @return the response element
	 * @throws XMLStreamException
	 */
	public OMElement spProcess(OMElement element) throws XMLStreamException {
		String prefix = "SOAMessageWebService::spProcess() - ";
		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(prefix + "START.");
		}

		// build() reads the whole request tree from the stream before detach() cuts it from its
		// parent, so the child text stays readable afterwards.
		element.build();
		element.detach();

		// The request must have a child element. Its text is the whole SOA request string and is
		// passed to the policy unchanged.
		OMElement first = element.getFirstElement();
		String reqStr = first.getText();
		String requestUri = "";

		String requesterIP = getRequesterIP();

		try {
			// The URI is the text between the first <URI> and the first </URI>, e.g.
			// "<x><URI>/svc/a</URI></x>" gives "/svc/a". A missing end tag, or one before the
			// start tag, throws.
			requestUri = reqStr.substring(reqStr.indexOf(URI_START_NODE)
					+ URI_START_NODE.length(), reqStr
					.indexOf(URI_END_NODE));
		} catch (StringIndexOutOfBoundsException e) {
			ResSystem.getLog().reportException(e, e.getLocalizedMessage());
			throw new XMLStreamException("The request URI is missed in the request message." + e);
		}

		setRequestAttr(requestUri); // To add request uri, insert into the Axis2
									// HTTP request attributes.

		OMFactory fac = OMAbstractFactory.getOMFactory();
		OMNamespace omNs = fac.createOMNamespace(
				"http://ws.esb.vendor.example", "ns");
		OMElement method = fac.createOMElement("processResponse", omNs);

		String respStr = "";

		String connectorPoolName = getConnectorPoolName();
		AccessProfile accessProfile = new AccessProfile();

		try {
			// Key1 is a comma-separated list handed to the policy, and it is empty when not
			// configured.
			String keys = ResSystem.getConfig().getProperty(connectorPoolName,
					"Key1", "");
			String[] parms = StringFunctions.asArrayOfStrings(keys, ",",
					false);

			accessProfile.setRequesterIP(requesterIP);
			accessProfile.setRequestURI(requestUri);

			respStr = getPolicyInstance(connectorPoolName).process(reqStr, parms,
					accessProfile);
			OMElement respOMEle = fac.createOMElement("return", omNs);

			// A synchronous call returns the full response and takes the status code from its
			// status tags. The code is left unset when those tags are absent. Otherwise only "0"
			// or "1" is returned and set.
			if (accessProfile.isSynchronous()) {
				fac.createOMText(respOMEle, respStr);

				try {
					String errorCode = respStr
							.substring(respStr.indexOf(STATUS_CODE_START_NODE)
									+ STATUS_CODE_START_NODE.length(), respStr
									.indexOf(STATUS_CODE_END_NODE));
					setStatusCode(errorCode);
				} catch (StringIndexOutOfBoundsException e) {
					// no status code in the response: leave it unset
				}

			} else {
				fac.createOMText(respOMEle, accessProfile.isRequestSucc() ? "0"
						: "1");
				setStatusCode(accessProfile.isRequestSucc() ? "0" : "1");
			}

			method.addChild(respOMEle);

		} catch (Exception e) {
			ResSystem.getLog().reportException(e, e.getLocalizedMessage());
			throw new XMLStreamException(e.getLocalizedMessage(), e);
		}

		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(prefix + "END.");
		}
		return method;
	}

}
