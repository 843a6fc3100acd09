/*
 * Runs two processes' worth of nodes: a ServerShell in this JVM with two Receiver socket nodes as
 * subscribers, and an HttpShell process whose topic MB node publishes to them. The subscribers
 * start first, then HttpShell, and setup waits for its HTTP port before any test runs. Both inis
 * share the same socket node sections, so publisher and receivers agree on the subscriber ports.
 */
package com.zalroren.soa.message;

import static com.zalroren.NodeTestSupport.*;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HttpShell with an MB node of ServiceDispatchPattern=topic (SOAHttpMessageTopicRequestBroker): a POST to the
 * address soatopic.xml names as publisher reaches its subscribers, a SOA URI and a [SoaSockClient] channel, both
 * served by NodeTestSupport.Receiver nodes of a ServerShell in this JVM.
 */
public class HttpTopicPublishTest {
    @ClassRule
    public static TemporaryFolder work = new TemporaryFolder();
    private static Process node;

    @BeforeClass
    public static void startNodes() throws Exception {
        File root = work.getRoot();
        String receiver = Receiver.class.getName();
        // Sections for ports 18181 and 18182, appended to both the publisher ini and the
        // subscriber ini.
        String subscribers = socketNode("SubscriberNode", 18181, false) + socketNode("ChannelNode", 18182, false);
        // The factory configuration sends urn:demo:subscriber through the SubscriberNodeClient
        // pool.
        soaConfig(root, factoryConfig(true, "urn:demo:subscriber", "SubscriberNodeClient"), bfrb());
        // Topic Demo is published at /T/Event and is synchronous; one subscriber of type 0 is
        // named by URI, and one of type 1 by the channel name ChannelNodeClient.
        write(new File(root, "config/soatopic.xml"), "<TopicConfiguration xmlns=\"http://xsd.vendor.example/soatopic\"><Topic>"
                + "<Name>Demo</Name><Publisher>/T/Event</Publisher><IsSynchronous>true</IsSynchronous><Subscription>"
                + "<Subscriber><Type>0</Type><Name>urn:demo:subscriber</Name></Subscriber>"
                + "<Subscriber><Type>1</Type><Name>ChannelNodeClient</Name></Subscriber></Subscription></Topic></TopicConfiguration>");
        // HttpShell serves on 18180, node T uses SOAP, and SessionPool_1 declares
        // ChannelNodeClient as a socket client pool for the channel subscriber.
        write(new File(root, "config/environment.ini"), mbIni(root, "topic", "T", SOAHttpMessageDispatchPolicy.class.getName())
                + "[Http Server]\nServerPort=18180\n[T]\nTransportInUse=SOAP\n"
                + "Key1=T,Y,N,soaSoap,N,/config/soafactoryconfig.xml,/config/soabfrb.xml\n"
                + "[SoaSockClient]\nSessionPool_1=ChannelNodeClient\n" + subscribers);
        // Both receiver nodes run the Receiver class; startServerShell is given 18182, the second
        // receiver's port.
        startServerShell(write(new File(root, "config/subscribers.ini"), mbIni(root, "normal", "SubscriberNode", receiver,
                "ChannelNode", receiver) + subscribers), 18182);
        node = startHttpShell(root);
        // Allows up to 20 s for port 18180 to accept connections; otherwise setup fails.
        if (!await(20000, () -> listening(18180)))
            throw new IllegalStateException("HttpShell did not start");
    }

    @AfterClass
    public static void stopNode() {
        node.destroy();
    }

    @Test
    public void postReachesUriAndChannelSubscribersAndIsAnsweredWithTheirStatus() throws Exception {
        // The POST's answer is handed to assertDelivered from NodeTestSupport.
        assertDelivered(post("http://127.0.0.1:18180/T/Event", "<Event>published</Event>"));
    }
}
