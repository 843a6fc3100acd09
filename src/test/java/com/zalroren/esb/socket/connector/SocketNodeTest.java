package com.zalroren.esb.socket.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalroren.base.core.ResSystem;
import com.zalroren.esb.startup.ServerShell;

import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.nio.file.Files;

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

    private static File work;

    @BeforeClass
    public static void startNode() throws Exception {
        work = Files.createTempDirectory("socknode").toFile();
        new File(work, "bin").mkdirs();
        File ini = new File(work, "environment.ini");
        FileWriter w = new FileWriter(ini);
        w.write("[System Environment]\nWorkPath=" + work + "\n"
            + "[Business Domain]\nServiceNodeType=MB\nAppRegistryKey_1=Node\nShutdownName=/bin/shutdown\n"
            + "[MessageBroker Application Classes]\nClass1=Node,com.zalroren.esb.appserver.AppServerUtility\n"
            + "[Node]\nTransportInUse=SOCKET\nBusinessTransactions=19800,5,19801,5\nKey1=Node,Y,N\n"
            + "[Control]\nSocketFile=" + work + "/bin/shutdown.sock\n"
            + "[Sync]\nIPAddress=127.0.0.1\nIPPort=19800\nTimeOut=10\n"
            + "[Async]\nIPAddress=127.0.0.1\nIPPort=19801\n"
            + "[Transaction Stats Trace Log]\nTraceOn=true\nStatsLogInterval=0\n"
            + "[Server Port Trace Log]\nTraceOn=true\n");
        w.close();
        ServerShell.main(new String[] {ini.getPath()});
    }

    private static byte[] asu(String configData) {
        return ("<ASU><ConfigData>" + configData + "</ConfigData></ASU>").getBytes();
    }

    private static String slurp(String name) throws Exception {
        File f = new File(work, name);
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    @Test
    public void a_requestChangesConfigurationAndReplyComesBack() throws Exception {
        byte[] reply = ConnectorSocket.getInstance().sendReceive("Sync", asu("Test,Sync,on"));
        assertNotNull(reply);
        assertEquals(0, reply.length);   // AppServerUtility answers nothing: an empty frame
        assertEquals("on", ResSystem.getConfig().getProperty("Test", "Sync"));
    }

    @Test
    public void b_oneWaySendIsProcessed() throws Exception {
        ConnectorSocket.getInstance().send("Async", asu("Test,Async,on"));
        for (int i = 0; i < 50 && ResSystem.getConfig().getProperty("Test", "Async") == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("on", ResSystem.getConfig().getProperty("Test", "Async"));
    }

    @Test
    public void c_shutdownRequestStopsTheNode() throws Exception {
        ConnectorSocket.getInstance().sendReceive("Sync", asu("Control,SocketFile,SHUTDOWN"));
        for (int i = 0; i < 150 && !slurp("bin/.status").contains("OFF"); i++) {
            Thread.sleep(100);
        }
        assertTrue(slurp("bin/.status").contains("OFF"));
        assertTrue(slurp("log/Stats.trc").contains("Node_Listener_Syn"));
        assertTrue(slurp("log/ServerPortTraceLog.trc").contains("Received a connection request"));
        try {
            new Socket("127.0.0.1", 19800).close();
            assertTrue("port 19800 still open", false);
        } catch (java.net.ConnectException expected) {
        }
    }
}
