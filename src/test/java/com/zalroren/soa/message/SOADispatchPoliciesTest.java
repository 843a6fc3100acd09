/*
 * Starts one ServerShell in this JVM with two MB nodes under the same BusinessEntityName: a
 * business-function node on two socket ports, one for synchronous and one for asynchronous
 * requests, and a raw AMF node on a third. The tests call them through DispatchProxy, using the
 * client sections of the same ini. The asynchronous broker has no caller to answer, so it reports
 * through the shared handled queue, which the test thread polls.
 */
package com.zalroren.soa.message;

import static org.junit.Assert.assertEquals;
import static com.zalroren.NodeTestSupport.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.zalroren.esb.startup.ServerShell;
import com.zalroren.soa.proxy.DispatchProxy;

/**
 * Business-function dispatch (SOABusinessFunctionDispatchPolicy) and raw AMF dispatch
 * (SOAAMFMessageDispatchPolicy) on ServerShell socket nodes, called through DispatchProxy.
 */
public class SOADispatchPoliciesTest {

    /**
     * Shared between AsyncBroker, which runs on a node thread, and the test thread, which polls
     * it.
     */
    static final BlockingQueue<String> handled = new LinkedBlockingQueue<String>();

    /** Synchronous business-function broker of urn:f:sync: builds its own response message. */
    public static class SyncBroker extends SOASynchronousBusinessFunctionRequestBroker {
        public SOAMessage handleRequest() throws SOAException {
            SOAMessage request = getRequestMessage();
            // The response is built for urn:f:resp and carries the request's requester id and
            // SoaDispatch.
            SOAMessage response = SOAFactory.getInstance().getSOAMessage("urn:f:resp", getRequesterId(), request.getSoaDispatch());
            // For payload "<s/>" this gives "sync <s/>".
            response.setPayload("sync " + request.getPayload());
            return response;
        }
    }

    /** Asynchronous business-function broker of urn:f:async. */
    public static class AsyncBroker extends SOAAsynchronousBusinessFunctionRequestBroker {
        public void handleRequest() {
            // Nothing is returned; the only trace of the request is this queue entry.
            handled.add("async " + getRequestMessage().getPayload());
        }
    }

    /** Raw-string broker of AmfNode (URI BusinessEntityName/AppRegistryKey). */
    public static class AmfBroker extends SOAAMFMessageRequestBroker {
        public String handle(String payload) {
            // For AmfNode and "hello" this gives "AmfNode got 5 chars".
            return getAppRegistryName() + " got " + payload.length() + " chars";
        }
    }

    @BeforeClass
    public static void startNodes() throws Exception {
        File work = Files.createTempDirectory("soa-dispatch").toFile();
        // The shared tail of each node's Key1: soaSock dispatch and the same factory and mapping
        // files for both nodes.
        String args = ",Y,N,soaSock,N,/config/factory.xml,/config/bfrb.xml\n";
        // BfNode listens on 19825 and 19826 and AmfNode on 19827; the Sync, Async and AmfClient
        // sections point at those ports, with PayloadType BO,N for the business-function pair and
        // NBO for AMF.
        File ini = write(new File(work, "config/environment.ini"), "[System Environment]\nWorkPath=" + work + "\n"
                + "[Business Domain]\nServiceNodeType=MB\nUseRegistryCenter=false\nServiceDispatchPattern=normal\n"
                + "BusinessEntityName=Ent\nAppRegistryKey_1=BfNode\nAppRegistryKey_2=AmfNode\nShutdownName=/shutdown\n"
                + "[MessageBroker Application Classes]\nClass1=BfNode,com.zalroren.soa.message.SOABusinessFunctionDispatchPolicy\n"
                + "Class2=AmfNode,com.zalroren.soa.message.SOAAMFMessageDispatchPolicy\n"
                + "[BfNode]\nTransportInUse=SOCKET\nBusinessTransactions=19825,5,19826,5\nPayloadType=BO,N\nKey1=BfNode" + args
                + "[AmfNode]\nTransportInUse=SOCKET\nBusinessTransactions=19827,5\nPayloadType=NBO\nKey1=AmfNode" + args
                + "[SoaClient]\nTransportInUse=SOCKET\n"
                + "[Sync]\nIPAddress=127.0.0.1\nIPPort=19825\nTimeOut=30\nPayloadType=BO,N\n"
                + "[Async]\nIPAddress=127.0.0.1\nIPPort=19826\nPayloadType=BO,N\n"
                + "[AmfClient]\nIPAddress=127.0.0.1\nIPPort=19827\nTimeOut=30\nPayloadType=NBO\n");
        // urn:f:sync and urn:f:resp are synchronous over the Sync pool; urn:f:async is not
        // synchronous and goes over Async.
        write(new File(work, "config/factory.xml"), factory(desc("urn:f:sync", true, "Sync"), desc("urn:f:resp", true, "Sync"),
                desc("urn:f:async", false, "Async")));
        // The AMF mapping is keyed by "Ent/AmfNode", the BusinessEntityName joined by a slash to
        // the AppRegistryKey.
        write(new File(work, "config/bfrb.xml"), bfrb("urn:f:sync", "urn:f:resp", SyncBroker.class.getName(),
                "urn:f:async", "urn:f:resp", AsyncBroker.class.getName(), "Ent/AmfNode", "urn:f:resp", AmfBroker.class.getName()));
        ServerShell.main(new String[] {ini.getPath()});
    }

    @Test
    public void businessFunctionBrokersAnswerAndProcess() throws Exception {
        DispatchProxy proxy = DispatchProxy.getInstance();
        assertEquals("sync <s/>", proxy.dispatchMessage("bf1", "urn:f:sync", "<s/>", null));
        // The asynchronous dispatch returns null; the broker's work is checked through the queue,
        // where poll returns null after 10 s and so fails the assertion.
        assertEquals(null, proxy.dispatchMessage("bf2", "urn:f:async", "<a/>", null));
        assertEquals("async <a/>", handled.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void amfBrokerAnswersRawRequest() throws Exception {
        // The raw bytes go over the AmfClient channel with SOCKET transport, and no SOA envelope
        // is built.
        byte[] answer = DispatchProxy.getInstance().sendReceiveFromChannel("AmfClient", "SOCKET", "hello".getBytes());
        assertEquals("AmfNode got 5 chars", new String(answer));
    }
}
