/*
 * Starts RouteNode, which maps urn:demo:route to BOSubcribeRequestBroker, and ReceiverNode, which
 * runs Receiver, in one ServerShell from a temporary folder. routermap.properties sends
 * RouteNode's output to urn:demo:routed, which the factory configuration places on
 * ReceiverNodeClient. The XSL named after the broker class turns an Order into a Routed element.
 * The first test follows a one-way send into Receiver.received; the others drive XsltTransform and
 * the subscribe brokers directly, outside the node.
 */
package com.zalroren.soa.message.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.zalroren.NodeTestSupport.*;

import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAMessage;
import com.zalroren.soa.message.castormodels.base.XMLMappingDescription;
import com.zalroren.soa.message.topic.TopicFactory;
import com.zalroren.soa.proxy.ServiceProxy;

import java.io.File;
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

    @BeforeClass
    public static void startNode() throws Exception {
        File root = work.getRoot();
        // The flag is static, so it must be set before the node starts delivering.
        Receiver.echo = false; // the node behind the router's URI only keeps what it receives
        soaConfig(root, factoryConfig(false, "urn:demo:route", "RouteNodeClient", "urn:demo:routed", "ReceiverNodeClient"),
                bfrb("urn:demo:route", "urn:demo:route", BOSubcribeRequestBroker.class.getName()));
        // The key is the node name and the value is the URI the routed message is dispatched to.
        write(new File(root, "config/routermap.properties"), "RouteNode=urn:demo:routed\n");
        // The file name is the broker's fully qualified class name, the same name the second test
        // passes to setTransName. The template matches the /Order root and emits its Item text:
        // <Order><Item>tea</Item></Order> becomes <Routed>tea</Routed>, without an XML
        // declaration.
        write(new File(root, "repository/xsls/" + BOSubcribeRequestBroker.class.getName() + ".xsl"),
                "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output omit-xml-declaration=\"yes\"/><xsl:template match=\"/Order\">"
                + "<Routed><xsl:value-of select=\"Item\"/></Routed></xsl:template></xsl:stylesheet>");
        startServerShell(write(new File(root, "config/environment.ini"), mbIni(root, "normal",
                "RouteNode", "com.zalroren.soa.message.SOAXMLMessageDispatchPolicy", "ReceiverNode", Receiver.class.getName())
                + socketNode("RouteNode", 19852, true) + socketNode("ReceiverNode", 19853, false)), 19853);
    }

    @Test
    public void routedMessageReachesRouterUriAfterXslt() throws Exception {
        ServiceProxy.getInstance().send("tester", "urn:demo:route", "<Order><Item>tea</Item></Order>");
        // Receiver keeps the whole envelope, so both the target URI and the transformed body can
        // be checked.
        String routed = Receiver.received.poll(10, TimeUnit.SECONDS);
        assertTrue(routed, routed.contains("<URI>urn:demo:routed</URI>") && routed.contains("<Routed>tea</Routed>"));
    }

    @Test
    public void aMessageTheXslCannotTransformIsRefusedNotEmptied() {
        XsltTransform t = new XsltTransform();
        t.setTransName(BOSubcribeRequestBroker.class.getName());
        try {
            // The input lacks its closing </Order>, so the transform must throw. If it returned
            // instead, fail would report the returned string.
            fail(t.transformBeforeMarshal("<Order><Item>tea</Item>"));
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("failed to do transforming"));
        }
        // no config/soatopic.xml here: no topic instead of a NullPointerException
        assertNull(TopicFactory.getInstance().findSubscribers("urn:demo:route"));
    }

    /** A filter's refusal is answered; a request without response object and failing business logic end in SOAExceptions. */
    @Test
    public void subscribeBrokersReportFailures() throws Exception {
        // Overrides invokeBusinessLogic so the business step always fails; which error wins then
        // depends on the request's synchronous flag.
        SOAMessageSubscribeRequestBroker castor = new SOAMessageSubscribeRequestBroker() {
            protected void invokeBusinessLogic() throws Exception {
                throw new Exception("business failed");
            }
        };
        XMLMappingDescription desc = new XMLMappingDescription();
        desc.setReqClassName("example.EchoRequest");
        // The synchronous pass below expects "create response payload is failure" with this
        // response class setting.
        desc.setRespClassName("example.NoSuchResponse");
        castor.setMappingDescription(desc);
        castor.setAppRegistryName("RouteNodeClient");
        // The castor broker holds this request, and the loop below switches its synchronous flag.
        SOAMessage request = request("urn:demo:route", "");
        castor.setRequestMessage(request);
        StreamMessageSubscribeRequestBroker stream = new StreamMessageSubscribeRequestBroker() {
            protected Object parseMessage(String s) {
                return s;
            }
            protected void invokeBusinessLogic() throws Exception {
                throw new Exception("business failed");
            }
        };
        // The filter passes everything except "<No/>"; for that payload, doBuildResponseMessage's
        // text becomes the answer.
        stream.setFilter(new IFilter() {
            public boolean doFilter(Object message) {
                return !"<No/>".equals(message);
            }
            public Object doBuildResponseMessage(Object message) {
                return "<Refused>" + message + "</Refused>";
            }
        });
        assertEquals("<Refused><No/></Refused>", stream.handle("<No/>"));
        // i=0: castor, synchronous, fails creating the response payload. i=1: castor,
        // asynchronous, fails in business logic. i=2: "<Yes/>" passes the stream filter and then
        // fails in business logic.
        for (int i = 0; i < 3; i++) {
            request.setIsSynchronous(i == 0);
            try {
                fail(i < 2 ? castor.handle("<EchoRequest><Text>x</Text></EchoRequest>") : stream.handle("<Yes/>"));
            } catch (SOAException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(i == 0 ? "create response payload is failure" : "business failed"));
            }
        }
    }
}
