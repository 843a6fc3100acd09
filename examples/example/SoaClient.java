package example;

import com.zalroren.soa.message.SOAFactory;
import com.zalroren.soa.proxy.ServiceProxy;

/**
 * Example client: sends a payload to any URI of the factory configuration through ServiceProxy,
 * waiting for and printing the answer if the URI is synchronous.
 * Arguments: environment.ini uri payload
 */
public class SoaClient {

	public static void main(String[] args) throws Exception {
		ServiceProxy proxy = ServiceProxy.getInstance();
		proxy.initialize(args[0]);
		try {
			if (SOAFactory.getInstance().getSoaMessageDescription(args[1]).getIsSynchronous()) {
				System.out.println(proxy.sendReceive("SoaClient", args[1], args[2]));
			} else {
				proxy.send("SoaClient", args[1], args[2]);
				System.out.println("sent");
			}
		} finally {
			proxy.shutdown();
		}
	}
}
