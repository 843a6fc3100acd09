package com.zalroren.soa.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalroren.NodeTestSupport.*;

import com.zalroren.esb.appserver.common.AutomationAppProcessor;
import com.zalroren.esb.base.AccessProfile;
import com.zalroren.esb.socket.connector.ConnectorSocket;
import com.zalroren.soa.proxy.ServiceProxy;

import java.io.File;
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

    private static String topic(String publisher) {
        return "<Topic><Name>Demo</Name><Publisher>" + publisher + "</Publisher><IsSynchronous>true</IsSynchronous><Subscription>"
                + "<Subscriber><Type>0</Type><Name>urn:demo:subscriber</Name></Subscriber>"
                + "<Subscriber><Type>1</Type><Name>ChannelNodeClient</Name></Subscriber></Subscription></Topic>";
    }

    @BeforeClass
    public static void startNodes() throws Exception {
        File root = work.getRoot();
        new File(root, "bin").mkdirs();
        write(new File(root, "config/soafactoryconfig.xml"), factoryConfig(true, "urn:demo:topic", "TopicNodeClient",
                "urn:demo:subscriber", "SubscriberNodeClient"));
        write(new File(root, "config/soabfrb.xml"), bfrb("urn:demo:topic", "urn:demo:topic", SOAXMLMessageTopicRequestBroker.class.getName()));
        write(new File(root, "config/soatopic.xml"), "<TopicConfiguration xmlns=\"http://xsd.vendor.example/soatopic\">"
                + topic("urn:demo:topic") + topic("AmfNode") + "</TopicConfiguration>");
        startServerShell(write(new File(root, "config/environment.ini"), mbIni(root, "topic",
                "TopicNode", "com.zalroren.soa.message.SOAXMLMessageDispatchPolicy",
                "AmfNode", "com.zalroren.soa.message.SOAAMFMessageDispatchPolicy",
                "SubscriberNode", Receiver.class.getName(), "ChannelNode", Receiver.class.getName())
                + socketNode("TopicNode", 19840, true) + socketNode("AmfNode", 19843, true) + socketNode("SubscriberNode", 19841, false)
                + socketNode("ChannelNode", 19842, false) + "[SoaSockClient]\nSessionPool_1=ChannelNodeClient\n"), 19842);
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
