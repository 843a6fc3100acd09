package example.ua;

import com.zalroren.ua.adapter.connectors.tech.AMFBroker;
import com.zalroren.ua.adapter.connectors.tech.IBroker;

/**
 * Example plug-in of the UA technical node: the broker named by BrokerClassName in
 * ua-tech-mapping.xml. It answers the request payload wrapped in an Echo element
 * with the request id.
 */
public class EchoTechBroker extends AMFBroker implements IBroker {

	public String doProcess(String payload) {
		return "<Echo requester=\"" + getRequestId() + "\">" + payload + "</Echo>";
	}
}
