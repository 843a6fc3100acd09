package example;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;

/**
 * Example Axis2 client stub (a plug-in, not part of the bus), the plainest form of what wsdl2java makes for
 * the node's SOAStringMessageFace service: the Axis2Stub approach of SOAPMessage builds it with the service
 * URL (<code>[pool] AccessPointURI</code> + AccessPoint) and calls the SoapDescription QName Method,
 * <code>stubProcess(requestURI, requestPayload)</code>, which answers the broker's payload.
 */
public class SOAStringMessageFaceStub extends Stub {

	private static final String NS = "http://ws.message.soa.zalroren.com";

	public SOAStringMessageFaceStub(String url) throws AxisFault {
		_serviceClient = new ServiceClient();
		_serviceClient.getOptions().setTo(new EndpointReference(url));
	}

	public String stubProcess(String requestURI, String requestPayload) throws AxisFault {
		OMFactory fac = OMAbstractFactory.getOMFactory();
		OMNamespace ns = fac.createOMNamespace(NS, "ns");
		OMElement op = fac.createOMElement("stubProcess", ns);
		fac.createOMElement("requestURI", ns, op).setText(requestURI);
		fac.createOMElement("requestPayload", ns, op).setText(requestPayload);
		return _serviceClient.sendReceive(op).getFirstElement().getText();
	}
}
