package example;

import com.zalroren.soa.proxy.SecurityOptions;
import com.zalroren.soa.proxy.ServiceProxy;

/**
 * Example client: sends <code>&lt;EchoRequest&gt;&lt;Text&gt;text&lt;/Text&gt;&lt;/EchoRequest&gt;</code> to
 * <code>urn:demo:echo</code> through ServiceProxy and prints the answer.
 * Arguments: environment.ini user password text [castor]; with <code>castor</code> the request and
 * the answer are the Castor payload objects EchoRequest and EchoResponse.
 */
public class EchoClient {

	public static void main(String[] args) throws Exception {
		ServiceProxy proxy = ServiceProxy.getInstance();
		// args[0] to args[2] are read outside the try, so a short argument list fails before the
		// finally below can run.
		proxy.initialize(args[0]);
		SecurityOptions so = new SecurityOptions();
		so.setUserName(args[1]);
		so.setPassword(args[2]);
		try {
			// castor is recognised only as the fifth argument; the length check keeps args[4] in
			// range.
			if (args.length > 4 && "castor".equals(args[4])) {
				EchoRequest request = new EchoRequest();
				request.setText(args[3]);
				EchoResponse response = (EchoResponse) proxy.sendReceive("EchoClient", so, "urn:demo:echo", request, EchoResponse.class);
				System.out.println(response.getText() + " " + response.getLength() + " " + response.getRequesterId());
				return;
			}
			// & is escaped before < and > so the entity ampersands are not escaped a second time.
			System.out.println(proxy.sendReceive("EchoClient", so, "urn:demo:echo",
					"<EchoRequest><Text>" + args[3].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					+ "</Text></EchoRequest>"));
		} finally {
			// Runs on both paths, including the early return after the castor exchange.
			proxy.shutdown();
		}
	}
}
