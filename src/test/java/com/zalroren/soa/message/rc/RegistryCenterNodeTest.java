/*
 * Serves the factory and BFRB files from a local RegistryCenterServer directory and starts the
 * node and client with UseRegistryCenter=true. The files sit under Ent/Node, matching
 * BusinessEntityName and ServiceProviderCode in the ini. Synchronization runs every second. The
 * second test rewrites soabfrb.xml so urn:t:swap maps to Reverse, then retries until the node
 * answers through the new broker.
 */
package com.zalroren.soa.message.rc;

import static org.junit.Assert.assertEquals;
import static com.zalroren.NodeTestSupport.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.zalroren.esb.startup.ServerShell;
import com.zalroren.rc.RegistryCenterServer;
import com.zalroren.soa.message.SOAXMLMessageRequestBroker;
import com.zalroren.soa.proxy.ServiceProxy;

/**
 * A ServerShell socket node and its client with UseRegistryCenter=true: the factory configuration and
 * BFRB mapping come only from the registry center stand-in, and SynchronizationPolicy reloads them.
 */
public class RegistryCenterNodeTest {

    public static class Upper extends SOAXMLMessageRequestBroker {
        public String handle(String payload) {
            return payload.toUpperCase();
        }
    }

    /**
     * Reverses the payload, so "ab" becomes "ba" rather than Upper's "AB"; the reload test can
     * tell which broker answered.
     */
    public static class Reverse extends SOAXMLMessageRequestBroker {
        public String handle(String payload) {
            return new StringBuilder(payload).reverse().toString();
        }
    }

    /**
     * Root of the registry center's files; a test rewrites the mapping here while the server runs.
     */
    static File rc;

    /**
     * "$" builds the binary name of a nested class, for example RegistryCenterNodeTest$Reverse,
     * which is the form loading a class by name expects.
     */
    static String mapping(String swapBroker) {
        String broker = RegistryCenterNodeTest.class.getName() + "$";
        return bfrb("urn:t:upper", "urn:t:resp", broker + "Upper", "urn:t:swap", "urn:t:resp", broker + swapBroker);
    }

    @BeforeClass
    public static void start() throws Exception {
        File work = Files.createTempDirectory("soa-rc").toFile();
        rc = new File(work, "rc");
        write(new File(rc, "Ent/Node/soafactoryconfig.xml"),
                factoryConfig(true, "urn:t:upper", "Sync", "urn:t:swap", "Sync", "urn:t:resp", "Sync"));
        write(new File(rc, "Ent/Node/soabfrb.xml"), mapping("Upper"));
        // Started before the node, since the node and client get their configuration from it at
        // startup.
        new RegistryCenterServer(rc).start(18101);

        // RegistryCenterURI uses the port the server was started on (18101). Sync points at the
        // node's first BusinessTransactions port (18102).
        File ini = write(new File(work, "config/environment.ini"), "[System Environment]\nWorkPath=" + work + "\n"
                + "[Business Domain]\nServiceNodeType=MB\nUseRegistryCenter=true\nBusinessEntityName=Ent\n"
                + "ServiceProviderCode=Node\nServiceNodeName=Node\nServiceDispatchPattern=normal\n"
                + "AppRegistryKey_1=Node\nShutdownName=/shutdown\n"
                + "[MessageBroker Application Classes]\nClass1=Node,com.zalroren.soa.message.SOAXMLMessageDispatchPolicy\n"
                + "[Node]\nTransportInUse=SOCKET\nBusinessTransactions=18102,5,18103,5\nPayloadType=BO,N\n"
                + "Key1=Node,Y,N,soaSock,Y\n"
                + "[SoaClient]\nTransportInUse=SOCKET\nUseRegistryCenter=true\nInitializeSOAFactoryConfiguration=true\n"
                + "[Sync]\nIPAddress=127.0.0.1\nIPPort=18102\nTimeOut=30\nPayloadType=BO,N\n"
                + "[Synchronization Policy]\nRegistryCenterURI=http://127.0.0.1:18101\nSynchronizationInUse=true\n"
                + "SynchronizationInterval=1\n");
        ServerShell.main(new String[] {ini.getPath()});
        ServiceProxy.getInstance().initialize(ini.getPath());
    }

    @Test
    public void nodeAndClientWorkWithTheRegistryCenterConfiguration() throws Exception {
        assertEquals("<A>X</A>", ServiceProxy.getInstance().sendReceive("r1", "urn:t:upper", "<a>x</a>"));
    }

    @Test
    public void mappingChangedInTheRegistryCenterIsInForceAfterTheInterval() throws Exception {
        // Before the rewrite, urn:t:swap is served by Upper, so "ab" comes back as "AB".
        assertEquals("AB", ServiceProxy.getInstance().sendReceive("r2", "urn:t:swap", "ab"));
        write(new File(rc, "Ent/Node/soabfrb.xml"), mapping("Reverse"));
        Object answer = null;
        // Up to 80 one-second tries, stopping early once "ba" arrives, which leaves time for the
        // synchronization interval to pass and the reload to take effect.
        for (int i = 0; i < 80 && !"ba".equals(answer); i++) {
            Thread.sleep(1000);
            answer = ServiceProxy.getInstance().sendReceive("r2", "urn:t:swap", "ab");
        }
        assertEquals("ba", answer);
    }
}
