/*
 * Before the tests, copies the sample work directory, sets it to port 18083, compiles the sample
 * echo broker into classes/ and starts HttpShell with it. After the tests the node is shut down.
 * The echo service is reached three ways. The first is a SOAP envelope posted by hand to the
 * address the service's WSDL publishes. The second is SOAFactory messages sent through
 * SOAPMessage.sendReceive, and the third is ConnectorSoap AXIOM calls carrying a user token. Each
 * check expects the request text echoed in upper case.
 */
package com.zalroren.esb.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalroren.NodeTestSupport.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.context.MessageContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zalroren.base.core.ResSystem;
import com.zalroren.esb.soap.connector.ConnectorSoap;
import com.zalroren.soa.message.SOAFactory;
import com.zalroren.soa.message.SOAMessage;
import com.zalroren.soa.message.SOAPMessage;
import com.zalroren.soa.message.SOAPModel;
import com.zalroren.soa.proxy.UserToken;

/**
 * The SOAP node on the Axis2 engine: HttpShell serves the sample work directory (its WEB-INF and config,
 * copied to a temp directory, on a loopback port); example.EchoBroker answers urn:demo:echo.
 */
public class HttpAxisNodeTest {

    private static final int NODE = 18083;
    private static File work;
    private static Process node;
    /** A SOA request of urn:demo:echo with the sample's user token. */
    private static final String SOA = "<SoaMessage xmlns=\"http://xsd.vendor.example/soabase\"><SoaHeader><SoaDispatch>soaSoap</SoaDispatch>"
            + "<URI>urn:demo:echo</URI><PayloadType>BO,N</PayloadType><IsSynchronous>true</IsSynchronous>"
            + "<Security><UsernameToken><UserName>demo</UserName><Password>c2VjcmV0</Password></UsernameToken></Security>"
            + "<SoaStatusCode>0</SoaStatusCode><RequesterId>R</RequesterId></SoaHeader>"
            + "<SoaPayload><![CDATA[<EchoRequest><Text>hello</Text></EchoRequest>]]></SoaPayload></SoaMessage>";

    @BeforeClass
    public static void startNode() throws Exception {
        work = Files.createTempDirectory("wsnode").toFile();
        sampleWsNode(work, NODE);
        File classes = new File(work, "classes");
        // javac must return 0; a compile failure stops the class setup before any node starts.
        assertEquals(0, javac("-d", classes.getPath(), sample("examples/example/EchoBroker.java").getPath()));
        node = startHttpShell(work, classes);
    }

    @AfterClass
    public static void stopNode() throws Exception {
        shutdown(work, node);
    }

