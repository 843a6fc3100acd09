/*
 * Starts an HttpShell node process from the sample WSNode configuration on port NODE, then sends
 * SOAP requests out through two SOAFactory approaches and compares the echoed answers. The order
 * in startNode matters: the ini is rewritten and the sample classes are compiled before the shell
 * starts, and ResSystem, SOAFactory and the repository class loader in this JVM are set up before
 * any message is built. sendReceive wraps one exchange: it picks the message by a URI suffix, sets
 * the credentials and the model, and returns the response object.
 */
package com.zalroren.esb.startup;

import static org.junit.Assert.assertEquals;
import static com.zalroren.NodeTestSupport.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zalroren.base.core.ResSystem;
import com.zalroren.soa.deployment.RepositoryDeployer;
import com.zalroren.soa.message.SOAFactory;
import com.zalroren.soa.message.SOAPMessage;
import com.zalroren.soa.message.SOAPModel;

/**
 * Outbound SOAP by [pool] Approach (the sample's WSAxis2Stub, WSAxis with ws-soafactoryconfig.xml) against the
 * Axis2 services of the sample node WSNode of wsnode-environment.ini, answered by example.EchoBroker (AxiOM and
 * BO: HttpAxisNodeTest).
 */
public class HttpSoapApproachTest {

    /**
     * Port of the node; it takes the place of every 8083 in the copied ini.
     */
    private static final int NODE = 18126;
    private static File work;
    private static Process node;

    @BeforeClass
    public static void startNode() throws Exception {
        work = Files.createTempDirectory("wsapproach").toFile();
        // the sample's wsnode-environment.ini (WSNode without access control) as the ini HttpShell starts with
        File ini = sampleWsNode(work, NODE), classes = new File(work, "classes");
        // Reads work/config/wsnode-environment.ini and writes it to the ini file with each "8083"
        // replaced by NODE, so the shell and this JVM's client use the same port.
        write(ini, text(new File(work, "config/wsnode-environment.ini")).replace("8083", String.valueOf(NODE)));
        String examples = sample("examples/example").getPath();
        // javac must exit with 0; both sample classes go into classes, which the shell and the
        // repository class loader both read.
        assertEquals(0, javac("-d", classes.getPath(), examples + "/EchoBroker.java", examples + "/SOAStringMessageFaceStub.java"));
        node = startHttpShell(work, classes);
        // The client side reads the rewritten ini, so this must follow the write above.
        ResSystem.initializeConfigurationFrom(ini.getPath());
        SOAFactory f = SOAFactory.getInstance();
        // initConfiguration parses the factory file and setConfiguration installs it on the
        // singleton; the URI lookups in sendReceive depend on it.
        f.setConfiguration(f.initConfiguration(new File(work, "config/ws-soafactoryconfig.xml").getPath()));
        // the Axis2Stub approach loads the stub class through the repository class loader
        RepositoryDeployer.getInstance().setClassLoader(new URLClassLoader(new URL[] {classes.toURI().toURL()},
                HttpSoapApproachTest.class.getClassLoader()));
    }

    @AfterClass
    public static void stopNode() throws Exception {
        node.destroy();
    }

    static Object sendReceive(String approach, SOAPModel model) throws Exception {
        // The URI is "urn:demo:echo:" plus the approach, e.g. "urn:demo:echo:axis2stub"; the cast
        // holds only if the factory configuration maps that URI to a SOAPMessage.
        SOAPMessage m = (SOAPMessage) SOAFactory.getInstance().getSOAMessage("urn:demo:echo:" + approach, "R");
        m.setUsername("demo");
        m.setUserPassword("c2VjcmV0");
        m.setSoapModel(model);
        // The reply of sendReceive is cast back to SOAPMessage, and its getResponse value is what
        // the tests compare as a string.
        return ((SOAPMessage) m.sendReceive()).getResponse();
    }

    @Test
    public void stubAndAxisApproachesGetTheBrokersAnswer() throws Exception {
        SOAPModel model = new SOAPModel();
        // Axis2StubByUserToken (example.SOAStringMessageFaceStub) and Axis (1.x Call): stubProcess(requestURI, requestPayload)
        model.setParamTypes(new Class[] {String.class, String.class});
        // The first parameter is the request URI and the second is the payload XML, in the order
        // of the parameter types set above.
        model.setParamObjs(new Object[] {"urn:demo:echo", "<EchoRequest><Text>stub</Text></EchoRequest>"});
        // The broker upper-cases the text, so "stub" comes back as "STUB" with Length 4, and the
        // RequesterId element is empty.
        assertEquals("<EchoResponse><Text>STUB</Text><Length>4</Length><RequesterId></RequesterId></EchoResponse>",
                sendReceive("axis2stub", model));
        // The same model is reused: the parameter types stay, and only the objects are replaced
        // for the second approach.
        model.setParamObjs(new Object[] {"urn:demo:echo", "<EchoRequest><Text>axis</Text></EchoRequest>"});
        assertEquals("<EchoResponse><Text>AXIS</Text><Length>4</Length><RequesterId></RequesterId></EchoResponse>",
                sendReceive("axis", model));
    }
}
