/*
 * Starts one UA node in-process for the whole class through UAShell.main, from a generated ini
 * that points at the work/config files and at an in-memory H2 database seeded by customer.sql,
 * then drives the node with request(...).sendReceive() and send(). The node, the database and
 * ResSystem's configuration are shared by all tests. So each test uses its own customer id, 42 is
 * created by none, and the test that swaps processor classes restores them in a finally block.
 */
package com.zalroren.ua.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.zalroren.NodeTestSupport.*;

import com.zalroren.base.core.ResSystem;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.castormodels.base.MappingDescription;
import com.zalroren.ua.adapter.exceptions.TransformException;
import com.zalroren.ua.adapter.framework.processor.ApplicationAccessor;
import com.zalroren.ua.adapter.framework.processor.TransformManager;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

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

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive until the JVM exits, so the
     * schema loaded in startNode, the node's JDBC accessor and sessions() all see the same tables.
     */
    static final String DB = "jdbc:h2:mem:ua;DB_CLOSE_DELAY=-1";

    @BeforeClass
    public static void startNode() throws Exception {
        // Resolved against the working directory, so the tests must run from the folder that holds
        // work.
        String work = new File("work").getAbsolutePath();
        DriverManager.getConnection(DB).createStatement().execute(
                new String(Files.readAllBytes(new File(work, "config/ua/customer.sql").toPath()), "UTF-8"));
        // Ports 19865 and 19866 in BusinessTransactions reappear as the [UAClient] and
        // [UAAsyncClient] ports, so both places must change together; DataSourceName reuses DB.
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

    /**
     * The count includes the connection this method opens and the one startNode leaves open, so
     * two calls compare like with like.
     */
    static long sessions() throws Exception {
        try (Connection c = DriverManager.getConnection(DB);
                ResultSet r = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
            r.next();
            return r.getLong(1);
        }
    }

    /** A handler of [UAdapter Processor Classes] that fails. */
    public static class FailingHandler extends ApplicationAccessor {
        public String process(String request, MappingDescription description) {
            throw new IllegalStateException("handler failed");
        }
    }

    @Test
    public void statusVerbCreatesRowInOneSessionAndObjectVerbReadsItBack() throws Exception {
        // City goes in as " paris" and must come back as "PARIS", so the stored value loses the
        // leading space as well as being upper-cased.
        String status = request("urn:ua:customer:create", "<Customer><Id>1</Id><Name>Ann</Name><City> paris</City></Customer>")
                .sendReceive().getPayload();
        // Both counts must appear in the status payload; the payload is also the assertion
        // message, so a failure shows what the node answered.
        assertTrue(status, status.contains("0 row(s) updated") && status.contains("1 row(s) updated"));
        // the City transform (TextHandler.upper) ran before the insert
        assertEquals("<Customer><Id>1</Id><Name>Ann</Name><City>PARIS</City></Customer>", retrieve(1));
    }

    @Test
    public void failingMethodLeavesTheRowAsBeforeTheVerb() throws Exception {
        request("urn:ua:customer:create", "<Customer><Id>7</Id><Name>Cy</Name><City>oslo</City></Customer>").sendReceive();
        try {
            // The same id without Name must fail; the retrieve afterwards proves the stored row
            // still has Name Cy and the transformed City.
            request("urn:ua:customer:create", "<Customer><Id>7</Id><City>oslo</City></Customer>").sendReceive();
            fail();
        } catch (SOAException notNull) {
        }
        assertEquals("<Customer><Id>7</Id><Name>Cy</Name><City>OSLO</City></Customer>", retrieve(7));
    }

    @Test
    public void unknownKeyIsAnsweredWithTheExecutionError() throws Exception {
        long sessions = sessions();
        try {
            retrieve(42);
            fail();
        } catch (SOAException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No Customer found for Retrieve"));
        }
        assertEquals("the failed request's connection is closed", sessions, sessions());
    }

    @Test
    public void failingHandlerFailsTheRequestBeforeTheNextHandler() throws Exception {
        // ResSystem's configuration is shared with the running node; Class1 then Class2 puts
        // FailingHandler ahead of the JDBC accessor.
        ResSystem.getConfig().setProperty("UAdapter Processor Classes", "Class1", FailingHandler.class.getName());
        ResSystem.getConfig().setProperty("UAdapter Processor Classes", "Class2", "com.zalroren.ua.adapter.framework.processor.JDBCApplicationAccessor");
        try {
            retrieve(42);
            fail();
        } catch (SOAException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("handler failed"));
        } finally {
            // Restores the ini's single processor, so tests that run afterwards, in whatever order
            // JUnit picks, still reach the database.
            ResSystem.getConfig().setProperty("UAdapter Processor Classes", "Class1", "com.zalroren.ua.adapter.framework.processor.JDBCApplicationAccessor");
            ResSystem.getConfig().setProperty("UAdapter Processor Classes", "Class2", "");
        }
    }

    @Test
    public void failedTransformKeepsTheThreadsClassLoader() throws Exception {
        // own delegates to the old loader so lookups still work, and because it is a new instance
        // it can only still be current if transform left the context loader as it found it.
        ClassLoader before = Thread.currentThread().getContextClassLoader(), own = new URLClassLoader(new URL[0], before);
        Thread.currentThread().setContextClassLoader(own);
        try {
            TransformManager.transform("missing", "<Customer/>");
            fail();
        } catch (TransformException e) {
            assertSame(own, Thread.currentThread().getContextClassLoader());
        } finally {
            Thread.currentThread().setContextClassLoader(before);
        }
    }

    @Test
    public void asynchronousRequestCreatesRowWithoutAnswer() throws Exception {
        request("urn:ua:customer:create:async", "<Customer><Id>2</Id><Name>Bo</Name><City>rome</City></Customer>").send();
        // The lambda returns false while retrieve throws SOAException, which it does until the
        // asynchronous create has stored the row; a wrong row raises AssertionError, which is not
        // caught and so fails the test at once.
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
