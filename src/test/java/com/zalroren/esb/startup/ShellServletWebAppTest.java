/*
 * Runs the shipped web.xml in an embedded Jetty server pointed at a temp work directory. The test
 * checks that a POST to the proxy's in-address reaches a local backend, that a status file is
 * written, and that the configured event process thread lives until the web application is
 * stopped.
 */
package com.zalroren.esb.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zalroren.NodeTestSupport.*;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.zalroren.esb.appserver.common.AutomationEventProcessor;

/** The shipped work/webapp/WEB-INF/web.xml run in Jetty as a plain web application: ShellServlet + WebServiceServlet. */
public class ShellServletWebAppTest {

    /** An event process class that runs until its thread is interrupted. */
    public static class Waiting implements AutomationEventProcessor {
        /**
         * Volatile, so the test thread sees the value set by whichever thread calls process.
         */
        static volatile Thread thread;
        public void process() {
            thread = Thread.currentThread();
            try {
                // Sleeps ten minutes, so the thread stays alive until it is interrupted; the
                // interrupt is swallowed and process returns.
                Thread.sleep(600000);
            } catch (InterruptedException e) {
            }
        }
    }

    @Test
    public void webApplicationStartsTheFrameworkAndProxies() throws Exception {
        // The backend answers every body with <answer/>; its address is the OutAddress written to
        // wsproxy.xml.
        HttpServer backend = serve(18094, "/svc", (body, x) -> "<answer/>");
        File work = Files.createTempDirectory("webapp").toFile();
        // Backslashes become forward slashes, so Windows paths also work inside the ini and
        // web.xml.
        String w = work.getPath().replace('\\', '/');
        write(new File(work, "config/wsproxy-environment.ini"), "[System Environment]\nWorkPath=" + w + "\n"
                + "[Business Domain]\nServiceNodeType=MB\nUseRegistryCenter=false\nServiceDispatchPattern=wsproxy\n"
                + "[MessageBroker Application Classes]\nClass1=DemoProxy,com.zalroren.soa.message.SOAHttpMessageDispatchPolicy\n"
                + "[DemoProxy]\nKey1=DemoProxy,Y,N,soaSoap,N,/config/f.xml,/config/m.xml\n"
                + "[Event Process Classes]\nClass1=" + Waiting.class.getName() + "\n");
        write(new File(work, "config/wsproxy.xml"), "<WSProxyConfiguration xmlns=\"http://xsd.vendor.example/wsproxy\">"
                + "<WSProxy><InAddress>/DemoProxy/Echo</InAddress><OutAddress>http://127.0.0.1:18094/svc</OutAddress></WSProxy></WSProxyConfiguration>");
        new File(work, "bin").mkdirs();
        String webXml = text(sample("work/webapp/WEB-INF/web.xml"));
        // Each "../" in the sample web.xml becomes the work path, so its relative references
        // resolve into this temp directory.
        write(new File(work, "webapp/WEB-INF/web.xml"), webXml.replace("../", w + "/"));

        Server server = new Server(18085);
        WebAppContext webapp = new WebAppContext(new File(work, "webapp").getPath(), "/");
        server.setHandler(webapp);
        server.start();
        try {
            // A POST to the InAddress /DemoProxy/Echo must come back with the backend's body.
            assertEquals("<answer/>", post("http://127.0.0.1:18085/DemoProxy/Echo",
                    envelope("<s:Body/>")));
            // Waits 5.5 s before reading bin/.status, which must then end with "ON  O".
            Thread.sleep(5500);
            assertTrue(text(new File(work, "bin/.status")).endsWith("ON  O"));
            // Waiting.thread is set only once process has been called, so this also proves the
            // event class was started.
            assertTrue(Waiting.thread.isAlive());
        } finally {
            // Stopping the server undeploys the web application; the assertion after the finally
            // block then gives the event thread up to 5 s to end.
            server.stop();
            backend.stop(0);
        }
        // undeployed, the web application's event task ends
        assertTrue(await(5000, () -> !Waiting.thread.isAlive()));
    }
}
