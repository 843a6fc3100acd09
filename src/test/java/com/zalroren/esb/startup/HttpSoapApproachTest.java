package com.zalroren.esb.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zalroren.base.core.ResSystem;
import com.zalroren.soa.deployment.RepositoryDeployer;
import com.zalroren.soa.message.SOAFactory;
import com.zalroren.soa.message.SOAPMessage;
import com.zalroren.soa.message.SOAPModel;

/**
 * Outbound SOAP by [pool] Approach (the sample's WSAxiOM, WSAxis2Stub, WSAxis with ws-soafactoryconfig.xml)
 * against the Axis2 services of the sample node WSNode (access control off), answered by example.EchoBroker.
 */
public class HttpSoapApproachTest {

    private static final int NODE = 18126;
    private static File work;
    private static Process node;

    @BeforeClass
    public static void startNode() throws Exception {
        work = Files.createTempDirectory("wsapproach").toFile();
        Path sample = new File(System.getProperty("basedir", "."), "work").toPath();
        for (String dir : new String[] {"config", "WEB-INF"})
            try (Stream<Path> s = Files.walk(sample.resolve(dir))) {
                for (Path p : (Iterable<Path>) s::iterator)
                    if (!Files.isDirectory(p)) {
                        Path to = work.toPath().resolve(sample.relativize(p));
                        Files.createDirectories(to.getParent());
                        Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                    }
            }
        File ini = new File(work, "config/environment.ini");
        Files.write(ini.toPath(), new String(Files.readAllBytes(ini.toPath()), "UTF-8").replace("ServerPort=8080", "ServerPort=" + NODE)
                .replace("127.0.0.1:8080", "127.0.0.1:" + NODE).replace("AccessControlInUse=true", "AccessControlInUse=false").getBytes("UTF-8"));
        File classes = new File(work, "classes");
        classes.mkdirs();
        String examples = new File(System.getProperty("basedir", "."), "examples/example").getPath();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "-cp", System.getProperty("java.class.path"),
                examples + "/EchoBroker.java", examples + "/SOAStringMessageFaceStub.java"));
        new File(work, "bin").mkdirs();
        node = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path") + File.pathSeparator + classes,
                HttpShell.class.getName()).directory(new File(work, "bin")).redirectErrorStream(true)
                .redirectOutput(new File(work, "node.out")).start();
        for (int i = 0; i < 100 && !new String(Files.readAllBytes(new File(work, "node.out").toPath())).contains("WS01"); i++)
            Thread.sleep(200);
        ResSystem.initializeConfigurationFrom(ini.getPath());
        SOAFactory f = SOAFactory.getInstance();
        f.setConfiguration(f.initConfiguration(new File(work, "config/ws-soafactoryconfig.xml").getPath()));
        // the Axis2Stub approach loads the stub class through the repository class loader
        RepositoryDeployer.getInstance().setClassLoader(new URLClassLoader(new URL[] {classes.toURI().toURL()},
                HttpSoapApproachTest.class.getClassLoader()));
    }

    @AfterClass
    public static void stopNode() throws Exception {
        new File(work, "bin/shutdown.soap").createNewFile();
        node.waitFor(20, java.util.concurrent.TimeUnit.SECONDS);
        node.destroy();
    }

    static Object sendReceive(String approach, SOAPModel model) throws Exception {
        SOAPMessage m = (SOAPMessage) SOAFactory.getInstance().getSOAMessage("urn:demo:echo:" + approach, "R");
        m.setUsername("demo");
        m.setUserPassword("c2VjcmV0");
        m.setSoapModel(model);
        return ((SOAPMessage) m.sendReceive()).getResponse();
    }

    @Test
    public void eachApproachReachesTheNodeAndGetsTheBrokersAnswer() throws Exception {
        // AxiOMByUserToken: the model's OMElement, spProcess/SoaMessage, to SOAOMEMessageFace
        OMFactory fac = OMAbstractFactory.getOMFactory();
        OMElement op = fac.createOMElement("spProcess", "urn:x", "ns");
        fac.createOMElement("SoaMessage", op.getNamespace(), op).setText("<SoaMessage xmlns=\"http://xsd.vendor.example/soabase\">"
                + "<SoaHeader><SoaDispatch>soaSoap</SoaDispatch><URI>urn:demo:echo</URI><PayloadType>BO,N</PayloadType>"
                + "<IsSynchronous>true</IsSynchronous><SoaStatusCode>0</SoaStatusCode><RequesterId>R</RequesterId></SoaHeader>"
                + "<SoaPayload><![CDATA[<EchoRequest><Text>axiom</Text></EchoRequest>]]></SoaPayload></SoaMessage>");
        SOAPModel model = new SOAPModel();
        model.setPayload(op);
        assertTrue(((OMElement) sendReceive("axiom", model)).getFirstElement().getText().contains("<Text>AXIOM</Text>"));
        // Axis2StubByUserToken (example.SOAStringMessageFaceStub) and Axis (1.x Call): stubProcess(requestURI, requestPayload)
        model.setParamTypes(new Class[] {String.class, String.class});
        model.setParamObjs(new Object[] {"urn:demo:echo", "<EchoRequest><Text>stub</Text></EchoRequest>"});
        assertEquals("<EchoResponse><Text>STUB</Text><Length>4</Length><RequesterId></RequesterId></EchoResponse>",
                sendReceive("axis2stub", model));
        model.setParamObjs(new Object[] {"urn:demo:echo", "<EchoRequest><Text>axis</Text></EchoRequest>"});
        assertEquals("<EchoResponse><Text>AXIS</Text><Length>4</Length><RequesterId></RequesterId></EchoResponse>",
                sendReceive("axis", model));
    }
}
