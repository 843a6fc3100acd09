/*
 * Checks three things without any network: a full SOAMessage survives marshal and unmarshal,
 * SoaMessageParser handles unset header fields and CDATA payloads, and SOAMessageLibrary error
 * texts end with their own code in two locales.
 */
package com.zalroren.soa.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

import com.zalroren.soa.message.castormodels.base.RequesterLocale;
import com.zalroren.soa.message.castormodels.base.SoaMessage;

/**
 * A SOAMessage with a header (URI, requester, synchronous flag, security token) and a payload,
 * marshalled and unmarshalled into a new one through the project's SOAMessage.
 */
public class SOAMessageMarshalTest {

    @Test
    public void headerAndPayloadSurviveMarshalAndUnmarshal() throws Exception {
        SOAMessage message = new SOASockMessage();
        message.setURI("urn:demo:echo");
        message.setRequesterId("DemoRequester");
        message.setIsSynchronous(true);
        RequesterLocale locale = new RequesterLocale();  // SOAFactory gives every message one
        locale.setLanguage("zh");
        locale.setCountry("CN");
        message.setLocale(locale);
        message.setUsername("demo");
        message.setUserPassword("c2VjcmV0");
        message.setPayload("<Echo><Text>hello &amp; bye</Text></Echo>");

        // marshal gives XML text; the URI element is also checked in the raw text.
        String xml = message.marshal();
        assertTrue(xml, xml.contains("<URI>urn:demo:echo</URI>"));

        SOAMessage read = new SOASockMessage();
        read.unmarshal(xml);
        assertEquals("urn:demo:echo", read.getURI());
        assertEquals("DemoRequester", read.getRequesterId());
        // Checks both that the synchronous flag was carried in the header and that its value is
        // true.
        assertTrue(read.getSoaHeader().hasIsSynchronous() && read.isSynchronous());
        assertEquals("demo", read.getUserName());
        assertEquals("c2VjcmV0", read.getPassword());
        // The escaped &amp; comes back exactly as it was written.
        assertEquals("<Echo><Text>hello &amp; bye</Text></Echo>", read.getPayload());
    }

    @Test
    public void unsetHeaderFieldsAndCdataPayloadsSurviveTheParser() throws Exception {
        SoaMessageParser parser = new SoaMessageParser(new SoaMessage());
        parser.setZiped(false);  // before any other setter
        parser.setUri("urn:demo:echo");
        parser.setSoaPayload("<![CDATA[<a>&lt;![CDATA[b]]&gt;</a>]]&gt;");
        String xml = parser.marshal();  // no locale, no ResponseTo
        SoaMessage read = SoaMessageParser.unmarshal(xml);
        // Unset header fields must not appear as the text "null" in any element.
        assertTrue(xml, !xml.contains(">null<"));
        // A payload holding CDATA with an escaped end marker comes back unchanged.
        assertEquals("<![CDATA[<a>&lt;![CDATA[b]]&gt;</a>]]&gt;", read.getSoaPayload());
        // a payload wrapped in a plain CDATA section
        read = SoaMessageParser.unmarshal(xml.replaceFirst("<SoaPayload>.*</SoaPayload>", "<SoaPayload><![CDATA[<Echo/>]]></SoaPayload>"));
        // Content inside a plain CDATA section is returned without the wrapper.
        assertEquals("<Echo/>", read.getSoaPayload());
    }

    @Test
    public void errorTextsCarryTheirOwnCode() {
        // For each of the two locales and each of the five codes, the text must end with its code,
        // e.g. "SOA-113" ends with "[SOA-113]".
        for (Locale locale : new Locale[] {Locale.ENGLISH, Locale.CHINESE})
            for (int code : new int[] {113, 114, 115, 116, 118})
                assertTrue(SOAMessageLibrary.getMessage("SOA-" + code, locale).endsWith("[SOA-" + code + "]"));
    }
}
