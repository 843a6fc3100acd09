/*
 * Runs an HttpShell wsproxy node as a separate process in front of an in-process HTTP backend,
 * with a RegistryCenterServer that holds users and provider endpoints. Each wsproxy.xml entry
 * stores its password DES-encrypted under the ini's PasswdKey. The node decrypts it, logs in to
 * the registry center as u, and forwards to the endpoint registered under Ent/Echo. /P/Echo
 * carries the password users.properties expects, and /P/Bad carries a different one that the
 * registry center refuses.
 */
package com.zalroren.soa.message.wsproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalroren.NodeTestSupport.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.zalroren.base.util.DESEncryption;
import com.zalroren.rc.RegistryCenterServer;

/**
 * wsproxy entries of ServiceProviderType 3 on an HttpShell proxy node: the endpoint comes from the
 * registry center stand-in, logged in with the wsproxy.xml password DES-decrypted by PasswdKey.
 */
public class RegistryCenterProxyTest {

    /**
     * Fixed loopback ports for the proxy node, the backend and the registry center.
     */
    private static final int NODE = 18110, BACKEND = 18111, RC = 18112;
    private static Process node;
    private static HttpServer backend;

    /**
     * Encrypts with the same key the ini gives as PasswdKey, so the node can decrypt it.
     */
    static String entry(String in, String password) {
        return "<WSProxy><InAddress>" + in + "</InAddress><ServiceProviderType>3</ServiceProviderType><ServiceProviderConfig>"
                + "<BusinessEntityName>Ent</BusinessEntityName><ServiceName>Echo</ServiceName><UserName>u</UserName>"
                + "<UserPassword>" + DESEncryption.encrypt16(password, "0123456789ABCDEF") + "</UserPassword>"
                + "</ServiceProviderConfig></WSProxy>";
    }

    @BeforeClass
    public static void start() throws Exception {
        // The backend answers "echo " plus the request body, which shows the envelope arrives
        // unchanged.
        backend = serve(BACKEND, "/svc/Echo", (body, x) -> "echo " + body);
        File work = Files.createTempDirectory("rcproxy").toFile();
        write(new File(work, "rc/users.properties"), "u=secret\n");
        write(new File(work, "rc/providers.properties"), "Ent/Echo=http://127.0.0.1:" + BACKEND + "/svc/Echo\n");
        new RegistryCenterServer(new File(work, "rc")).start(RC);
        write(new File(work, "config/environment.ini"), wsproxyIni(NODE) + "[Synchronization Policy]\nRegistryCenterURI=http://127.0.0.1:" + RC + "\nPasswdKey=0123456789ABCDEF\n");
        write(new File(work, "config/wsproxy.xml"), "<WSProxyConfiguration xmlns=\"http://xsd.vendor.example/wsproxy\">"
                + entry("/P/Echo", "secret") + entry("/P/Bad", "wrong") + "</WSProxyConfiguration>");
        node = startHttpShell(work);
    }

    /**
     * Stops the node process and the backend.
     */
    @AfterClass
    public static void stop() {
        node.destroy();
        backend.stop(0);
    }

    @Test
    public void providerEndpointComesFromTheRegistryCenterAndAWrongPasswordIsRefused() throws Exception {
        String env = envelope("<s:Body><e>hi</e></s:Body>");
        assertEquals("echo " + env, post("http://127.0.0.1:" + NODE + "/P/Echo", env));
        String refused = post("http://127.0.0.1:" + NODE + "/P/Bad", env);
        // The refusal comes back as a SOAP fault in the response body, not as an exception on the
        // client.
        assertTrue(refused, refused.contains("<faultstring>registry center lookup of Ent/Echo failed: invalid user name"));
    }
}
