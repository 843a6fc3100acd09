/*
 * Starts one socket message-broker node in-process from a generated work directory, then drives it
 * through the ServiceProxy client, which is initialized from the same environment.ini. startNode
 * writes five files: environment.ini, a factory configuration with five URIs, a BFRB mapping to
 * the broker classes, and two ACL files. It then starts ServerShell and only after that
 * initializes the client. Upper records each call in the shared handled queue, and the tests poll
 * that queue to see what reached the node and whether it arrived zipped. All tests share one node
 * and one queue, so an entry left behind by one test can change what a later poll returns.
 */
package com.zalroren.soa.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.zalroren.NodeTestSupport.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.zalroren.esb.startup.ServerShell;
import com.zalroren.soa.proxy.SecurityOptions;
import com.zalroren.soa.proxy.ServiceProxy;

import example.EchoRequest;
import example.EchoResponse;

/**
 * SOA envelopes through a ServerShell socket node running SOAXMLMessageDispatchPolicy, with access
 * control level 2 and DES encryption plus zipping of the payloads (ACLs read by FileACLPolicy); string
 * payloads and the example's Castor payload objects (EchoRequest, EchoResponse of example.EchoBroker).
 */
public class SOASocketNodeTest {

    /**
     * Node threads add to this queue and test threads drain it. A blocking queue lets a test wait
     * with a timeout for asynchronous sends such as urn:t:log.
     */
    static final BlockingQueue<String> handled = new LinkedBlockingQueue<String>();

    /** Broker of urn:t:upper and urn:t:log: answers the payload in upper case. */
    public static class Upper extends SOAXMLMessageRequestBroker {
        public String handle(String payload) {
            // Each entry reads "[zipped ]requesterId payload", for example "zipped req1 <a>x</a>".
            // Tests can then check both the requester and that the ACL's IsZipped setting reached
            // the request.
            handled.add((getRequestMessage().isZipped() ? "zipped " : "") + getRequesterId() + " " + payload);
            return payload.toUpperCase();
        }
    }

    /** Broker of urn:t:fail. */
    public static class Failing extends SOAXMLMessageRequestBroker {
        public String handle(String payload) throws SOAException {
            // This message reaches the client inside its SOAException, where the error test looks
            // for "broker failed on <b/>".
            throw SOAException.forApplicationProcessingError("broker failed on " + payload);
        }
    }

    /**
     * Builds one Encryption element of an ACL file, with the channel text placed before IsZipped.
     * An empty channel gives the node-wide entry, and "<ChannelName>Sync</ChannelName>" gives a
     * per-channel entry. Every entry built here turns zipping on and names DESEncryptionPolicy.
     */
    static String encryption(String channel) {
        return "<Encryption>" + channel + "<IsZipped>true</IsZipped><EncryptedKey><EncryptionClass>"
                + "com.zalroren.soa.message.security.DESEncryptionPolicy</EncryptionClass><KeyInfo><SecurityTokenReference>"
                + "<KeyIdentifier>0123456789ABCDEF</KeyIdentifier></SecurityTokenReference></KeyInfo></EncryptedKey></Encryption>";
    }

    /**
     * Holds the namespace attribute followed by the closing ">", so "<ACLConfiguration" + NS is a
     * complete start tag.
     */
    static final String NS = " xmlns=\"http://xsd.vendor.example/soabase\">";

