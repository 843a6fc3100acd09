/*
 * Runs a whole MQ node inside the test JVM: an embedded ActiveMQ broker, then ServerShell started
 * from a generated INI. The INI defines a ServerUtility node reached through ActiveMQ's JNDI
 * context factory, Node listeners serving Echo, transacted Tx listeners, pooled and unpooled
 * ConnectorMQ client sections, and trace and stats logs. Methods run sorted by name, so the letter
 * prefixes set the order: e_ restarts the broker, and f_ changes a property from a separate
 * ServerConfig process and then shuts the node down.
 */
package com.zalroren.esb.mq.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.zalroren.NodeTestSupport.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.zalroren.base.core.ResSystem;
import com.zalroren.esb.appserver.common.AutomationAppProcessor;
import com.zalroren.esb.base.AccessProfile;
import com.zalroren.esb.base.ListenerProcessor;
import com.zalroren.esb.mq.base.ExpiringCache;
import com.zalroren.esb.startup.ServerConfig;
import com.zalroren.esb.startup.ServerShell;

/**
 * A ServerShell MQ node and the ServerUtility node (over ActiveMQ's JNDI context factory) on an
 * embedded broker; ConnectorMQ clients with and without session/receiver pooling; ServerConfig.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MQNodeTest {

    /**
     * This port must match qMgrPort in the INI built by start.
     */
    static final String URL = "tcp://127.0.0.1:61700";
    static BrokerService broker;
    static File work;
    static String ini;

    /** Application of the node: echoes, "ONEWAY" requests get no reply, "FAIL" requests fail. */
    public static class Echo implements AutomationAppProcessor {
        /**
         * Listener threads fill this queue while the test thread reads it, hence a thread-safe
         * queue; tests clear it before sending.
         */
        static final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
        public void init(String[] inits) {
        }
        public void shutdown() {
        }
        public String process(String request, String[] args, AccessProfile profile) {
            seen.add(request);
            if (request.contains("FAIL"))
                throw new IllegalStateException("failed on purpose");
            // Marking the profile asynchronous for ONEWAY requests is what keeps a reply off the
            // reply queue, as b_oneWaySendIsProcessedWithoutReply checks.
            profile.setSynchronous(!request.contains("ONEWAY"));
            return "echo:" + request;
        }
    }

    /** Processor of the transacted "Tx" listeners: "FAIL" requests fail. */
    public static class TxProcessor extends ListenerProcessor {
        static final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
        public void init(String inits) {
        }
        public void shutdown() {
        }
        public String process(String request, AccessProfile profile) {
            seen.add(request);
            if (request.contains("FAIL"))
                throw new IllegalStateException("failed on purpose");
            return null;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        broker = startBroker(URL);
        work = Files.createTempDirectory("mq-node").toFile();
        // bin holds the .status file and the shutdown.mq control file that later tests look for.
        new File(work, "bin").mkdir();
        // Connection settings repeated in every MQ section below.
        String mq = "qMgrHost=127.0.0.1\nqMgrPort=61700\nInterval=500\n";
        // Node reads T.REQ with two listeners and sends failed and expired requests to T.ERR. Pool
        // correlates replies on T.REP.P by correlation id, and Cli on T.REP.A by message id. Tx
        // has no error queue, so a failed request is retried. Control's MqFile names the file the
        // shutdown step waits on.
        ini = write(new File(work, "environment.ini"), mbIni(work, "normal", "ServerUtility", "com.zalroren.esb.appserver.AppServerUtility",
                "Node", Echo.class.getName())
                + "[ServerUtility]\nTransportInUse=MQ\n" + mq + "qUseJNDI=true\nqJNDIurl=" + URL + "\n"
                + "qJNDIicf=org.apache.activemq.jndi.ActiveMQInitialContextFactory\nqJNDIqcf=QueueConnectionFactory\n"
                + "qReceiveQName=dynamicQueues/T.UTIL\nqSendQName=dynamicQueues/T.UTIL\nKey1=ServerUtility,Y,N\n"
                + "[Node]\nTransportInUse=MQ\n" + mq + "qListenerCount=2\nqReceiveQName=T.REQ\nqErrorQName=T.ERR\n"
                + "qListenerUseDefaultSndQueue=NO\nqClientExpiry=1\nKey1=Node,Y,N\n"
                + "[Tx]\n" + mq + "qReceiveQName=T.TX\nqTransact=true\nqListenerMaxRetries=2\n"
                + "[Control]\nMqFile=" + work + "/bin/shutdown.mq\n"
                + "[SoaClient]\nTransportInUse=MQ\n"
                + "[SoaMqClient]\n" + mq + "InitializeMQTransport=true\nqTransact=false\n"
                + "qUseSessionPooling=true\nqUseReceiverPooling=true\nSessionPool_1=Pool\n"
                + "[Pool]\nqSessions=2\nqReceivers=1\nqSendQName=T.REQ\nqReceiveQName=T.REP.P\nqUseCorrelID=true\nqTimeout=10\n"
                + "[Cli]\nqSendQName=T.REQ\nqReceiveQName=T.REP.A\nqUseMessageID=true\nqTimeout=10\n"
                + "[Server Port Trace Log]\nTraceActive=true\nTraceData=ASCII\n"
                + "[Transaction Stats Trace Log]\nTraceOn=true\nStatsLogInterval=0\n").getPath();
        // ServerShell.main runs in this JVM, so ResSystem.getConfig and ConnectorMQ.getInstance in
        // the tests reach the node's own state.
        ServerShell.main(new String[] {ini});
    }

    /** Sends one raw message to a queue; a zero timestamp makes it older than any qClientExpiry. */
    static void sendRaw(String queue, String body, boolean noTimestamp) throws Exception {
        Connection c = new ActiveMQConnectionFactory(URL).createConnection();
        try {
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer p = s.createProducer(s.createQueue(queue));
            p.setDisableMessageTimestamp(noTimestamp);
            BytesMessage m = s.createBytesMessage();
            m.writeBytes(body.getBytes());
            p.send(m);
        } finally {
            c.close();
        }
    }

    static String receiveRaw(String queue) throws Exception {
        Connection c = new ActiveMQConnectionFactory(URL).createConnection();
        try {
            c.start();
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // Waits up to 5 seconds; null means nothing arrived, which the one-way test relies on.
            BytesMessage m = (BytesMessage) s.createConsumer(s.createQueue(queue)).receive(5000);
            if (m == null)
                return null;
            byte[] b = new byte[(int) m.getBodyLength()];
            m.readBytes(b);
            return new String(b);
        } finally {
            c.close();
        }
    }

    static void serverConfig(String section, String key, String value) throws Exception {
        // ServerConfig runs in a child JVM with the INI path, section, key and value, and any
        // non-zero exit fails the test.
        assertEquals(0, java(ServerConfig.class, ini, section, key, value).inheritIO().start().waitFor());
    }

    @Test
    public void a_expiringCacheEvictsEntriesOfEqualExpiry() {
        // A one-element array gives the anonymous subclass a clock that the test can move.
        final long[] now = {1000};
        ExpiringCache cache = new ExpiringCache() {
            protected long currentTime() {
                return now[0];
            }
        };
        cache.putWithTimeout("Aa", "first", 10); // "Aa" and "BB" have the same hash code
        cache.putWithTimeout("BB", "second", 10);
        // Both entries were put at time 1000 with the same timeout of 10, so both have expired at
        // 2000 and eviction must remove both, not just one.
        now[0] = 2000;
        cache.evictExpired();
        assertEquals(0, cache.getKeys().length);
    }

    @Test
    public void a_sendReceiveCorrelatedWithAndWithoutPooling() throws Exception {
        ConnectorMQ mq = ConnectorMQ.getInstance();
        assertEquals("echo:pooled", new String(mq.sendReceive("Pool", "pooled".getBytes(), -1)));
        // Pooling is switched off through the shared configuration for the Cli call only. The
        // finally block restores it because later tests, such as e_, send through Pool again.
        ResSystem.getConfig().setProperty("SoaMqClient", "qUseReceiverPooling", "false");
        ResSystem.getConfig().setProperty("SoaMqClient", "qUseSenderPooling", "false");
        try {
            assertEquals("echo:by message id", new String(mq.sendReceive("Cli", "by message id".getBytes(), -1)));
        } finally {
            ResSystem.getConfig().setProperty("SoaMqClient", "qUseReceiverPooling", "true");
            ResSystem.getConfig().setProperty("SoaMqClient", "qUseSenderPooling", "true");
        }
    }

    @Test
    public void b_oneWaySendIsProcessedWithoutReply() throws Exception {
        Echo.seen.clear();
        assertTrue(ConnectorMQ.getInstance().send("Cli", "ONEWAY".getBytes()));
        // Echo must see the request within 5 seconds, and afterwards no reply may appear on
        // T.REP.A.
        assertEquals("ONEWAY", Echo.seen.poll(5, TimeUnit.SECONDS));
        assertNull(receiveRaw("T.REP.A"));
    }

    @Test
    public void b_sendFailureIsReported() {
        // T.NOT.IN.JNDI is a destination the ServerUtility JNDI lookup cannot resolve, so send is
        // expected to throw rather than return false.
        assertThrows(Exception.class, () -> ConnectorMQ.getInstance().send("ServerUtility", "lost".getBytes(), "T.NOT.IN.JNDI"));
    }

    @Test
    public void c_failedAndExpiredRequestsGoToErrorQueue() throws Exception {
        Echo.seen.clear();
        sendRaw("T.REQ", "FAIL", false);
        assertEquals("FAIL", receiveRaw("T.ERR"));
        // Without a timestamp the message counts as older than qClientExpiry, so it goes to T.ERR
        // without reaching Echo. The polls below confirm that Echo saw only FAIL.
        sendRaw("T.REQ", "too old", true);
        assertEquals("too old", receiveRaw("T.ERR"));
        assertEquals("FAIL", Echo.seen.poll());
        assertNull(Echo.seen.poll());
    }

    @Test
    public void c_transactedListenersStartTogetherAndRetryFailedRequests() throws Exception {
        // Four listeners on one section are created from separate threads at once, and every
        // createListener must return true.
        ExecutorService starter = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> started = new ArrayList<Future<Boolean>>();
        for (int i = 1; i <= 4; i++) {
            String id = "Tx_Listener" + i;
            started.add(starter.submit(() -> ConnectorMQ.getInstance().createListener("Tx", new TxProcessor(), id)));
        }
        starter.shutdown();
        for (Future<Boolean> f : started)
            assertTrue(f.get());
        // with no error queue a failed request is rolled back and tried again
        sendRaw("T.TX", "FAIL", false);
        assertEquals("FAIL", TxProcessor.seen.poll(5, TimeUnit.SECONDS));
        // The second poll shows redelivery: the same FAIL reaches the processor again.
        assertEquals("FAIL", TxProcessor.seen.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void d_statusStatsAndTrace() throws Exception {
        // Gives the status, stats and trace writers time to run at least once before their files
        // are read.
        Thread.sleep(6000);
        assertTrue(text(new File(work, "bin/.status")).endsWith("ON  D"));
        assertTrue(text(new File(work, "log/Stats.trc")).contains("Node_Listener"));
        assertTrue(text(new File(work, "log/ServerPortTraceLog.trc")).contains("ListenerMQ::onMessage(Node_Listener"));
    }

    @Test
    public void e_nodeServesAgainAfterBrokerRestart() throws Exception {
        // The node keeps running while the broker restarts on the same URL; the sleep gives it
        // time to reconnect before the pooled request.
        broker.stop();
        broker.waitUntilStopped();
        broker = startBroker(URL);
        Thread.sleep(3000);
        assertEquals("echo:again", new String(ConnectorMQ.getInstance().sendReceive("Pool", "again".getBytes(), -1)));
    }

    @Test
    public void f_serverConfigChangesPropertyThenShutsDown() throws Exception {
        serverConfig("Node", "qClientExpiry", "7");
        // The change made in the other process must reach this JVM's configuration; await polls
        // for up to 5 seconds.
        await(5000, () -> "7".equals(ResSystem.getConfig().getProperty("Node", "qClientExpiry")));
        assertEquals("7", ResSystem.getConfig().getProperty("Node", "qClientExpiry"));
        // Setting MqFile to SHUTDOWN makes the control file appear, and it must then disappear
        // within 12 seconds as the node shuts down.
        serverConfig("Control", "MqFile", "SHUTDOWN");
        File control = new File(work, "bin/shutdown.mq");
        await(5000, control::exists);
        await(12000, () -> !control.exists());
        assertTrue(!control.exists());
    }
}
