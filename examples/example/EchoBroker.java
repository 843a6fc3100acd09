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
		// indexOf finds only the first <Text> and the first </Text>; a missing closing tag gives
		// end -1, which the check below also rejects.
		int start = payload.indexOf("<Text>");
		int end = payload.indexOf("</Text>");
		if (start < 0 || end < start) {
			throw SOAException.forDataProcessingError("EchoBroker::handle() - no <Text> in request: " + payload);
		}
		// the text as written, its entity references resolved, and written back escaped
		String text = payload.substring(start + "<Text>".length(), end).replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
		// Length is taken from the decoded text before upper-casing. The & is escaped first so the
		// ampersands of the &lt; and &gt; added after it stay single.
		String upper = text.toUpperCase().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<EchoResponse><Text>" + upper + "</Text><Length>" + text.length()
				+ "</Length><RequesterId>" + getRequesterId() + "</RequesterId></EchoResponse>";
	}
}
