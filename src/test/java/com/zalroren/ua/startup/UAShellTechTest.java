/*
 * Starts the sample technical UA node in-process from a temporary ini that points WorkPath at the
 * sample work directory, then sends it a request over the UATechClient socket channel. A second
 * test runs UAShell in a child JVM with an ini that names no node and expects exit status 1.
 */
package com.zalroren.ua.startup;

import static org.junit.Assert.assertEquals;
import static com.zalroren.NodeTestSupport.*;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sample technical UA node (work/config/ua-tech-mapping.xml) started by UAShell on a loopback
 * socket: a request reaches the broker named by BrokerClassName and its answer comes back.
 */
public class UAShellTechTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void technicalRequestIsAnsweredByItsBroker() throws Exception {
        // Key1 points at the sample factory and mapping files under WorkPath. UATechClient uses
        // 19867, the first BusinessTransactions port.
        File ini = write(new File(tmp.getRoot(), "uatech.ini"), "[System Environment]\nWorkPath=" + new File("work").getAbsolutePath()
                + "\n[Business Domain]\nServiceNodeType=UA\nUseRegistryCenter=false\nAppRegistryKey_1=UATechNode\nShutdownName=/bin/uatestshutdown\n"
                + "[UAdapter Application Classes]\nClass1=UATechNode,com.zalroren.soa.message.SOATechMessageDispatchPolicy\n"
                + "[UATechNode]\nTransportInUse=SOCKET\nBusinessTransactions=19867,2,19868,2\n"
                + "Key1=UATechNode,Y,N,soaSock,N,/config/ua-soafactoryconfig.xml,/config/ua-tech-mapping.xml\n"
                + "[UATechClient]\nIPAddress=127.0.0.1\nIPPort=19867\nTimeOut=10\n");
        UAShell.main(new String[] { ini.getPath() });

        // The broker's answer wraps the payload in an Echo element carrying requester "test".
        assertEquals("<Echo requester=\"test\"><Ping>hi</Ping></Echo>", request("urn:ua:tech:echo", "<Ping>hi</Ping>").sendReceive().getPayload());
    }

    @Test
    public void startWithoutNodeEndsWithFailureStatus() throws Exception {
        File ini = write(new File(tmp.getRoot(), "nonode.ini"), "[System Environment]\nWorkPath=" + new File("work").getAbsolutePath()
                + "\n[Business Domain]\nServiceNodeType=UA\nUseRegistryCenter=false\nShutdownName=/bin/uatestshutdown\n");
        // A child process lets the test read UAShell's exit status.
        Process shell = java(UAShell.class, ini.getPath()).redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "nonode.out")).start();
        // waitFor blocks until the child exits and returns its exit status.
        assertEquals(1, shell.waitFor());
    }
}
