package com.zalroren.soa.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalroren.esb.appserver.common.AutomationAppProcessor;
import com.zalroren.esb.base.AccessProfile;
import com.zalroren.esb.socket.connector.ConnectorSocket;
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
 * A socket MB node with ServiceDispatchPattern=topic publishes urn:demo:topic to the subscribers
 * soatopic.xml gives it: a SOA URI and a channel named by [SoaSockClient] SessionPool_1.
 */
public class TopicPublishTest {
    @ClassRule
    public static TemporaryFolder work = new TemporaryFolder();

    /** The nodes behind the subscribers: keep what they receive and answer it back. */
    public static class Receiver implements AutomationAppProcessor {
        static final BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);
        public void init(String[] inits) {}
        public void shutdown() {}
        public String process(String request, String[] headers, AccessProfile profile) {
            received.add(request);
            return request;
        }
    }

    private static void write(String path, String text) throws Exception {
        File f = new File(work.getRoot(), path);
        f.getParentFile().mkdirs();
        FileWriter out = new FileWriter(f);
        out.write(text);
        out.close();
    }

    private static String node(String name, int port) {
        return "[" + name + "]\nTransportInUse=SOCKET\nBusinessTransactions=" + port + ",5\nKey1=" + name + ",Y,N"
                + (name.endsWith("Subscriber") || name.startsWith("Channel") ? "" : ",soaSock,N,/config/soafactoryconfig.xml,/config/soabfrb.xml")
                + "\n[" + name + "Client]\nPayloadType=NBO,N\nIPAddress=127.0.0.1\nIPPort=" + port + "\nTimeOut=20\n";
    }

    private static String desc(String uri, String pool) {
        return "<SoaMessageDescription><URI>" + uri + "</URI><IsSynchronous>true</IsSynchronous><Transport>"
                + "<TransportInUse>SOCKET</TransportInUse><SocketDescription><ConnectorPoolName>" + pool
                + "</ConnectorPoolName></SocketDescription></Transport></SoaMessageDescription>";
    }

    private static String topic(String publisher) {
        return "<Topic><Name>Demo</Name><Publisher>" + publisher + "</Publisher><IsSynchronous>true</IsSynchronous><Subscription>"
                + "<Subscriber><Type>0</Type><Name>urn:demo:subscriber</Name></Subscriber>"
                + "<Subscriber><Type>1</Type><Name>ChannelNodeClient</Name></Subscriber></Subscription></Topic>";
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
    public static void startNodes() throws Exception {
        String root = work.getRoot().getPath();
        new File(root, "bin").mkdirs();
        write("config/environment.ini", "[System Environment]\nWorkPath=" + root + "\n"
                + "[Business Domain]\nServiceNodeType=MB\nServiceDispatchPattern=topic\nUseRegistryCenter=false\n"
                + "AppRegistryKey_1=TopicNode\nAppRegistryKey_2=AmfNode\nAppRegistryKey_3=SubscriberNode\nAppRegistryKey_4=ChannelNode\n"
                + "ShutdownName=/bin/shutdown\n[MessageBroker Application Classes]\n"
                + "Class1=TopicNode,com.zalroren.soa.message.SOAXMLMessageDispatchPolicy\n"
                + "Class2=AmfNode,com.zalroren.soa.message.SOAAMFMessageDispatchPolicy\n"
                + "Class3=SubscriberNode," + Receiver.class.getName() + "\nClass4=ChannelNode," + Receiver.class.getName() + "\n"
                + node("TopicNode", 19840) + node("AmfNode", 19843) + node("SubscriberNode", 19841) + node("ChannelNode", 19842)
                + "[SoaSockClient]\nSessionPool_1=ChannelNodeClient\n");
        write("config/soafactoryconfig.xml", "<SoaMessageFactoryConfiguration xmlns=\"http://xsd.vendor.example/soabase\">"
                + desc("urn:demo:topic", "TopicNodeClient") + desc("urn:demo:subscriber", "SubscriberNodeClient")
                + "</SoaMessageFactoryConfiguration>");
        write("config/soabfrb.xml", "<SoaXMLMappingConfiguration xmlns=\"http://xsd.vendor.example/soabase\"><XMLMappingDescription>"
                + "<ReqURI>urn:demo:topic</ReqURI><RespURI>urn:demo:topic</RespURI>"
                + "<BrokerClassName>" + SOAXMLMessageTopicRequestBroker.class.getName() + "</BrokerClassName>"
                + "</XMLMappingDescription></SoaXMLMappingConfiguration>");
        write("config/soatopic.xml", "<TopicConfiguration xmlns=\"http://xsd.vendor.example/soatopic\">" + topic("urn:demo:topic")
                + topic("AmfNode") + "</TopicConfiguration>");
        new Thread(new Runnable() {
            public void run() {
                ServerShell.main(new String[] {new File(work.getRoot(), "config/environment.ini").getPath()});
            }
        }).start();
        for (int i = 0; !listening(19842); i++)
            if (i < 100) Thread.sleep(200); else throw new IllegalStateException("node did not start");
    }

    /** Checks the status answer and that both subscribers received the event. */
    private static void assertDelivered(Object status) throws Exception {
        assertTrue(String.valueOf(status), String.valueOf(status).contains("urn:demo:subscriber stauts is true; ")
                && String.valueOf(status).contains("ChannelNodeClient stauts is true; "));
        String first = Receiver.received.poll(5, TimeUnit.SECONDS);
        String second = Receiver.received.poll(5, TimeUnit.SECONDS);
        String envelope = first.startsWith("<Event>") ? second : first;
        assertEquals("<Event>published</Event>", first.startsWith("<Event>") ? first : second);
        assertTrue(envelope, envelope.contains("<URI>urn:demo:subscriber</URI>") && envelope.contains("<Event>published</Event>"));
    }

    @Test
    public void xmlPublishReachesUriAndChannelSubscribers() throws Exception {
        assertDelivered(ServiceProxy.getInstance().sendReceive("tester", "urn:demo:topic", "<Event>published</Event>"));
    }

    @Test
    public void amfPublishReachesUriAndChannelSubscribers() throws Exception {
        assertDelivered(new String(ConnectorSocket.getInstance().sendReceive("AmfNodeClient", "<Event>published</Event>".getBytes())));
    }
}
