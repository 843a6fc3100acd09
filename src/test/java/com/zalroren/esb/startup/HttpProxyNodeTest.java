package com.zalroren.esb.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalroren.NodeTestSupport.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * The web-service proxy node: HttpShell (run as a user runs it, from a work directory's bin/) with
 * ServiceDispatchPattern=wsproxy, a loopback backend, the wsproxy.xml of a temp work directory.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpProxyNodeTest {

    private static final int NODE = 18082, BACKEND = 18092;
    private static File work;
    private static Process node;
    private static HttpServer backend;
    private static final String WSDL = "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\""
            + " xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:tns=\"urn:t\" targetNamespace=\"urn:t\">"
            + "<wsdl:portType name=\"P\"/><wsdl:binding name=\"B\" type=\"tns:P\"/><wsdl:service name=\"S\">"
            + "<wsdl:port name=\"Port\" binding=\"tns:B\"><soap:address location=\"http://127.0.0.1:" + BACKEND
            + "/svc/Echo\"/></wsdl:port></wsdl:service></wsdl:definitions>";

    @BeforeClass
    public static void startBackendAndNode() throws Exception {
        backend = serve(BACKEND, "/svc/Echo", (in, x) -> "GET".equals(x.getRequestMethod()) ? WSDL
                : in.replace("</s:Body>", "<X-Demo>" + x.getRequestHeaders().getFirst("X-Demo") + "</X-Demo></s:Body>"));
        work = Files.createTempDirectory("wsproxy").toFile();
        write(new File(work, "config/environment.ini"), wsproxyIni(NODE));
        write(new File(work, "config/wsproxy.xml"), "<WSProxyConfiguration xmlns=\"http://xsd.vendor.example/wsproxy\">"
                + "<WSProxy><InAddress>/P/Echo</InAddress><OutAddress>http://127.0.0.1:" + BACKEND + "/svc/Echo</OutAddress>"
                + "<Headers><Type>0</Type><Header><Key>X-Demo</Key><Value>added</Value></Header></Headers>"
                + "</WSProxy></WSProxyConfiguration>");
        node = startHttpShell(work);
    }

    @AfterClass
    public static void stop() {
        node.destroy();
        backend.stop(0);
    }

    @Test
    public void a_postIsForwardedToTheBackendWithTheHeaderOverrides() throws Exception {
        String env = envelope("<s:Body><e>hi</e></s:Body>");
        assertEquals(env.replace("</s:Body>", "<X-Demo>added</X-Demo></s:Body>"), post("http://127.0.0.1:" + NODE + "/P/Echo", env));
        // an address wsproxy.xml does not know is answered with a SOAP fault
        assertTrue(post("http://127.0.0.1:" + NODE + "/P/Nowhere", env).contains("<faultstring>SOADispatchPolicy::getBrokerFromURI(..) - Service Node failed"));
    }

    @Test
    public void b_wsdlComesWithItsAddressRewrittenToTheNode() throws Exception {
        String wsdl = read(new URL("http://127.0.0.1:" + NODE + "/P/Echo?wsdl").openStream());
        assertTrue(wsdl, wsdl.contains("location=\"http://127.0.0.1:" + NODE + "/P/Echo\""));
    }

    @Test
    public void c_controlFileStopsTheNode() throws Exception {
        new File(work, "bin/stop.soap").createNewFile();
        assertTrue(node.waitFor(20, TimeUnit.SECONDS));
        String status = text(new File(work, "bin/.status"));
        assertTrue(status, status.endsWith("OFF  D"));
    }

    @Test
    public void d_nodeWhosePortIsTakenExitsWithFailure() throws Exception {
        File busy = Files.createTempDirectory("wsproxy").toFile();
        write(new File(busy, "config/environment.ini"), wsproxyIni(BACKEND));
        new File(busy, "bin").mkdirs();
        Process shell = java(HttpShell.class).directory(new File(busy, "bin")).redirectErrorStream(true).redirectOutput(new File(busy, "node.out")).start();
        assertTrue(shell.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, shell.exitValue());
    }
}
