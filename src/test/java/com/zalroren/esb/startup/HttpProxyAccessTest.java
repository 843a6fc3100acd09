/*
 * Starts an in-process backend that answers <ok/> at /svc, and two proxy nodes as HttpShell
 * processes. Each node has its own temp work directory, with the sample ACL copied to Proxy.acl
 * and wsproxy.xml mapping /P/E to the backend. Node 0 (port 18123) takes credentials from the
 * Proxy-Authorization header, and node 1 (port 18124) takes them from the SOAP Security header.
 * The test posts raw HTTP requests and expects either the backend's <ok/> passed through or the
 * access-denied fault.
 */
package com.zalroren.esb.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalroren.NodeTestSupport.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Access control of the web-service proxy: two HttpShell proxy nodes (AccessControlHeaderType HTTP and SOAP,
 * level 2) check the Proxy-Authorization and the WS-Security UsernameToken against config/Proxy.acl.
 */
public class HttpProxyAccessTest {

    private static final int HTTP = 18123, SOAP = 18124, BACKEND = 18125;
    private static final String ENV = envelope("%s<s:Body><e>hi</e></s:Body>");
    /**
     * Index 0 is the node on HTTP, index 1 the node on SOAP.
     */
    private static Process[] nodes = new Process[2];
    private static HttpServer backend;

    @BeforeClass
    public static void start() throws Exception {
        // The backend ignores the request, so any <ok/> in a reply proves the proxy let the
        // request through.
        backend = serve(BACKEND, "/svc", (body, x) -> "<ok/>");
        for (int i = 0; i < 2; i++) {
            File work = Files.createTempDirectory("wsacl").toFile();
            copySample(work, "config/soafactoryconfig.xml", "config/soabfrb.xml");
            // Only the server port and AccessControlHeaderType differ between the two nodes.
            write(new File(work, "config/environment.ini"), "[System Environment]\nWorkPath=..\n"
                    + "[Business Domain]\nServiceNodeType=MB\nUseRegistryCenter=false\nServiceDispatchPattern=wsproxy\n"
                    + "ServiceNodeName=Proxy\nAppRegistryKey_1=P\n"
                    + "[MessageBroker Application Classes]\nClass1=P,com.zalroren.soa.message.SOAHttpMessageDispatchPolicy\n"
                    + "[Http Server]\nServerPort=" + (i == 0 ? HTTP : SOAP) + "\n"
                    + "[P]\nTransportInUse=SOAP\nKey1=P,Y,N,soaSoap,N,/config/soafactoryconfig.xml,/config/soabfrb.xml\n"
                    + "[Access Control Options]\nAccessControlInUse=true\nAccessControlLevel=2\nAccessControlHeaderType="
                    + (i == 0 ? "HTTP" : "SOAP") + "\nAuthenticationPolicy=com.zalroren.soa.message.security.SOAAuthenticationPolicy\n"
                    + "ACLPolicy=com.zalroren.soa.message.security.FileACLPolicy\n");
            Files.copy(sample("work/config/DemoNode.acl").toPath(), new File(work, "config/Proxy.acl").toPath());
            write(new File(work, "config/wsproxy.xml"), "<WSProxyConfiguration xmlns=\"http://xsd.vendor.example/wsproxy\">"
                    + "<WSProxy><InAddress>/P/E</InAddress><OutAddress>http://127.0.0.1:" + BACKEND + "/svc</OutAddress></WSProxy></WSProxyConfiguration>");
            nodes[i] = startHttpShell(work);
        }
    }

    @AfterClass
    public static void stop() {
        for (Process p : nodes) p.destroy();
        backend.stop(0);
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    /** a raw request: HttpURLConnection drops a Proxy-Authorization header when no proxy is in use */
    static String post(int port, String auth, String body) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            byte[] b = body.getBytes("UTF-8");
            s.getOutputStream().write(("POST /P/E HTTP/1.0\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-Length: " + b.length
                    + (auth == null ? "" : "\r\nProxy-Authorization: Basic " + b64(auth)) + "\r\n\r\n").getBytes());
            s.getOutputStream().write(b);
            String r = read(s.getInputStream());
            // Skips the status line and headers, up to the first blank line, and returns only the
            // response body.
            return r.substring(r.indexOf("\r\n\r\n") + 4);
        }
    }

    /** the UsernameToken password is Base64 of Nonce + password + Created */
    static String wsse(String password) {
        // For wsse("secret") the Password element holds b64("NsecretC"), matching the Nonce N and
        // Created C sent beside it.
        return String.format(ENV, "<s:Header><w:Security xmlns:w=\"http://www.realesoft.com\">\n <w:UsernameToken><w:Username>demo</w:Username>"
                + "<w:Password>" + b64("N" + password + "C") + "</w:Password><w:Nonce>N</w:Nonce><w:Created>C</w:Created></w:UsernameToken>"
                + "</w:Security></s:Header>");
    }

    @Test
    public void credentialsOfBothHeaderKindsAreCheckedAgainstTheAcl() throws Exception {
        // Builds a body with no header, and the fault text a denied request must contain.
        String body = String.format(ENV, ""), fault = "authenticated failed. Access Illegally!</faultstring>";
        // Proxy-Authorization: Basic user:Base64(password)
        assertEquals("<ok/>", post(HTTP, "demo:" + b64("secret"), body));
        assertTrue(post(HTTP, "demo:" + b64("wrong"), body).contains(fault));
        assertEquals("<ok/>", post(SOAP, null, wsse("secret")));
        assertTrue(post(SOAP, null, wsse("wrong")).contains(fault));
        // a UsernameToken without Nonce and Created: its password is Base64 of the password alone
        assertEquals("<ok/>", post(SOAP, null, String.format(ENV, "<s:Header><w:Security xmlns:w=\"http://www.realesoft.com\">"
                + "<w:UsernameToken><w:Username>demo</w:Username><w:Password>" + b64("secret") + "</w:Password></w:UsernameToken>"
                + "</w:Security></s:Header>")));
    }
}
