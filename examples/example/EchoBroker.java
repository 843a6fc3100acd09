package example;

import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAXMLMessageRequestBroker;

/**
 * Example business broker (a plug-in, not part of the bus): answers an
 * <code>&lt;EchoRequest&gt;&lt;Text&gt;..&lt;/Text&gt;&lt;/EchoRequest&gt;</code> payload with the text
 * in upper case, its length and the requester. Mapped to <code>urn:demo:echo</code> in
 * config/soabfrb.xml; its jar goes to WorkPath/repository/exts, where RepositoryDeployer loads it.
 */
public class EchoBroker extends SOAXMLMessageRequestBroker {

	public String handle(String payload) throws SOAException {
		int start = payload.indexOf("<Text>");
		int end = payload.indexOf("</Text>");
		if (start < 0 || end < start) {
			throw SOAException.forDataProcessingError("EchoBroker::handle() - no <Text> in request: " + payload);
		}
		String text = payload.substring(start + "<Text>".length(), end);
		return "<EchoResponse><Text>" + text.toUpperCase() + "</Text><Length>" + text.length()
				+ "</Length><RequesterId>" + getRequesterId() + "</RequesterId></EchoResponse>";
	}
}
