package com.zalroren.ua.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.zalroren.NodeTestSupport.*;

import com.zalroren.soa.message.SOAException;

import java.io.File;
import java.nio.file.Files;
import java.sql.DriverManager;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sample UA node (work/config: Customer BO, customer.xsl, soabo.xml) started by UAShell on a
 * loopback socket over an in-memory H2 table, and asked through the SOA client classes.
 */
public class UAShellTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static final String DB = "jdbc:h2:mem:ua;DB_CLOSE_DELAY=-1";

    @BeforeClass
    public static void startNode() throws Exception {
        String work = new File("work").getAbsolutePath();
        DriverManager.getConnection(DB).createStatement().execute(
                new String(Files.readAllBytes(new File(work, "config/ua/customer.sql").toPath()), "UTF-8"));
        File ini = write(new File(tmp.getRoot(), "ua.ini"), "[System Environment]\nWorkPath=" + work + "\n[Business Domain]\nServiceNodeType=UA\nUseRegistryCenter=false\nAppRegistryKey_1=UANode\n"
                + "ShutdownName=/bin/uatestshutdown\n[UAdapter Application Classes]\nClass1=UANode,com.zalroren.soa.message.SOAAppMessageDispatchPolicy\n"
                + "[UANode]\nTransportInUse=SOCKET\nBusinessTransactions=19865,2,19866,2\n"
                + "Key1=UANode,Y,N,soaSock,N,/config/ua-soafactoryconfig.xml,/config/soabo.xml\n"
                + "[UAdapter Processor Classes]\nClass1=com.zalroren.ua.adapter.framework.processor.JDBCApplicationAccessor\n"
                + "[Adapter Environment]\nDataSourceName=" + DB + "\n"
                + "BussinessObjectDefinedClass=com.zalroren.ua.adapter.connectors.app.jdbc.JDBCBusinessObjectDefinition\n"
                + "BussinessObjectDefinedURI=/config/ua\nTransformDefinedURI=/config/ua\n"
                + "[UAClient]\nIPAddress=127.0.0.1\nIPPort=19865\nTimeOut=10\n[UAAsyncClient]\nIPAddress=127.0.0.1\nIPPort=19866\nTimeOut=10\n");
        UAShell.main(new String[] { ini.getPath() });
    }

    static String retrieve(int id) throws SOAException {
        return request("urn:ua:customer:retrieve", "<Customer><Id>" + id + "</Id></Customer>").sendReceive().getPayload();
    }

    @Test
    public void statusVerbCreatesRowInOneSessionAndObjectVerbReadsItBack() throws Exception {
        String status = request("urn:ua:customer:create", "<Customer><Id>1</Id><Name>Ann</Name><City> paris</City></Customer>")
                .sendReceive().getPayload();
        assertTrue(status, status.contains("0 row(s) updated") && status.contains("1 row(s) updated"));
        // the City transform (TextHandler.upper) ran before the insert
        assertEquals("<Customer><Id>1</Id><Name>Ann</Name><City>PARIS</City></Customer>", retrieve(1));
    }

    @Test
    public void failingMethodLeavesTheRowAsBeforeTheVerb() throws Exception {
        request("urn:ua:customer:create", "<Customer><Id>7</Id><Name>Cy</Name><City>oslo</City></Customer>").sendReceive();
        try {
            request("urn:ua:customer:create", "<Customer><Id>7</Id><City>oslo</City></Customer>").sendReceive();
            fail();
        } catch (SOAException notNull) {
        }
        assertEquals("<Customer><Id>7</Id><Name>Cy</Name><City>OSLO</City></Customer>", retrieve(7));
    }

    @Test
    public void unknownKeyIsAnsweredWithTheExecutionError() throws Exception {
        try {
            retrieve(42);
            fail();
        } catch (SOAException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No Customer found for Retrieve"));
        }
    }

    @Test
    public void asynchronousRequestCreatesRowWithoutAnswer() throws Exception {
        request("urn:ua:customer:create:async", "<Customer><Id>2</Id><Name>Bo</Name><City>rome</City></Customer>").send();
        assertTrue("asynchronous create not done", await(5000, () -> {
            try {
                assertEquals("<Customer><Id>2</Id><Name>Bo</Name><City>ROME</City></Customer>", retrieve(2));
                return true;
            } catch (SOAException notYet) {
                return false;
            }
        }));
    }
}
