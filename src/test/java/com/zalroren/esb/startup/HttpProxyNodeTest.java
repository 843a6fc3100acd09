/*
 * Runs one proxy node process on 18082. Its wsproxy.xml maps /P/Echo to an in-process backend on
 * 18092 and /P/Raw to a bare socket on 18093. Tests run in name order a, b, bb, c, d, so the
 * control-file stop in c follows the traffic tests. The backend answers GET with a WSDL and echoes
 * POST bodies with the received X-Demo header inserted before </s:Body>, which exposes the headers
 * the proxy adds. The bare socket shows the forwarded request bytes. The last test starts a second
 * node on an occupied port.
 */
package com.zalroren.esb.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalroren.NodeTestSupport.*;

import java.io.DataInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /**
     * RAW is served only by the ServerSocket opened inside test bb.
     */
    private static final int NODE = 18082, BACKEND = 18092, RAW = 18093;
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
        // The WSDL's location points at the backend; test b requires the proxy to rewrite it to
        // the node's own address.
        backend = serve(BACKEND, "/svc/Echo", (in, x) -> "GET".equals(x.getRequestMethod()) ? WSDL
                : in.replace("</s:Body>", "<X-Demo>" + x.getRequestHeaders().getFirst("X-Demo") + "</X-Demo></s:Body>"));
        work = Files.createTempDirectory("wsproxy").toFile();
        // closeConnectionAfterRequest=true is what test bb checks at the bare socket.
        write(new File(work, "config/environment.ini"), wsproxyIni(NODE) + "[WSProxy]\ncloseConnectionAfterRequest=true\n");
        // The Echo route adds the header X-Demo=added. The Raw route sets CHARACTER_SET_ENCODING
        // to GBK, which test bb expects as the charset of the forwarded Content-Type.
        write(new File(work, "config/wsproxy.xml"), "<WSProxyConfiguration xmlns=\"http://xsd.vendor.example/wsproxy\">"
                + "<WSProxy><InAddress>/P/Echo</InAddress><OutAddress>http://127.0.0.1:" + BACKEND + "/svc/Echo</OutAddress>"
                + "<Headers><Type>0</Type><Header><Key>X-Demo</Key><Value>added</Value></Header></Headers>"
                + "</WSProxy><WSProxy><InAddress>/P/Raw</InAddress><OutAddress>http://127.0.0.1:" + RAW + "/raw</OutAddress>"
                + "<Headers><Type>0</Type><Header><Key>CHARACTER_SET_ENCODING</Key><Value>GBK</Value></Header></Headers>"
                + "</WSProxy></WSProxyConfiguration>");
        node = startHttpShell(work);
    }

    @AfterClass
    public static void stop() {
        // By this point test c has normally stopped the node already.
        node.destroy();
        backend.stop(0);
    }

    @Test
    public void a_postIsForwardedToTheBackendWithTheHeaderOverrides() throws Exception {
        String env = envelope("<s:Body><e>hi</e></s:Body>");
        // The backend echoes the envelope with <X-Demo>added</X-Demo> inserted, so equality proves
        // the proxy added the header.
        assertEquals(env.replace("</s:Body>", "<X-Demo>added</X-Demo></s:Body>"), post("http://127.0.0.1:" + NODE + "/P/Echo", env));
        // an address wsproxy.xml does not know is answered with a SOAP fault
        assertTrue(post("http://127.0.0.1:" + NODE + "/P/Nowhere", env).contains("<faultstring>SOADispatchPolicy::getBrokerFromURI(..) - Service Node failed"));
        // and, when no fault envelope can be built from the request, with an error status
        assertEquals(500, postXml("/P/Nowhere", "text/xml", "hello").getResponseCode());
    }

    /**
     * Returns without reading the response; the caller's getResponseCode or getInputStream
     * completes the exchange.
     */
    static HttpURLConnection postXml(String path, String contentType, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + NODE + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        return c;
    }

    @Test
    public void bb_charsetOverrideOfARequestWithoutCharsetAndTheBackendConnectionClosedAfterIt() throws Exception {
        try (ServerSocket raw = new ServerSocket(RAW, 1, InetAddress.getByName("127.0.0.1"))) {
            // The POST runs on another thread because it blocks until this thread, acting as the
            // backend, answers on the bare socket.
            FutureTask<String> answer = new FutureTask<>(() -> read(postXml("/P/Raw", "text/xml", envelope("<s:Body><e>hi</e></s:Body>")).getInputStream()));
            new Thread(answer).start();
            try (Socket s = raw.accept()) {
                s.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                String head = "";
                // Reads the head one byte at a time up to the blank line, leaving the body unread
                // in the stream.
                while (!head.endsWith("\r\n\r\n"))
                    head += (char) in.read();
                Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(head);
                // The request was sent as text/xml with no charset, so charset=GBK in the
                // forwarded header comes from the route's override.
                assertTrue(head, length.find() && head.contains("Content-Type: text/xml; charset=GBK\r\n"));
                // Consumes exactly Content-Length body bytes, so the reply goes out only after the
                // whole request has arrived.
                in.readFully(new byte[Integer.parseInt(length.group(1))]);
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: 5\r\n\r\n<ok/>".getBytes());
                assertEquals("<ok/>", answer.get(10, TimeUnit.SECONDS));
                // closeConnectionAfterRequest: the proxy closes its connection to the backend
                assertEquals(-1, in.read());
            }
        }
    }

    @Test
    public void b_wsdlComesWithItsAddressRewrittenToTheNode() throws Exception {
        String wsdl = read(new URL("http://127.0.0.1:" + NODE + "/P/Echo?wsdl").openStream());
        assertTrue(wsdl, wsdl.contains("location=\"http://127.0.0.1:" + NODE + "/P/Echo\""));
    }

    @Test
    public void c_controlFileStopsTheNode() throws Exception {
        // Creating bin/stop.soap stops the node; waitFor returning true means the process exited
        // within 20 seconds.
        new File(work, "bin/stop.soap").createNewFile();
        assertTrue(node.waitFor(20, TimeUnit.SECONDS));
        String status = text(new File(work, "bin/.status"));
        // The status file must end with "OFF  D" once the node has stopped.
        assertTrue(status, status.endsWith("OFF  D"));
    }

    @Test
    public void d_nodeWhosePortIsTakenExitsWithFailure() throws Exception {
        File busy = Files.createTempDirectory("wsproxy").toFile();
        // The node is given port 18092, which the in-process backend already holds, so its start
        // must fail.
        write(new File(busy, "config/environment.ini"), wsproxyIni(BACKEND));
        new File(busy, "bin").mkdirs();
        // Run from the work directory's bin folder, as a user starts it; the process must exit
        // with status 1 within 30 seconds.
        Process shell = java(HttpShell.class).directory(new File(busy, "bin")).redirectErrorStream(true).redirectOutput(new File(busy, "node.out")).start();
        assertTrue(shell.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, shell.exitValue());
    }
}
