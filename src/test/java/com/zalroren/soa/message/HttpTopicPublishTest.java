package com.zalroren.soa.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalroren.NodeTestSupport.*;

import com.zalroren.esb.startup.HttpShell;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HttpShell with an MB node of ServiceDispatchPattern=topic (SOAHttpMessageTopicRequestBroker): a POST to the
 * address soatopic.xml names as publisher reaches its subscribers, a SOA URI and a [SoaSockClient] channel, both
 * served by TopicPublishTest.Receiver nodes of a ServerShell in this JVM.
 */
public class HttpTopicPublishTest {
    @ClassRule
    public static TemporaryFolder work = new TemporaryFolder();
    private static Process node;

    @BeforeClass
    public static void startNodes() throws Exception {
        File root = work.getRoot();
        String receiver = TopicPublishTest.Receiver.class.getName();
        String subscribers = socketNode("SubscriberNode", 18181, false) + socketNode("ChannelNode", 18182, false);
        write(new File(root, "config/soafactoryconfig.xml"), factoryConfig(true, "urn:demo:subscriber", "SubscriberNodeClient"));
        write(new File(root, "config/soabfrb.xml"), bfrb());
        write(new File(root, "config/soatopic.xml"), "<TopicConfiguration xmlns=\"http://xsd.vendor.example/soatopic\"><Topic>"
                + "<Name>Demo</Name><Publisher>/T/Event</Publisher><IsSynchronous>true</IsSynchronous><Subscription>"
                + "<Subscriber><Type>0</Type><Name>urn:demo:subscriber</Name></Subscriber>"
                + "<Subscriber><Type>1</Type><Name>ChannelNodeClient</Name></Subscriber></Subscription></Topic></TopicConfiguration>");
        write(new File(root, "config/environment.ini"), mbIni(root, "topic", "T", SOAHttpMessageDispatchPolicy.class.getName())
                + "[Http Server]\nServerPort=18180\n[T]\nTransportInUse=SOAP\n"
                + "Key1=T,Y,N,soaSoap,N,/config/soafactoryconfig.xml,/config/soabfrb.xml\n"
                + "[SoaSockClient]\nSessionPool_1=ChannelNodeClient\n" + subscribers);
        new File(root, "bin").mkdirs();
        startServerShell(write(new File(root, "config/subscribers.ini"), mbIni(root, "normal", "SubscriberNode", receiver,
                "ChannelNode", receiver) + subscribers), 18182);
        node = java(HttpShell.class).directory(new File(root, "bin")).redirectErrorStream(true)
                .redirectOutput(new File(root, "node.out")).start();
        if (!await(20000, () -> listening(18180)))
            throw new IllegalStateException("HttpShell did not start");
    }

    @AfterClass
    public static void stopNode() {
        node.destroy();
    }

    @Test
    public void postReachesUriAndChannelSubscribersAndIsAnsweredWithTheirStatus() throws Exception {
        String status = post("http://127.0.0.1:18180/T/Event", "<Event>published</Event>");
        assertTrue(status, status.contains("urn:demo:subscriber stauts is true; ") && status.contains("ChannelNodeClient stauts is true; "));
        String first = TopicPublishTest.Receiver.received.poll(5, TimeUnit.SECONDS);
        String second = TopicPublishTest.Receiver.received.poll(5, TimeUnit.SECONDS);
        String envelope = first.startsWith("<Event>") ? second : first;
        assertEquals("<Event>published</Event>", first.startsWith("<Event>") ? first : second);
        assertTrue(envelope, envelope.contains("<URI>urn:demo:subscriber</URI>") && envelope.contains("<Event>published</Event>"));
    }
}
