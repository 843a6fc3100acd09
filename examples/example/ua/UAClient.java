package example.ua;

import com.zalroren.base.core.ResSystem;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAFactory;
import com.zalroren.soa.message.SOAMessage;

/**
 * Example client of the sample UA nodes:
 * UAClient &lt;ini&gt; &lt;SOA factory configuration&gt; &lt;URI&gt; &lt;payload&gt;
 * sends the payload to the URI (sendReceive when the URI is synchronous, otherwise send)
 * and prints the answer's status code, errors and payload.
 */
public class UAClient {

	public static void main(String[] args) throws Exception {
		ResSystem.initializeConfigurationFrom(args[0]);
		ResSystem.initializeMessageLog();
		SOAFactory factory = SOAFactory.getInstance();
		factory.setConfiguration(factory.initConfiguration(args[1]));
		SOAMessage request = factory.getSOAMessage(args[2], "UAClient");
		request.setPayload(args[3]);
		if (!request.isSynchronous()) {
			request.send();
			System.out.println("sent");
			return;
		}
		SOAMessage response;
		try {
			response = request.sendReceive();
		} catch (SOAException e) {
			System.out.println(e.getMessage());
			System.exit(1);
			return;
		}
		System.out.println("SoaStatusCode: " + response.getSoaStatusCode());
		if (response.hasSoaErrors())
			System.out.println(response.formatAsDisplayString());
		System.out.println(response.getPayload());
	}
}
