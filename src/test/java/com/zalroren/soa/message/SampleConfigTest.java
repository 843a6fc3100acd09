/*
 * Reads the sample configuration under work/config through the same factories a node uses, without
 * starting a node. The class setup points WorkPath at that directory through a temporary ini. Each
 * test then loads and checks one part: the factory and mapping configurations through
 * MappingFactory and SOAFactory, the topic and wsproxy files, and the node ACL. nodeAcl sets
 * access-control properties in ResSystem's configuration and turns AccessControlInUse off again at
 * the end.
 */
package com.zalroren.soa.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.zalroren.NodeTestSupport.write;

import java.io.File;
import java.io.FileReader;

import org.junit.BeforeClass;
import org.junit.Test;

import com.zalroren.base.core.ResSystem;
import com.zalroren.soa.message.castormodels.base.ACLConfiguration;
import com.zalroren.soa.message.castormodels.base.AccessorInfo;
import com.zalroren.soa.message.castormodels.base.BOMappingDescription;
import com.zalroren.soa.message.castormodels.base.SoaBOMappingConfiguration;
import com.zalroren.soa.message.castormodels.base.SoaMessageDescription;
import com.zalroren.soa.message.castormodels.base.SoaXMLMappingConfiguration;
import com.zalroren.soa.message.castormodels.base.XMLMappingDescription;
import com.zalroren.soa.message.castormodels.topic.Topic;
import com.zalroren.soa.message.mapping.MappingFactory;
import com.zalroren.soa.message.security.ACLFactory;
import com.zalroren.soa.message.security.FileACLPolicy;
import com.zalroren.soa.message.security.SOAAuthenticationPolicy;
import com.zalroren.soa.message.topic.TopicFactory;
import com.zalroren.soa.message.wsproxy.WSProxyFactory;

/** The sample configuration in work/config, read through the factories that use it. */
public class SampleConfigTest {

    /**
     * Absolute path of the sample work directory. It is set once in the class setup and used by
     * nodeAcl to open the ACL file directly.
     */
    private static File work;

    @BeforeClass
    public static void pointWorkPathAtSampleWorkDirectory() throws Exception {
        // work/config/environment.ini says WorkPath=.. (relative to bin/), so use an absolute one here
        work = new File(System.getProperty("basedir", "."), "work").getAbsoluteFile();
        // Replacing backslashes writes a Windows path into the ini with forward slashes only.
        File ini = write(File.createTempFile("sample-config", ".ini"), "[System Environment]\nWorkPath=" + work.getPath().replace('\\', '/') + "\n");
        // The ini is needed only while initializeConfigurationFrom reads it, so it is removed when
        // the JVM exits.
        ini.deleteOnExit();
        ResSystem.initializeConfigurationFrom(ini.getPath());
    }

    @Test
    public void soaFactoryConfiguration() throws Exception {
        // The lookups below depend on this load having run first.
        new MappingFactory().loadMappingConfiguration();
        for (String uri : new String[] {"urn:demo:echo", "urn:demo:echo:response"}) {
            // Both the request URI and its response URI must be synchronous and travel over the
            // socket pool DemoClient.
            SoaMessageDescription d = SOAFactory.getInstance().getSoaMessageDescription(uri);
            assertTrue(d.getIsSynchronous());
            assertEquals("SOCKET", d.getTransport().getTransportInUse());
            assertEquals("DemoClient", d.getTransport().getSocketDescription().getConnectorPoolName());
        }
        // DemoMQNode and WSNode answer with this file too, once the deployment iterator has reloaded it
        for (String dispatch : new String[] {"soaMQ", "soaSoap"})
            SOAFactory.getInstance().getSOAMessage("urn:demo:echo:response", "R", dispatch);
        SOAFactory.shutdownClient();  // this configuration has no [SoaClient] TransportInUse
    }

