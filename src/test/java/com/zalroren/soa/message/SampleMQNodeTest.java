/*
 * Runs the sample MQ node as a separate JVM against an embedded broker on a private port. It then
 * runs the sample EchoClient twice, once with plain text and once with Castor objects, and checks
 * each run's output. The sample config is copied to a temporary directory and its queue-manager
 * port rewritten, so the node and clients connect to the embedded broker.
 */
package com.zalroren.soa.message;

import static org.junit.Assert.assertTrue;
import static com.zalroren.NodeTestSupport.*;

import java.io.File;
import java.nio.file.Files;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

import com.zalroren.esb.startup.ServerShell;

import example.EchoClient;

/** The sample MQ node DemoMQNode (work/config/environment-mq.ini) answering example.EchoClient, on an embedded broker. */
public class SampleMQNodeTest {

    @Test
    public void echoClientAnswersThroughDemoMQNode() throws Exception {
        BrokerService broker = startBroker("tcp://127.0.0.1:61730");
        File work = Files.createTempDirectory("sample-mq").toFile();
        copySample(work, "config");
        File ini = new File(work, "config/environment-mq.ini"), bin = new File(work, "bin"), out = new File(work, "node.out");
        // replace changes the file only if it contains exactly "qMgrPort=61616"; otherwise the
        // node keeps the sample port.
        write(ini, text(ini).replace("qMgrPort=61616", "qMgrPort=61730"));
        bin.mkdirs();
        // Running in bin makes the relative ../config path resolve as in the sample layout. Output
        // goes to a file so the await below can scan it.
        Process node = java(ServerShell.class, "../config/environment-mq.ini").directory(bin).redirectErrorStream(true).redirectOutput(out).start();
        try {
            // Waits up to 20 seconds for the node's startup line before any client runs.
            assertTrue(await(20000, () -> text(out).contains("MB01 Message Broker(DemoMQNode)")));
            Process plain = java(EchoClient.class, "../config/environment-mq.ini", "demo", "secret", "hello").directory(bin).start();
            assertTrue(read(plain.getInputStream()).contains("<EchoResponse><Text>HELLO</Text><Length>5</Length>"));
            Process castor = java(EchoClient.class, "../config/environment-mq.ini", "demo", "secret", "hello", "castor").directory(bin).start();
            assertTrue(read(castor.getInputStream()).contains("HELLO 5 EchoClient"));
        } finally {
            // Stops the node process and the broker even when an assertion fails.
            node.destroy();
            broker.stop();
        }
    }
}
