package example;

import com.zalroren.soa.proxy.SecurityOptions;
import com.zalroren.soa.proxy.ServiceProxy;

/**
 * Example client: sends <code>&lt;EchoRequest&gt;&lt;Text&gt;text&lt;/Text&gt;&lt;/EchoRequest&gt;</code> to
 * <code>urn:demo:echo</code> through ServiceProxy and prints the answer.
 * Arguments: environment.ini user password text
 */
public class EchoClient {

	public static void main(String[] args) throws Exception {
		ServiceProxy proxy = ServiceProxy.getInstance();
		proxy.initialize(args[0]);
		SecurityOptions so = new SecurityOptions();
		so.setUserName(args[1]);
		so.setPassword(args[2]);
		try {
			System.out.println(proxy.sendReceive("EchoClient", so, "urn:demo:echo",
					"<EchoRequest><Text>" + args[3] + "</Text></EchoRequest>"));
		} finally {
			proxy.shutdown();
		}
	}
}