    @Test
    public void bfrbAndBoMappings() {
        // Each load replaces what getMappingConfiguration returns: this one yields the XML mapping
        // and loadBOConfiguration below yields the BO one. Each cast must therefore follow its own
        // load.
        new MappingFactory().loadBFRBConfiguration();
        XMLMappingDescription x = ((SoaXMLMappingConfiguration) SOAFactory.getInstance()
                .getMappingConfiguration()).getXMLMappingDescription(0);
        assertEquals("urn:demo:echo", x.getReqURI());
        assertEquals("urn:demo:echo:response", x.getRespURI());
        assertEquals("example.EchoBroker", x.getBrokerClassName());

        new MappingFactory().loadBOConfiguration();
        BOMappingDescription b = ((SoaBOMappingConfiguration) SOAFactory.getInstance()
                .getMappingConfiguration()).getBOMappingDescription(0);
        assertEquals("urn:ua:customer:create", b.getReqURI());
        assertEquals("urn:ua:customer:response", b.getRespURI());
        assertEquals("Customer", b.getBOName());
        assertEquals("Create", b.getVerb());
        assertEquals("customer", b.getMappingFile());
    }

    @Test
    public void topicAndWsProxy() throws Exception {
        // In the sample, the type "0" subscriber names a SOA URI and the type "1" subscriber names
        // a client channel.
        Topic t = TopicFactory.getInstance().findSubscribers("urn:demo:topic");
        assertEquals("DemoTopic", t.getName());
        assertTrue(t.getIsSynchronous());
        assertEquals("0", t.getSubscription().getSubscriber(0).getType());
        assertEquals("urn:demo:echo", t.getSubscription().getSubscriber(0).getName());
        assertEquals("1", t.getSubscription().getSubscriber(1).getType());
        assertEquals("ChannelClient", t.getSubscription().getSubscriber(1).getName());

        // This entry resolves to its endpoint without any key.
        assertEquals("http://127.0.0.1:8080/WSNode/services/SOAOMEMessageFace",
                WSProxyFactory.getInstance().resolveEndpoint("/DemoProxy/Echo"));
        // the key of /DemoProxy/EchoRC's UserPassword is wsproxy-environment.ini's PasswdKey, none is built in
        try {
            // This lookup must throw rather than return an endpoint.
            WSProxyFactory.getInstance().resolveEndpoint("/DemoProxy/EchoRC");
            fail();
        } catch (SOAException e) {
            assertEquals(111, e.getErrorCode());
        }
    }

    @Test
    public void nodeAcl() throws Exception {
        // read by FileACLPolicy (below, through ACLFactory); first unmarshal the file directly
        ACLConfiguration acl;
        // try-with-resources closes the reader even when unmarshal throws.
        try (FileReader r = new FileReader(new File(work, "config/DemoNode.acl"))) {
            acl = ACLConfiguration.unmarshal(r);
        }
        assertEquals("127.0.0.1", acl.getPrivilege(0).getAccessorIP());
        AccessorInfo a = acl.getPrivilege(0).getAccessorInfo()[0];
        assertEquals("demo", a.getUsernameToken().getUserName());
        assertEquals("secret", a.getUsernameToken().getPassword());
        assertEquals("urn:demo:echo", a.getService()[0].getURI());
        // The file has no Encryption element, which is why isZipped is expected to be false below.
        assertEquals(0, acl.getEncryptionCount());

        // the node's reading of it, with access control on: nothing zipped; no credentials at level 2 are refused
        ResSystem.getConfig().setProperty("Access Control Options", "AccessControlInUse", "true");
        ResSystem.getConfig().setProperty("Access Control Options", "ACLPolicy", FileACLPolicy.class.getName());
        // DemoNode is the node whose DemoNode.acl was unmarshalled above.
        ResSystem.getConfig().setProperty("Business Domain", "ServiceNodeName", "DemoNode");
        ACLFactory.getInstance().loadACLConfiuration(false);
        assertFalse(ACLFactory.getInstance().isZipped(false, "DemoClient"));
        try {
            new SOAAuthenticationPolicy().authenticate(null, "127.0.0.1", "2");
            fail();
        } catch (SOAException e) {
            assertEquals(119, e.getErrorCode());
        } finally {
            // Runs even when the assertions fail, so later code in the same JVM does not run with
            // access control on. ACLPolicy and ServiceNodeName keep the values set here.
            ResSystem.getConfig().setProperty("Access Control Options", "AccessControlInUse", "false");
        }
    }
}
