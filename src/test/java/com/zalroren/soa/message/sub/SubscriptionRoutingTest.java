package com.zalroren.soa.message.sub;

import static org.junit.Assert.assertTrue;

import com.zalroren.esb.appserver.common.AutomationAppProcessor;
import com.zalroren.esb.base.AccessProfile;
import com.zalroren.esb.startup.ServerShell;
import com.zalroren.soa.proxy.ServiceProxy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A socket MB node maps urn:demo:route to BOSubcribeRequestBroker: the message is transformed by
 * repository/xsls/&lt;broker class&gt;.xsl and dispatched to the URIs routermap.properties gives the node.
 */
public class SubscriptionRoutingTest {
    @ClassRule
    public static TemporaryFolder work = new TemporaryFolder();

    /** The node behind the router's URI: keeps what it receives. */
    public static class Receiver implements AutomationAppProcessor {
        static final BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);
        public void init(String[] inits) {}
        public void shutdown() {}
        public String process(String request, String[] headers, AccessProfile profile) {
            received.add(request);
            return null;
        }
    }

    private static void write(String path, String text) throws Exception {
        File f = new File(work.getRoot(), path);
        f.getParentFile().mkdirs();
        FileWriter out = new FileWriter(f);
        out.write(text);
        out.close();
    }

    private static boolean listening(int port) {
        try {
            new Socket("127.0.0.1", port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @BeforeClass
    public static void startNode() throws Exception {
        String root = work.getRoot().getPath();
        new File(root, "bin").mkdirs();
        write("config/environment.ini", "[System Environment]\nWorkPath=" + root + "\n"
                + "[Business Domain]\nServiceNodeType=MB\nServiceDispatchPattern=normal\nUseRegistryCenter=false\n"
                + "AppRegistryKey_1=RouteNode\nAppRegistryKey_2=ReceiverNode\nShutdownName=/bin/shutdown\n"
                + "[MessageBroker Application Classes]\nClass1=RouteNode,com.zalroren.soa.message.SOAXMLMessageDispatchPolicy\n"
                + "Class2=ReceiverNode," + Receiver.class.getName() + "\n"
                + "[RouteNode]\nTransportInUse=SOCKET\nBusinessTransactions=19852,5\n"
                + "Key1=RouteNode,Y,N,soaSock,N,/config/soafactoryconfig.xml,/config/soabfrb.xml\n"
                + "[ReceiverNode]\nTransportInUse=SOCKET\nBusinessTransactions=19853,5\nKey1=ReceiverNode,Y,N\n"
                + "[ReceiverClient]\nPayloadType=NBO,N\nIPAddress=127.0.0.1\nIPPort=19853\nTimeOut=20\n"
                + "[RouteClient]\nPayloadType=NBO,N\nIPAddress=127.0.0.1\nIPPort=19852\nTimeOut=20\n");
        write("config/soafactoryconfig.xml", "<SoaMessageFactoryConfiguration xmlns=\"http://xsd.vendor.example/soabase\">"
                + "<SoaMessageDescription><URI>urn:demo:route</URI><IsSynchronous>false</IsSynchronous><Transport>"
                + "<TransportInUse>SOCKET</TransportInUse><SocketDescription><ConnectorPoolName>RouteClient</ConnectorPoolName>"
                + "</SocketDescription></Transport></SoaMessageDescription>"
                + "<SoaMessageDescription><URI>urn:demo:routed</URI><IsSynchronous>false</IsSynchronous><Transport>"
                + "<TransportInUse>SOCKET</TransportInUse><SocketDescription><ConnectorPoolName>ReceiverClient</ConnectorPoolName>"
                + "</SocketDescription></Transport></SoaMessageDescription></SoaMessageFactoryConfiguration>");
        write("config/soabfrb.xml", "<SoaXMLMappingConfiguration xmlns=\"http://xsd.vendor.example/soabase\"><XMLMappingDescription>"
                + "<ReqURI>urn:demo:route</ReqURI><RespURI>urn:demo:route</RespURI>"
                + "<BrokerClassName>" + BOSubcribeRequestBroker.class.getName() + "</BrokerClassName>"
                + "</XMLMappingDescription></SoaXMLMappingConfiguration>");
        write("config/routermap.properties", "RouteNode=urn:demo:routed\n");
        write("repository/xsls/" + BOSubcribeRequestBroker.class.getName() + ".xsl",
                "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output omit-xml-declaration=\"yes\"/><xsl:template match=\"/Order\">"
                + "<Routed><xsl:value-of select=\"Item\"/></Routed></xsl:template></xsl:stylesheet>");
        new Thread(new Runnable() {
            public void run() {
                ServerShell.main(new String[] {new File(work.getRoot(), "config/environment.ini").getPath()});
            }
        }).start();
        for (int i = 0; !listening(19853); i++)
            if (i < 100) Thread.sleep(200); else throw new IllegalStateException("node did not start");
    }

    @Test
    public void routedMessageReachesRouterUriAfterXslt() throws Exception {
        ServiceProxy.getInstance().send("tester", "urn:demo:route", "<Order><Item>tea</Item></Order>");
        String routed = Receiver.received.poll(10, TimeUnit.SECONDS);
        System.out.println("ROUTED " + routed);
        assertTrue(routed, routed.contains("<URI>urn:demo:routed</URI>") && routed.contains("<Routed>tea</Routed>"));
    }
}
