/*
 * Compiles a broker class at test time, packs it into a jar under the node's repository/exts, and
 * starts a socket MB node that loads it from there. The test then swaps the jar for one with a
 * different prefix and runs one deployment scheduler task by hand before expecting the new answer.
 * deployBroker must run before startServerShell, so the jar is present when the node first loads
 * its broker.
 */
package com.zalroren.soa.deployment;

import static org.junit.Assert.assertEquals;
import static com.zalroren.NodeTestSupport.*;

import com.zalroren.soa.proxy.ServiceProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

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
        // The generated handle returns prefix + payload, so prefix "v1:" and payload "hello" give
        // "v1:hello".
        File src = write(new File(work.getRoot(), "build/redeployed/EchoBroker.java"), "package redeployed; public class EchoBroker"
                + " extends com.zalroren.soa.message.SOAXMLMessageRequestBroker { public String handle(String p) { return \""
                + prefix + "\" + p; } }");
        assertEquals(0, javac(src.getPath()));
        File jar = new File(work.getRoot(), "repository/exts/echo.jar");
        jar.getParentFile().mkdirs();
        // The jar is built under build/ and only then moved over repository/exts/echo.jar, so it
        // is complete before it replaces the deployed one.
        File tmp = new File(work.getRoot(), "build/echo.jar");
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(tmp));
        jos.putNextEntry(new JarEntry("redeployed/EchoBroker.class"));
        jos.write(Files.readAllBytes(new File(src.getParentFile(), "EchoBroker.class").toPath()));
        // Closing writes the jar's central directory; the move must come after it.
        jos.close();
        Files.move(tmp.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @BeforeClass
    public static void startNode() throws Exception {
        File root = work.getRoot();
        // The factory and mapping configuration tie urn:demo:echo to redeployed.EchoBroker, which
        // is found only in the repository jar.
        soaConfig(root, factoryConfig(true, "urn:demo:echo", "DemoNodeClient", "urn:demo:echo:response", "DemoNodeClient"),
                bfrb("urn:demo:echo", "urn:demo:echo:response", "redeployed.EchoBroker"));
        deployBroker("v1:");
        // The ini combines the MB node, a socket node on 19850 and ScheduleOn=true for the
        // deployment iterator; startServerShell is given the same port.
        startServerShell(write(new File(root, "config/environment.ini"), mbIni(root, "normal",
                "DemoNode", "com.zalroren.soa.message.SOAXMLMessageDispatchPolicy") + socketNode("DemoNode", 19850, true)
                + "[Deployment Iterator]\nScheduleOn=true\n"), 19850);
    }

    @Test
    public void replacedJarAnswersAfterNextTick() throws Exception {
        assertEquals("v1:hello", ServiceProxy.getInstance().sendReceive("tester", "urn:demo:echo", "hello"));
        // Recompiles into the same build directory, then replaces the deployed jar with the "v2:"
        // broker.
        deployBroker("v2:");
        new SchedulerTask(DeploymentListener.getInstance()).run(); // what each tick of DeployEngine's Scheduler runs
        assertEquals("v2:hello", ServiceProxy.getInstance().sendReceive("tester", "urn:demo:echo", "hello"));
    }
}