    @BeforeClass
    public static void startNode() throws Exception {
        // A fresh temporary directory on each run keeps config files from earlier runs out of
        // WorkPath.
        File work = Files.createTempDirectory("soa-sock").toFile();
        File config = new File(work, "config");
        // The Sync and Async client sections point at the two ports listed in BusinessTransactions
        // (19822 and 19823), so synchronous and one-way sends reach the same node. Key1 names the
        // factory and bfrb files written below, as paths under WorkPath.
        String ini = write(new File(config, "environment.ini"), "[System Environment]\nWorkPath=" + work + "\n"
                + "[Business Domain]\nServiceNodeType=MB\nUseRegistryCenter=false\nServiceNodeName=Node\n"
                + "ServiceDispatchPattern=normal\nAppRegistryKey_1=Node\nShutdownName=/shutdown\n"
                + "[MessageBroker Application Classes]\nClass1=Node,com.zalroren.soa.message.SOAXMLMessageDispatchPolicy\n"
                + "[Node]\nTransportInUse=SOCKET\nBusinessTransactions=19822,5,19823,5\nPayloadType=BO,N\n"
                + "Key1=Node,Y,N,soaSock,N,/config/factory.xml,/config/bfrb.xml\n"
                + "[Access Control Options]\nAccessControlInUse=true\nAccessControlLevel=2\n"
                + "AuthenticationPolicy=com.zalroren.soa.message.security.SOAAuthenticationPolicy\n"
                + "ACLPolicy=com.zalroren.soa.message.security.FileACLPolicy\n"
                + "[SoaClient]\nTransportInUse=SOCKET\n"
                + "[Sync]\nIPAddress=127.0.0.1\nIPPort=19822\nTimeOut=30\nPayloadType=BO,N\n"
                + "[Async]\nIPAddress=127.0.0.1\nIPPort=19823\nPayloadType=BO,N\n").getPath();
        // urn:t:log is the only asynchronous description and goes over the Async channel; the
        // other four are synchronous over Sync.
        write(new File(config, "factory.xml"), factory(desc("urn:t:upper", true, "Sync"), desc("urn:t:fail", true, "Sync"),
                desc("urn:t:resp", true, "Sync"), desc("urn:t:log", false, "Async"), desc("urn:t:echo", true, "Sync")));
        String upper = Upper.class.getName();
        // Arguments come in triples of request URI, response URI and broker class. Upper serves
        // both urn:t:upper and urn:t:log, and every answer uses urn:t:resp.
        write(new File(config, "bfrb.xml"), bfrb("urn:t:upper", "urn:t:resp", upper, "urn:t:log", "urn:t:resp", upper,
                "urn:t:fail", "urn:t:resp", Failing.class.getName(), "urn:t:echo", "urn:t:resp", "example.EchoBroker"));
        write(new File(config, "Node.acl"), "<ACLConfiguration" + NS + "<Privilege><AccessorIP>127.0.0.1</AccessorIP><AccessorInfo>"
                + "<UsernameToken><UserName>u</UserName><Password>pw</Password></UsernameToken></AccessorInfo></Privilege>"
                + encryption("") + "</ACLConfiguration>");
        // Gives each client channel the same zipping and DES entry as the node-wide one, so both
        // ends handle payloads alike.
        write(new File(config, "Node_proxy.acl"), "<ACLConfiguration" + NS + encryption("<ChannelName>Sync</ChannelName>")
                + encryption("<ChannelName>Async</ChannelName>") + "</ACLConfiguration>");
        // ServerShell reads the files written above when it starts, so they must all exist first;
        // the client is initialized only afterwards.
        ServerShell.main(new String[] {ini});
        // the factory configuration of the node serves the client too: SOAFactory is one per JVM
        ServiceProxy.getInstance().initialize(ini);
    }

    /**
     * Only the password varies between calls, which lets one case send a wrong one.
     */
    static SecurityOptions user(String password) {
        SecurityOptions so = new SecurityOptions();
        so.setUserName("u");
        so.setPassword(password);
        return so;
    }

    @Test
    public void encryptedZippedRequestIsAnswered() throws Exception {
        // Upper upper-cases the payload, so <a>x</a> comes back as <A>X</A>.
        Object answer = ServiceProxy.getInstance().sendReceive("req1", user("pw"), "urn:t:upper", "<a>x</a>");
        assertEquals("<A>X</A>", answer);
        assertEquals("zipped req1 <a>x</a>", handled.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void oneWaySendIsProcessed() throws Exception {
        // send returns without an answer, so the only sign of processing is the queue entry. The
        // wait here is longer than for the synchronous case.
        ServiceProxy.getInstance().send("req2", user("pw"), "urn:t:log", "<log/>");
        assertEquals("zipped req2 <log/>", handled.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void wrongPasswordAndFailingBrokerAnswerErrorEnvelopes() throws Exception {
        // Each row gives a password, a URI and the text expected in the error. The first row fails
        // authentication before any broker runs; the second reaches Failing.
        String[][] cases = {{"bad", "urn:t:upper", "authenticated failed"}, {"pw", "urn:t:fail", "broker failed on <b/>"}};
        for (String[] c : cases) {
            try {
                ServiceProxy.getInstance().sendReceive("req3", user(c[0]), c[1], "<b/>");
                fail(c[1]);
            } catch (SOAException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[2]));
            }
        }
        // Neither case reaches Upper, so the queue must stay empty.
        assertEquals(null, handled.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void castorPayloadObjectsAreMarshalledAndAnswered() throws Exception {
        EchoRequest request = new EchoRequest();
        request.setText("hi");
        // The client marshals the request object to XML and unmarshals the answer into the class
        // passed as the last argument.
        EchoResponse answer = (EchoResponse) ServiceProxy.getInstance().sendReceive("req4", user("pw"), "urn:t:echo", request, EchoResponse.class);
        // The text "hi" yields HI, length 2 and requester req4.
        assertEquals("HI 2 req4", answer.getText() + " " + answer.getLength() + " " + answer.getRequesterId());
        ServiceProxy.getInstance().send("req5", user("pw"), "urn:t:log", request);
        String logged = handled.poll(10, TimeUnit.SECONDS);
        // At Upper, a marshalled Castor object is plain XML text that starts with a declaration,
        // so only its start and end are compared.
        assertTrue(logged, logged.startsWith("zipped req5 <?xml") && logged.endsWith("<EchoRequest><Text>hi</Text></EchoRequest>"));
    }
}
