package com.zalroren.esb.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalroren.NodeTestSupport.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zalroren.base.core.ResSystem;
import com.zalroren.soa.message.SOAFactory;
import com.zalroren.soa.message.SOAMessage;
import com.zalroren.soa.message.SOAPMessage;

/**
 * The SOAP node on the Axis2 engine: HttpShell serves the sample work directory (its WEB-INF and config,
 * copied to a temp directory, on a loopback port); example.EchoBroker answers urn:demo:echo.
 */
public class HttpAxisNodeTest {

    private static final int NODE = 18083;
    private static File work;
    private static Process node;

    @BeforeClass
    public static void startNode() throws Exception {
        work = Files.createTempDirectory("wsnode").toFile();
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
        write(ini, text(ini).replace("ServerPort=8080", "ServerPort=" + NODE).replace("127.0.0.1:8080", "127.0.0.1:" + NODE));
        File classes = new File(work, "classes");
        classes.mkdirs();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "-cp",
                System.getProperty("java.class.path"), new File(System.getProperty("basedir", "."), "examples/example/EchoBroker.java").getPath()));
        new File(work, "bin").mkdirs();
        ProcessBuilder shell = java(HttpShell.class);
        shell.command().set(2, shell.command().get(2) + File.pathSeparator + classes);
        node = shell.directory(new File(work, "bin")).redirectErrorStream(true).redirectOutput(new File(work, "node.out")).start();
        await(20000, () -> text(new File(work, "node.out")).contains("WS01"));
    }

    @AfterClass
    public static void stopNode() throws Exception {
        new File(work, "bin/shutdown.soap").createNewFile();
        node.waitFor(20, java.util.concurrent.TimeUnit.SECONDS);
        node.destroy();
    }

    @Test
    public void soaMessageOverSoapIsAnsweredByTheBroker() throws Exception {
        String soa = "<SoaMessage xmlns=\"http://xsd.vendor.example/soabase\"><SoaHeader><SoaDispatch>soaSoap</SoaDispatch>"
                + "<URI>urn:demo:echo</URI><PayloadType>BO,N</PayloadType><IsSynchronous>true</IsSynchronous>"
                + "<Security><UsernameToken><UserName>demo</UserName><Password>c2VjcmV0</Password></UsernameToken></Security>"
                + "<SoaStatusCode>0</SoaStatusCode><RequesterId>R</RequesterId></SoaHeader>"
                + "<SoaPayload><![CDATA[<EchoRequest><Text>hello</Text></EchoRequest>]]></SoaPayload></SoaMessage>";
        String env = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><ns:spProcess xmlns:ns=\"urn:x\">"
                + "<ns:SoaMessage>" + soa.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</ns:SoaMessage></ns:spProcess></s:Body></s:Envelope>";
        String answer = post("http://127.0.0.1:" + NODE + "/WSNode/services/SOAOMEMessageFace", env);
        assertTrue(answer, answer.contains("&lt;Text>HELLO&lt;/Text>&lt;Length>5&lt;/Length>"));
    }

    @Test
    public void sendReceiveThroughConnectorSoapReachesTheService() throws Exception {
        ResSystem.initializeConfigurationFrom(new File(work, "config/environment.ini").getPath());
        SOAFactory f = SOAFactory.getInstance();
        f.setConfiguration(f.initConfiguration(new File(work, "config/ws-soafactoryconfig.xml").getPath()));
        SOAMessage m = f.getSOAMessage("urn:demo:echo", "R");
        m.setPayload("<EchoRequest><Text>soap</Text></EchoRequest>");
        m.setUsername("demo");
        m.setUserPassword("c2VjcmV0");
        SOAMessage r = ((SOAPMessage) m).sendReceive();
        assertTrue(r.toString(), r.getPayload().contains("<Text>SOAP</Text>"));
    }
}
