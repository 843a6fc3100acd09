package com.zalroren.soa.deployment;

import static org.junit.Assert.assertEquals;

import com.zalroren.esb.startup.ServerShell;
import com.zalroren.soa.proxy.ServiceProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A socket MB node whose broker comes from a jar in WorkPath/repository/exts: after the jar is
 * replaced, a tick of the deployment scheduler makes the next request use the new broker.
 */
public class HotRedeployTest {
    @ClassRule
    public static TemporaryFolder work = new TemporaryFolder();

    /** Builds repository/exts/echo.jar with a redeployed.EchoBroker (a class not on the class path) answering prefix + payload. */
    private static void deployBroker(String prefix) throws Exception {
        File src = new File(work.getRoot(), "build/redeployed/EchoBroker.java");
        src.getParentFile().mkdirs();
        FileWriter out = new FileWriter(src);
        out.write("package redeployed; public class EchoBroker extends com.zalroren.soa.message.SOAXMLMessageRequestBroker {"
                + " public String handle(String p) { return \"" + prefix + "\" + p; } }");
        out.close();
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        assertEquals(0, javac.run(null, null, null, "-cp", System.getProperty("java.class.path"), src.getPath()));
        File jar = new File(work.getRoot(), "repository/exts/echo.jar");
        jar.getParentFile().mkdirs();
        File tmp = new File(work.getRoot(), "build/echo.jar");
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(tmp));
        jos.putNextEntry(new JarEntry("redeployed/EchoBroker.class"));
        jos.write(Files.readAllBytes(new File(src.getParentFile(), "EchoBroker.class").toPath()));
        jos.close();
        Files.move(tmp.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void write(String path, String text) throws Exception {
        File f = new File(work.getRoot(), path);
        f.getParentFile().mkdirs();
        FileWriter out = new FileWriter(f);
        out.write(text);
        out.close();
    }

    private static boolean listening(int port) {
        try {
            new Socket("127.0.0.1", port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @BeforeClass
    public static void startNode() throws Exception {
        String root = work.getRoot().getPath();
        new File(root, "bin").mkdirs();
        write("config/environment.ini", "[System Environment]\nWorkPath=" + root + "\n"
                + "[Business Domain]\nServiceNodeType=MB\nServiceDispatchPattern=normal\nUseRegistryCenter=false\n"
                + "AppRegistryKey_1=DemoNode\nShutdownName=/bin/shutdown\n"
                + "[MessageBroker Application Classes]\nClass1=DemoNode,com.zalroren.soa.message.SOAXMLMessageDispatchPolicy\n"
                + "[DemoNode]\nTransportInUse=SOCKET\nBusinessTransactions=19850,5\n"
                + "Key1=DemoNode,Y,N,soaSock,N,/config/soafactoryconfig.xml,/config/soabfrb.xml\n"
                + "[DemoClient]\nPayloadType=NBO,N\nIPAddress=127.0.0.1\nIPPort=19850\nTimeOut=20\n"
                + "[Deployment Iterator]\nScheduleOn=true\n");
        write("config/soafactoryconfig.xml", "<SoaMessageFactoryConfiguration xmlns=\"http://xsd.vendor.example/soabase\">"
                + desc("urn:demo:echo") + desc("urn:demo:echo:response") + "</SoaMessageFactoryConfiguration>");
        write("config/soabfrb.xml", "<SoaXMLMappingConfiguration xmlns=\"http://xsd.vendor.example/soabase\"><XMLMappingDescription>"
                + "<ReqURI>urn:demo:echo</ReqURI><RespURI>urn:demo:echo:response</RespURI>"
                + "<BrokerClassName>redeployed.EchoBroker</BrokerClassName></XMLMappingDescription></SoaXMLMappingConfiguration>");
        deployBroker("v1:");
        new Thread(new Runnable() {
            public void run() {
                ServerShell.main(new String[] {new File(work.getRoot(), "config/environment.ini").getPath()});
            }
        }).start();
        for (int i = 0; !listening(19850); i++)
            if (i < 100) Thread.sleep(200); else throw new IllegalStateException("node did not start");
    }

    private static String desc(String uri) {
        return "<SoaMessageDescription><URI>" + uri + "</URI><IsSynchronous>true</IsSynchronous><Transport>"
                + "<TransportInUse>SOCKET</TransportInUse><SocketDescription><ConnectorPoolName>DemoClient</ConnectorPoolName>"
                + "</SocketDescription></Transport></SoaMessageDescription>";
    }

    @Test
    public void replacedJarAnswersAfterNextTick() throws Exception {
        assertEquals("v1:hello", ServiceProxy.getInstance().sendReceive("tester", "urn:demo:echo", "hello"));
        deployBroker("v2:");
        new SchedulerTask(DeploymentListener.getInstance()).run(); // what each tick of DeployEngine's Scheduler runs
        assertEquals("v2:hello", ServiceProxy.getInstance().sendReceive("tester", "urn:demo:echo", "hello"));
    }
}
