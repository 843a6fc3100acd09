/*
 * Starts one node, Node, in this JVM; it listens on 19800 for synchronous and 19801 for one-way
 * clients. Tests run in name order, so the shutdown in c comes after the traffic tests and d runs
 * last. Requests are ASU documents whose ConfigData "section,key,value" ends up in ResSystem's
 * configuration, and each test checks that result. Other tests drive MessageReader and
 * SocketListener directly. The last test starts extra nodes in child processes to see which port
 * BusinessTransactions opens.
 */
package com.zalroren.esb.socket.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zalroren.NodeTestSupport.*;

import com.zalroren.base.core.ResSystem;
import com.zalroren.esb.socket.base.AsynchronousClientConnection;
import com.zalroren.esb.socket.base.MessageReader;
import com.zalroren.esb.socket.base.ServerConnection;
import com.zalroren.esb.socket.base.SocketListener;
import com.zalroren.esb.startup.ServerShell;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A socket node without header (the sample's form) started by ServerShell on loopback ports,
 * driven through ConnectorSocket: request/reply, one-way send, and shutdown by a SHUTDOWN request.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocketNodeTest {

    /**
     * Kept static because slurp reads the node's status and trace files from it and test d writes
     * its own ini there.
     */
    private static File work;

    @BeforeClass
    public static void startNode() throws Exception {
        work = Files.createTempDirectory("socknode").toFile();
        new File(work, "bin").mkdirs();
        // BusinessTransactions lists port,priority pairs; [Control] gives the key the SHUTDOWN
        // request writes to. The two trace sections make the Stats.trc and ServerPortTraceLog.trc
        // files that test c reads.
        File ini = write(new File(work, "environment.ini"), mbIni(work, "normal", "Node", "com.zalroren.esb.appserver.AppServerUtility")
            // requests are wrapped: the ConfigData element captured into <Wrap> (AutomationListenerProcessor)
            + "[Node]\nTransportInUse=SOCKET\nBusinessTransactions=19800,5,19801,5\nKey1=Node,Y,Y,Wrap,ConfigData,none.xml\n"
            + "[Control]\nSocketFile=" + work + "/bin/shutdown.sock\n"
            + "[Sync]\nIPAddress=127.0.0.1\nIPPort=19800\nTimeOut=10\n"
            + "[Async]\nIPAddress=127.0.0.1\nIPPort=19801\n"
            + "[Transaction Stats Trace Log]\nTraceOn=true\nStatsLogInterval=0\n"
            + "[Server Port Trace Log]\nTraceOn=true\n");
        ServerShell.main(new String[] {ini.getPath()});
    }

    private static byte[] asu(String configData) {
        return ("<ASU><ConfigData>" + configData + "</ConfigData></ASU>").getBytes();
    }

    private static String slurp(String name) throws Exception {
        return text(new File(work, name));
    }

    @Test
    public void a_requestChangesConfigurationAndReplyComesBack() throws Exception {
        byte[] reply = ConnectorSocket.getInstance().sendReceive("Sync", asu("Test,Sync,on"));
        assertNotNull(reply);
        // A non-null reply of length 0 is an empty frame, unlike the null a client returns for a
        // failed exchange.
        assertEquals(0, reply.length);   // AppServerUtility answers nothing: an empty frame
        assertEquals("on", ResSystem.getConfig().getProperty("Test", "Sync"));
        // The escaped &amp; inside the XML must arrive in the configuration as a single &, so the
        // node stores the unescaped text content.
        ConnectorSocket.getInstance().sendReceive("Sync", asu("Test,Sync,on&amp;off"));
        assertEquals("on&off", ResSystem.getConfig().getProperty("Test", "Sync"));
        // The prolog declares ISO-8859-1 but the bytes are UTF-8, so é travels as two bytes; the
        // assertion requires it to come back as the single character é.
        ConnectorSocket.getInstance().sendReceive("Sync", ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
            + new String(asu("Test,Sync,caf\u00e9"))).getBytes("UTF-8"));
        assertEquals("caf\u00e9", ResSystem.getConfig().getProperty("Test", "Sync"));
    }

    @Test
    public void b_oneWaySendIsProcessed() throws Exception {
        ConnectorSocket.getInstance().send("Async", asu("Test,Async,on"));
        // A one-way send returns without any reply, so the test polls the configuration for up to
        // 5000 before checking the value.
        await(5000, () -> ResSystem.getConfig().getProperty("Test", "Async") != null);
        assertEquals("on", ResSystem.getConfig().getProperty("Test", "Async"));
    }

    @Test
    public void b2_framesSentTogetherAreReadApart() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(frames);
        for (String key : new String[] {"Frame1", "Frame2"}) {
            byte[] body = asu("Test," + key + ",on");
            // writeInt puts a four-byte big-endian length before each body; both frames go out in
            // one write, so the node must split them by length.
            out.writeInt(body.length);
            out.write(body);
        }
        try (Socket s = new Socket("127.0.0.1", 19800)) {
            s.getOutputStream().write(frames.toByteArray());
            // Waiting inside the try keeps the connection open until the node has processed the
            // second frame.
            await(5000, () -> ResSystem.getConfig().getProperty("Test", "Frame2") != null);
        }
        assertEquals("on", ResSystem.getConfig().getProperty("Test", "Frame1"));
        assertEquals("on", ResSystem.getConfig().getProperty("Test", "Frame2"));
        MessageReader reader = new MessageReader(new ByteArrayInputStream("abcdef".getBytes()));
        // Two readBytes(3, ...) calls on "abcdef" return "abc" and then "def", so the reader keeps
        // its position between calls.
        assertEquals("abc", new String(reader.readBytes(3, 2048)));
        assertEquals("def", new String(reader.readBytes(3, 2048)));
    }

    @Test
    public void b3_twoSendsOnOneAsynchronousConnectionBothArrive() throws Exception {
        AsynchronousClientConnection async = new AsynchronousClientConnection("Async");
        // Both sends use one connection object, so the second send must not depend on a fresh
        // connection.
        async.send(asu("Test,Async1,on"));
        async.send(asu("Test,Async2,on"));
        await(5000, () -> ResSystem.getConfig().getProperty("Test", "Async1") != null
                && ResSystem.getConfig().getProperty("Test", "Async2") != null);
        assertEquals("on", ResSystem.getConfig().getProperty("Test", "Async1"));
        assertEquals("on", ResSystem.getConfig().getProperty("Test", "Async2"));
    }

    @Test
    public void b4_haltEndsAPausedListener() throws Exception {
        SocketListener listener = new SocketListener("Node", null, null, 0, "BusinessTransactions", ServerConnection.class);
        // Paused before start, the listener idles in run() without serving; halt must still end
        // that loop so that isRunning turns false.
        listener.pause();
        listener.start();
        Thread.sleep(500);   // the listener idles in run()
        listener.halt();
        await(5000, () -> !listener.isRunning());
        assertFalse(listener.isRunning());
    }

    @Test
    public void c_shutdownRequestStopsTheNode() throws Exception {
        // Writing SHUTDOWN to Control/SocketFile is the request that stops the node; the node
        // answers it before stopping.
        ConnectorSocket.getInstance().sendReceive("Sync", asu("Control,SocketFile,SHUTDOWN"));
        // After the stop, .status shows OFF. The stats trace names the synchronous listener, and
        // the port trace log holds the connection accepted earlier.
        await(15000, () -> slurp("bin/.status").contains("OFF"));
        assertTrue(slurp("bin/.status").contains("OFF"));
        assertTrue(slurp("log/Stats.trc").contains("Node_Listener_Syn"));
        assertTrue(slurp("log/ServerPortTraceLog.trc").contains("Received a connection request"));
        // After shutdown nothing may accept connections on 19800.
        assertFalse("port 19800 still open", listening(19800));
    }

    @Test
    public void d_listenerPrioritiesAreOptionalAndNoPortFailsTheStart() throws Exception {
        // BusinessTransactions and the port that comes to listen; with no port the start fails
        for (String[] c : new String[][] {{"19804", "19804"}, {"19804,5,19805", "19805"}, {"", ""}}) {
            File ini = write(new File(work, "d.ini"), mbIni(work, "normal", "Node", "com.zalroren.esb.appserver.AppServerUtility")
                + "[Node]\nTransportInUse=SOCKET\nBusinessTransactions=" + c[0] + "\nKey1=Node,Y,N\n");
            // Each case runs ServerShell as its own child process, with output collected in d.out.
            Process node = java(ServerShell.class, ini.getPath()).redirectErrorStream(true).redirectOutput(new File(work, "d.out")).start();
            try {
                if (!c[1].isEmpty())
                    assertTrue(c[0], await(20000, () -> listening(Integer.parseInt(c[1]))));
                else
                    assertTrue(node.waitFor(20, TimeUnit.SECONDS) && node.exitValue() != 0);
            } finally {
                node.destroy();
                // Waiting after destroy ensures the child has exited before the next case rewrites
                // d.ini and binds 19804 again.
                node.waitFor();
            }
        }
    }
}
