/*
 * Starts the app-server handlers once from a temporary INI whose [AppServer Classes - handlers]
 * section names BusinessFactoryRegistry and three task classes. Each test then sends a REQUEST
 * document through the XMLBUSFR dispatch policy and parses the first reply as a RESPONSE. Each
 * child element of the request reaches the task whose getFactoryRegistrationKey matches its tag.
 * The element named in that task's setSecondaryHandler call appears in the response. The tests
 * check normal answers, the SYSTEM error for an unknown element, and how retryable and
 * non-retryable failures shape the response.
 */
package com.zalroren.esb.appserver;

import static org.junit.Assert.assertEquals;
import static com.zalroren.NodeTestSupport.write;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.xml.XMLGet;
import com.zalroren.esb.socket.connector.ServerStartupManager;
import com.zalroren.xml.common.XMLDocumentHandler;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * XML requests dispatched by the XMLBUSFR policy to the tasks that
 * ServerStartupManager registers from [AppServer Classes - handlers], as ServerShell starts them.
 */
public class XmlRequestDispatcherTest {
    @ClassRule
    public static TemporaryFolder work = new TemporaryFolder();

    /** Answers the sum of its A and B. */
    public static class Add extends XmlProcessingTask {
        public void execute() {
            setSecondaryHandler(new XMLDocumentHandler("AddResult"));
            // With A=2 and B=3, Sum becomes 5 inside the AddResult element.
            setValue("Sum", String.valueOf(Integer.parseInt(getRootValue("A")) + Integer.parseInt(getRootValue("B"))));
        }
        public String getFactoryRegistrationKey() { return "Add"; }
    }

    /** Answers its Text in upper case. */
    public static class Upper extends XmlProcessingTask {
        public void execute() {
            setSecondaryHandler(new XMLDocumentHandler("UpperResult"));
            setValue("Text", getRootValue("Text").toUpperCase());
        }
        public String getFactoryRegistrationKey() { return "Upper"; }
    }

    /** Fails with its Reason, retryable unless its Retryable is false. */
    public static class Fail extends XmlProcessingTask {
        public void execute() {
            // The retry flag is true unless Retryable is exactly "false", so a request without
            // Retryable fails as retryable.
            throw new ApplicationRequestException(getRootValue("Reason"), !"false".equals(getRootValue("Retryable")));
        }
        public String getFactoryRegistrationKey() { return "Fail"; }
    }

    @BeforeClass
    public static void startHandlers() throws Exception {
        // Tasks are listed by getName, so the nested classes appear with '$' in their names.
        // WorkPath points at the temporary folder, so log files are written there.
        File ini = write(new File(work.getRoot(), "environment.ini"), "[System Environment]\nWorkPath=" + work.getRoot() + "\n[AppServer Classes - handlers]\n"
                + "Class1=com.zalroren.esb.appserver.BusinessFactoryRegistry\nClass2=" + Add.class.getName()
                + "\nClass3=" + Upper.class.getName() + "\nClass4=" + Fail.class.getName() + "\n");
        ResSystem.initializeConfigurationFrom(ini.getPath());
        ResSystem.initializeMessageLog();
        // Configuration first, then the log, then startup, which registers the handler classes
        // listed in the INI.
        new ServerStartupManager().startup();
    }

    private static Element dispatch(String request) throws Exception {
        MessageList replies = DispatchPolicyRegistry.getDispatchPolicy("XMLBUSFR")
                .apply(new MessagePayload(request.getBytes("UTF-8")));
        // Only the first message in the returned list is read; every request here is expected to
        // yield one RESPONSE document.
        byte[] reply = (byte[]) replies.getMessages().nextElement();
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(reply)).getDocumentElement();
    }

    @Test
    public void eachElementReachesItsTask() throws Exception {
        // The whitespace text between the two elements is expected to be skipped rather than
        // dispatched.
        Element response = dispatch("<REQUEST><Add><A>2</A><B>3</B></Add> <Upper><Text>abc</Text></Upper></REQUEST>");
        assertEquals("RESPONSE", response.getTagName());
        assertEquals("5", XMLGet.getString(XMLGet.getElement(response, "AddResult"), "Sum"));
        assertEquals("ABC", XMLGet.getString(XMLGet.getElement(response, "UpperResult"), "Text"));
    }

    @Test
    public void unregisteredElementGetsRetryableErrorInPlaceOfAllAnswers() throws Exception {
        Element response = dispatch("<REQUEST><Add><A>1</A><B>1</B></Add><Nobody/></REQUEST>");
        // A retryable failure discards the Add answer already produced, leaving the ERROR element
        // alone. SOURCE names RequestBrokerTask because no task is registered under "Nobody".
        assertEquals(1, response.getChildNodes().getLength());
        Element error = XMLGet.getElement(response, "ERROR");
        assertEquals("SYSTEM", error.getAttribute("TYPE"));
        assertEquals(RequestBrokerTask.class.getName(), XMLGet.getString(error, "SOURCE"));
        assertEquals(Boolean.TRUE, XMLGet.getBoolean(error, "RETRYABLE"));
        assertEquals("Request Broker not found", XMLGet.getString(error, "MESSAGE"));
    }

    @Test
    public void failingTaskGetsErrorWithItsMessage() throws Exception {
        Element error = XMLGet.getElement(dispatch("<REQUEST><Fail><Reason>no account 7</Reason></Fail></REQUEST>"), "ERROR");
        assertEquals(Fail.class.getName(), XMLGet.getString(error, "SOURCE"));
        assertEquals("no account 7", XMLGet.getString(error, "MESSAGE"));
        // a failure that is not retryable keeps the answers before it
        Element response = dispatch("<REQUEST><Add><A>2</A><B>3</B></Add><Fail><Reason>no account 8</Reason><Retryable>false</Retryable></Fail></REQUEST>");
        // With Retryable false, the AddResult stays beside the ERROR and RETRYABLE reads false.
        assertEquals("5", XMLGet.getString(XMLGet.getElement(response, "AddResult"), "Sum"));
        assertEquals(Boolean.FALSE, XMLGet.getBoolean(XMLGet.getElement(response, "ERROR"), "RETRYABLE"));
    }
}
