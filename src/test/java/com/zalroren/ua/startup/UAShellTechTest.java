package com.zalroren.ua.startup;

import static org.junit.Assert.assertEquals;

import com.zalroren.soa.message.SOAFactory;
import com.zalroren.soa.message.SOAMessage;

import java.io.File;
import java.io.FileWriter;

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
        File ini = tmp.newFile("uatech.ini");
        FileWriter out = new FileWriter(ini);
        out.write("[System Environment]\nWorkPath=" + new File("work").getAbsolutePath()
                + "\n[Business Domain]\nServiceNodeType=UA\nUseRegistryCenter=false\nAppRegistryKey_1=UATechNode\nShutdownName=/bin/uatestshutdown\n"
                + "[UAdapter Application Classes]\nClass1=UATechNode,com.zalroren.soa.message.SOATechMessageDispatchPolicy\n"
                + "[UATechNode]\nTransportInUse=SOCKET\nBusinessTransactions=19867,2,19868,2\n"
                + "Key1=UATechNode,Y,N,soaSock,N,/config/ua-soafactoryconfig.xml,/config/ua-tech-mapping.xml\n"
                + "[UATechClient]\nIPAddress=127.0.0.1\nIPPort=19867\nTimeOut=10\n");
        out.close();
        UAShell.main(new String[] { ini.getPath() });

        SOAMessage msg = SOAFactory.getInstance().getSOAMessage("urn:ua:tech:echo", "test");
        msg.setPayload("<Ping>hi</Ping>");
        assertEquals("<Echo requester=\"test\"><Ping>hi</Ping></Echo>", msg.sendReceive().getPayload());
    }
}
