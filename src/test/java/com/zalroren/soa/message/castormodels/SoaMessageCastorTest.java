package com.zalroren.soa.message.castormodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

import com.zalroren.soa.message.castormodels.base.Security;
import com.zalroren.soa.message.castormodels.base.SoaHeader;
import com.zalroren.soa.message.castormodels.base.SoaMessage;
import com.zalroren.soa.message.castormodels.base.UsernameToken;

/**
 * Castor marshal/unmarshal round trip of the generated SoaMessage. Marshalling only works on
 * JDK 9+ because src/main/resources/castor.properties selects XercesXMLSerializerFactory.
 * (The project's SOAMessage uses the hand-written SoaMessageParser, not Castor.)
 */
public class SoaMessageCastorTest {

    @Test
    public void headerAndPayloadSurviveMarshalAndUnmarshal() throws Exception {
        UsernameToken token = new UsernameToken();
        token.setUserName("demo");
        token.setPassword("c2VjcmV0");
        Security security = new Security();
        security.setUsernameToken(token);

        SoaHeader header = new SoaHeader();
        header.setURI("urn:demo:echo");
        header.setRequesterId("DemoRequester");
        header.setIsSynchronous(true);
        header.setSecurity(security);

        SoaMessage message = new SoaMessage();
        message.setSoaHeader(header);
        message.setSoaPayload("<Echo><Text>hello &amp; bye</Text></Echo>");

        StringWriter xml = new StringWriter();
        message.marshal(xml);
        assertTrue(xml.toString(), xml.toString().contains("<URI>urn:demo:echo</URI>"));

        SoaMessage read = SoaMessage.unmarshal(new StringReader(xml.toString()));
        SoaHeader h = read.getSoaHeader();
        assertEquals("urn:demo:echo", h.getURI());
        assertEquals("DemoRequester", h.getRequesterId());
        assertTrue(h.hasIsSynchronous() && h.getIsSynchronous());
        assertEquals("demo", h.getSecurity().getUsernameToken().getUserName());
        assertEquals("c2VjcmV0", h.getSecurity().getUsernameToken().getPassword());
        assertEquals("<Echo><Text>hello &amp; bye</Text></Echo>", read.getSoaPayload());
    }
}
