package com.zalroren.soa.message.wsproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.zalroren.base.util.DESEncryption;
import com.zalroren.esb.startup.HttpShell;
import com.zalroren.rc.RegistryCenterServer;

/**
 * wsproxy entries of ServiceProviderType 3 on an HttpShell proxy node: the endpoint comes from the
 * registry center stand-in, logged in with the wsproxy.xml password DES-decrypted by PasswdKey.
 */
public class RegistryCenterProxyTest {

    private static final int NODE = 18110, BACKEND = 18111, RC = 18112;
    private static Process node;
    private static HttpServer backend;

    static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) { w.write(s); }
    }

    static String entry(String in, String password) {
        return "<WSProxy><InAddress>" + in + "</InAddress><ServiceProviderType>3</ServiceProviderType><ServiceProviderConfig>"
                + "<BusinessEntityName>Ent</BusinessEntityName><ServiceName>Echo</ServiceName><UserName>u</UserName>"
                + "<UserPassword>" + DESEncryption.encrypt16(password, "0123456789ABCDEF") + "</UserPassword>"
                + "</ServiceProviderConfig></WSProxy>";
    }

    @BeforeClass
    public static void start() throws Exception {
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", BACKEND), 0);
        backend.createContext("/svc/Echo", x -> {
            byte[] out = ("echo " + new Scanner(x.getRequestBody(), "UTF-8").useDelimiter("\\A").next()).getBytes("UTF-8");
            x.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        backend.start();
        File work = Files.createTempDirectory("rcproxy").toFile();
        write(new File(work, "rc/users.properties"), "u=secret\n");
        write(new File(work, "rc/providers.properties"), "Ent/Echo=http://127.0.0.1:" + BACKEND + "/svc/Echo\n");
        new RegistryCenterServer(new File(work, "rc")).start(RC);
        write(new File(work, "config/environment.ini"), "[System Environment]\nWorkPath=..\n"
                + "[Business Domain]\nServiceNodeType=MB\nUseRegistryCenter=false\nServiceDispatchPattern=wsproxy\n"
                + "AppRegistryKey_1=P\nShutdownName=/bin/stop\n"
                + "[MessageBroker Application Classes]\nClass1=P,com.zalroren.soa.message.SOAHttpMessageDispatchPolicy\n"
                + "[Http Server]\nServerPort=" + NODE + "\n"
                + "[P]\nTransportInUse=SOAP\nKey1=P,Y,N,soaSoap,N,/config/f.xml,/config/m.xml\n"
                + "[Synchronization Policy]\nRegistryCenterURI=http://127.0.0.1:" + RC + "\nPasswdKey=0123456789ABCDEF\n");
        write(new File(work, "config/wsproxy.xml"), "<WSProxyConfiguration xmlns=\"http://xsd.vendor.example/wsproxy\">"
                + entry("/P/Echo", "secret") + entry("/P/Bad", "wrong") + "</WSProxyConfiguration>");
        new File(work, "bin").mkdirs();
        node = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), HttpShell.class.getName())
                .directory(new File(work, "bin")).redirectErrorStream(true)
                .redirectOutput(new File(work, "node.out")).start();
        for (int i = 0; i < 100 && !new String(Files.readAllBytes(new File(work, "node.out").toPath())).contains("WS01"); i++)
            Thread.sleep(200);
    }

    @AfterClass
    public static void stop() {
        node.destroy();
        backend.stop(0);
    }

    static String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + NODE + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes("UTF-8")); }
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void providerEndpointComesFromTheRegistryCenterAndAWrongPasswordIsRefused() throws Exception {
        String env = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><e>hi</e></s:Body></s:Envelope>";
        assertEquals("echo " + env, post("/P/Echo", env));
        String refused = post("/P/Bad", env);
        assertTrue(refused, refused.contains("<faultstring>registry center lookup of Ent/Echo failed: invalid user name"));
    }
}
