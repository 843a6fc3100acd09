/*
 * Starts four socket nodes in one ServerShell through NodeTestSupport helpers: TopicNode and
 * AmfNode publish, while SubscriberNode and ChannelNode run Receiver. soatopic.xml holds one topic
 * per publisher with the same subscriber list, so XML and AMF publishing are checked by the same
 * assertDelivered. The tests publish through ServiceProxy or directly through ConnectorSocket.
 */
package com.zalroren.soa.message;

import static com.zalroren.NodeTestSupport.*;

import com.zalroren.esb.socket.connector.ConnectorSocket;
import com.zalroren.soa.proxy.ServiceProxy;

import java.io.File;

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

    /**
     * Gives two subscribers: type 0 names the URI urn:demo:subscriber, and type 1 names the
     * channel ChannelNodeClient.
     */
    private static String topic(String publisher) {
        return "<Topic><Name>Demo</Name><Publisher>" + publisher + "</Publisher><IsSynchronous>true</IsSynchronous><Subscription>"
                + "<Subscriber><Type>0</Type><Name>urn:demo:subscriber</Name></Subscriber>"
                + "<Subscriber><Type>1</Type><Name>ChannelNodeClient</Name></Subscriber></Subscription></Topic>";
    }

    @BeforeClass
    public static void startNodes() throws Exception {
        File root = work.getRoot();
        // bfrb maps urn:demo:topic to itself with the XML topic broker, so a publish gets its
        // answer on the same URI.
        soaConfig(root, factoryConfig(true, "urn:demo:topic", "TopicNodeClient", "urn:demo:subscriber", "SubscriberNodeClient"),
                bfrb("urn:demo:topic", "urn:demo:topic", SOAXMLMessageTopicRequestBroker.class.getName()));
        // The second topic's publisher is the node name AmfNode rather than a URI; the last test
        // shows that a node name with no topic makes the AMF broker fail.
        write(new File(root, "config/soatopic.xml"), "<TopicConfiguration xmlns=\"http://xsd.vendor.example/soatopic\">"
                + topic("urn:demo:topic") + topic("AmfNode") + "</TopicConfiguration>");
        // SessionPool_1 declares ChannelNodeClient, the channel the type 1 subscriber names.
        startServerShell(write(new File(root, "config/environment.ini"), mbIni(root, "topic",
                "TopicNode", "com.zalroren.soa.message.SOAXMLMessageDispatchPolicy",
                "AmfNode", "com.zalroren.soa.message.SOAAMFMessageDispatchPolicy",
                "SubscriberNode", Receiver.class.getName(), "ChannelNode", Receiver.class.getName())
                + socketNode("TopicNode", 19840, true) + socketNode("AmfNode", 19843, true) + socketNode("SubscriberNode", 19841, false)
                + socketNode("ChannelNode", 19842, false) + "[SoaSockClient]\nSessionPool_1=ChannelNodeClient\n"), 19842);
    }

    @Test
    public void xmlPublishReachesUriAndChannelSubscribers() throws Exception {
        assertDelivered(ServiceProxy.getInstance().sendReceive("tester", "urn:demo:topic", "<Event>published</Event>"));
    }

    @Test
    public void amfPublishReachesUriAndChannelSubscribers() throws Exception {
        // The bytes go straight onto the AmfNodeClient channel without ServiceProxy, and the
        // answer bytes are decoded with the platform charset.
        assertDelivered(new String(ConnectorSocket.getInstance().sendReceive("AmfNodeClient", "<Event>published</Event>".getBytes())));
    }

    @Test(expected = SOAException.class)
    public void amfBrokerOfANameWithoutTopicFails() throws Exception {
        // Created outside any node, so only the registry name set below decides which topic it
        // looks for.
        SOAAMFMessageTopicRequestBroker broker = new SOAAMFMessageTopicRequestBroker();
        broker.setAppRegistryName("TopicNode");
        // No topic has TopicNode as its publisher, so handle throws SOAException.
        broker.handle("<Event>published</Event>");
    }
}
