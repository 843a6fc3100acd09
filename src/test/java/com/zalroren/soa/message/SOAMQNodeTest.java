/*
 * Starts an embedded ActiveMQ broker first, then one ServerShell that hosts MqNode, which reads
 * SOA.IN and writes SOA.OUT, and Upes, a socket node running SoaUpesAdaptor. ServiceProxy in this
 * JVM uses the MqClient pool, whose queue names are the node's swapped around, so requests and
 * replies meet. The three tests cover a direct MQ exchange, a relay through the socket adaptor,
 * and the refusal of a byte payload under a BO payload type.
 */
package com.zalroren.soa.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.zalroren.NodeTestSupport.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.zalroren.esb.socket.connector.ConnectorSocket;
import com.zalroren.esb.startup.ServerShell;
import com.zalroren.soa.proxy.DispatchProxy;
import com.zalroren.soa.proxy.ServiceProxy;

/**
 * SOA envelopes through a ServerShell MQ node (SOAXMLMessageDispatchPolicy) on an embedded ActiveMQ
 * broker, and through a socket node running SoaUpesAdaptor, which relays them to the MQ node.
 */
public class SOAMQNodeTest {

    /** Broker of urn:m:upper: answers the payload in upper case. */
    public static class Upper extends SOAXMLMessageRequestBroker {
        public String handle(String payload) {
            // "<a>x</a>" from requester "mq1" gives "<A>X</A>mq1".
            return payload.toUpperCase() + getRequesterId();
        }
    }

    /**
     * Every description uses MQ through the MqClient pool; only the URI differs.
     */
    static String desc(String uri) {
        return "<SoaMessageDescription><URI>" + uri + "</URI><IsSynchronous>true</IsSynchronous><Transport>"
                + "<TransportInUse>MQ</TransportInUse><MQDescription><ConnectorPoolName>MqClient</ConnectorPoolName>"
                + "</MQDescription></Transport></SoaMessageDescription>";
    }

    @BeforeClass
    public static void startNodes() throws Exception {
        startBroker("tcp://127.0.0.1:61720");
        File work = Files.createTempDirectory("soa-mq").toFile();
        // The host and port shared by the node section and [SoaMqClient], so both reach the broker
        // started above.
        String mq = "qMgrHost=127.0.0.1\nqMgrPort=61720\n";
        // MqNode receives on SOA.IN and sends on SOA.OUT, while MqClient sends on SOA.IN and
        // receives on SOA.OUT, waiting up to qTimeout 20.
        String ini = write(new File(work, "config/environment.ini"), "[System Environment]\nWorkPath=" + work + "\n"
                + "[Business Domain]\nServiceNodeType=MB\nUseRegistryCenter=false\nServiceDispatchPattern=normal\n"
                + "AppRegistryKey_1=MqNode\nAppRegistryKey_2=Upes\nShutdownName=/shutdown\n"
                + "[MessageBroker Application Classes]\nClass1=MqNode,com.zalroren.soa.message.SOAXMLMessageDispatchPolicy\n"
                + "Class2=Upes,com.zalroren.esb.upes.SoaUpesAdaptor\n"
                + "[MqNode]\nTransportInUse=MQ\n" + mq + "qReceiveQName=SOA.IN\nqSendQName=SOA.OUT\n"
                + "Key1=MqNode,Y,N,soaMQ,N,/config/factory.xml,/config/bfrb.xml\n"
                + "[Upes]\nTransportInUse=SOCKET\nBusinessTransactions=19824,5\nKey1=Upes,Y,N\n"
                + "[SoaClient]\nTransportInUse=MQ\nInitializeSOAFactoryConfiguration=true\n"
                + "SoaFactoryConfigurationFile=/config/factory.xml\n"
                + "[SoaMqClient]\nInitializeMQTransport=true\n" + mq
                + "[MqClient]\nqSendQName=SOA.IN\nqReceiveQName=SOA.OUT\nqTimeout=20\nPayloadType=BO,N\n"
                + "[UpesClient]\nIPAddress=127.0.0.1\nIPPort=19824\nTimeOut=30\n").getPath();
        // "true" occurs only in IsSynchronous, so the replacement makes urn:m:log asynchronous.
        write(new File(work, "config/factory.xml"), factory(desc("urn:m:upper"), desc("urn:m:resp"),
                desc("urn:m:log").replace("true", "false")));
        write(new File(work, "config/bfrb.xml"), bfrb("urn:m:upper", "urn:m:resp", Upper.class.getName()));
        ServerShell.main(new String[] {ini});
        // The client side is initialized after the shell; its [SoaClient] section also loads the
        // factory file.
        ServiceProxy.getInstance().initialize(ini);
    }

    @Test
    public void sendReceiveThroughMqNode() throws Exception {
        assertEquals("<A>X</A>mq1", ServiceProxy.getInstance().sendReceive("mq1", "urn:m:upper", "<a>x</a>"));
    }

    @Test
    public void upesAdaptorRelaysSocketRequestOverMq() throws Exception {
        // The envelope is built for urn:m:upper with requester upes1, and its marshalled text is
        // sent as bytes to the Upes port 19824.
        SOAMessage request = SOAFactory.getInstance().getSOAMessage("urn:m:upper", "upes1");
        request.setPayload("<b>y</b>");
        byte[] reply = ConnectorSocket.getInstance().sendReceive("UpesClient", request.marshal().getBytes());
        // The reply is unmarshalled as a socket message; ResponseTo must name the request URI, and
        // the payload must be the upper-cased text plus "upes1".
        SOAMessage response = new SOASockMessage();
        response.unmarshal(new String(reply));
        assertEquals("urn:m:upper", response.getResponseTo());
        assertEquals("<B>Y</B>upes1", response.getPayload());
    }

    @Test
    public void bytesOverMqWithoutNboPayloadTypeAreRefused() throws Exception {
        // Both the synchronous and the asynchronous URI must refuse a byte payload, because
        // MqClient declares PayloadType BO,N; if no exception is thrown, fail reports whatever
        // came back.
        for (String uri : new String[] {"urn:m:upper", "urn:m:log"})
            try {
                fail(String.valueOf(DispatchProxy.getInstance().dispatchMessage("mq2", uri, "<a>x</a>".getBytes(), null)));
            } catch (SOAException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("payload type NBO"));
            }
    }
}