    @Test
    public void soaMessageOverSoapIsAnsweredByTheBroker() throws Exception {
        // posted to the SOAP 1.1 address that the service's WSDL publishes
        String wsdl = read(new URL("http://127.0.0.1:" + NODE + "/WSNode/services/SOAOMEMessageFace?wsdl").openStream());
        // Captures the location attribute of the first soap:address in the WSDL.
        Matcher address = Pattern.compile("<soap:address location=\"([^\"]*)\"").matcher(wsdl);
        assertTrue(wsdl, address.find());
        assertTrue(address.group(1), address.group(1).endsWith("/WSNode/services/SOAOMEMessageFace.SOAOMEMessageFaceHttpSoap11Endpoint/"));
        // SOA is escaped so the whole SoaMessage travels as the text of ns:SoaMessage rather than
        // as child elements.
        String env = envelope("<s:Body><ns:spProcess xmlns:ns=\"urn:x\"><ns:SoaMessage>"
                + SOA.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</ns:SoaMessage></ns:spProcess></s:Body>");
        String answer = post(address.group(1), env);
        // "hello" comes back as "HELLO" with Length 5, inside text whose < is escaped as &lt; and
        // whose > is not.
        assertTrue(answer, answer.contains("&lt;Text>HELLO&lt;/Text>&lt;Length>5&lt;/Length>"));
    }

    @Test
    public void sendReceiveThroughConnectorSoapReachesTheService() throws Exception {
        // Loads the copied node's environment.ini into this JVM so the factory and connectors
        // below resolve their sections from it.
        ResSystem.initializeConfigurationFrom(new File(work, "config/environment.ini").getPath());
        SOAFactory f = SOAFactory.getInstance();
        // initConfiguration parses the factory file and setConfiguration installs the result;
        // getSOAMessage is only called after that.
        f.setConfiguration(f.initConfiguration(new File(work, "config/ws-soafactoryconfig.xml").getPath()));
        // The requester "R" matches the RequesterId in SOA.
        SOAMessage m = f.getSOAMessage("urn:demo:echo", "R");
        m.setPayload("<EchoRequest><Text>soap</Text></EchoRequest>");
        m.setUsername("demo");
        m.setUserPassword("c2VjcmV0");
        SOAMessage r = ((SOAPMessage) m).sendReceive();
        assertTrue(r.toString(), r.getPayload().contains("<Text>SOAP</Text>"));
        // AxiOMByUserToken ([WSAxiOM]): the model's spProcess element, its SoaMessage carrying the user token
        OMFactory fac = OMAbstractFactory.getOMFactory();
        OMElement op = fac.createOMElement("spProcess", "urn:x", "ns");
        // The request text is SOA with "hello" swapped for "axiom", so the echo must contain
        // AXIOM.
        fac.createOMElement("SoaMessage", op.getNamespace(), op).setText(SOA.replace("hello", "axiom"));
        SOAPModel model = new SOAPModel();
        model.setPayload(op);
        // A separate URI, "urn:demo:echo:axiom", selects the message that sends the prepared
        // SOAPModel rather than a text payload.
        SOAPMessage axiom = (SOAPMessage) f.getSOAMessage("urn:demo:echo:axiom", "R");
        axiom.setUsername("demo");
        axiom.setUserPassword("c2VjcmV0");
        axiom.setSoapModel(model);
        assertTrue(((OMElement) ((SOAPMessage) axiom.sendReceive()).getResponse()).getFirstElement().getText().contains("<Text>AXIOM</Text>"));
    }

    /**
     * A call left waiting for a connection fails the test after 60000 ms instead of blocking the
     * run.
     */
    @Test(timeout = 60000)
    public void axiomCallsWithUserTokenReleaseTheirConnectionsAndTakeAnyAccessPointForm() throws Exception {
        ResSystem.initializeConfigurationFrom(new File(work, "config/environment.ini").getPath());
        // an access point with a path after the port, and one without a port
        ResSystem.getConfig().setProperty("WSPath", "AccessPointURI", "http://127.0.0.1:" + NODE + "/WSNode");
        ResSystem.getConfig().setProperty("WSNoPort", "AccessPointURI", "http://127.0.0.1");
        OMFactory fac = OMAbstractFactory.getOMFactory();
        OMElement op = fac.createOMElement("spProcess", "urn:x", "ns");
        fac.createOMElement("SoaMessage", op.getNamespace(), op).setText(SOA.replace("hello", "pool"));
        UserToken token = new UserToken();
        token.setUserName("demo");
        token.setPassword("c2VjcmV0");
        ConnectorSoap connector = ConnectorSoap.getInstance();
        assertTrue(connector.axiOMSendRecieve("WSPath", "/services/SOAOMEMessageFace", op, token).getFirstElement().getText().contains("<Text>POOL</Text>"));
        try {
            // Nothing listens on the default port here, so only an AxisFault is tolerated; any
            // other exception fails the test.
            connector.axiOMSend("WSNoPort", "/WSNode/services/SOAOMEMessageFace", op, token);
        } catch (AxisFault refused) {
            // nothing answers on port 80 here
        }
        // inside a service call the clients share its configuration context and its pool of two connections per host
        MessageContext call = new MessageContext();
        // A current MessageContext with its own configuration context makes the calls below behave
        // as if made inside a service call.
        call.setConfigurationContext(ConfigurationContextFactory.createConfigurationContextFromFileSystem(null, null));
        MessageContext.setCurrentMessageContext(call);
        try {
            // Three rounds of a send and a sendReceive make six calls against a pool of two
            // connections per host, so the loop only finishes if each call returns its connection.
            for (int i = 0; i < 3; i++) {
                connector.axiOMSend("WSAxiOM", "/WSNode/services/SOAOMEMessageFace", op, token);
                assertTrue(connector.axiOMSendRecieve("WSAxiOM", "/WSNode/services/SOAOMEMessageFace", op, token).getFirstElement().getText().contains("<Text>POOL</Text>"));
            }
        } finally {
            // Cleared in finally so the context set here does not stay current after the test,
            // even when an assertion fails.
            MessageContext.setCurrentMessageContext(null);
        }
    }
}
