/*
 * Pins the XMLGet and XMLMod rules on small parsed documents. getString and getElement find a
 * child whatever its namespace prefix, trim its text and give null when it is absent. getBoolean
 * gives null for absent or unrecognized values, and XMLMod.set changes an existing child or
 * appends a new one. The factory is not namespace-aware, so "p:X" parses with an undeclared prefix
 * and is still found as "X".
 */
package com.zalroren.base.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The XMLGet/XMLMod rules the XML request and error jobs rely on.
 */
public class XMLGetModTest {

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    @Test
    public void readsDirectChildrenTrimmedAndNullWhenAbsent() throws Exception {
        Element root = parse("<R><ID> 12 </ID><E></E><G><ID>deep</ID></G><p:X>x</p:X></R>");
        // The spaces around 12 are trimmed away in the returned text.
        assertEquals("12", XMLGet.getString(root, "ID"));
        assertEquals("", XMLGet.getString(root, "E"));
        assertNull(XMLGet.getString(root, "MISSING"));
        assertNull(XMLGet.getElement(root, "MISSING"));
        assertEquals("x", XMLGet.getString(root, "X"));
        // isEmpty is true both for an element with no text and for an absent one; G, which holds a
        // child element, is not empty.
        assertTrue(XMLGet.isEmpty(root, "E"));
        assertTrue(XMLGet.isEmpty(root, "MISSING"));
        assertFalse(XMLGet.isEmpty(root, "G"));
        assertFalse(XMLGet.hasElement(XMLGet.getElement(root, "E"), "ID"));
    }

    @Test
    public void booleanIsNullWhenMissingOrBad() throws Exception {
        Element root = parse("<R><A>true</A><B>N</B><C>maybe</C></R>");
        assertEquals(Boolean.TRUE, XMLGet.getBoolean(root, "A"));
        // "N" reads as false, so getBoolean accepts more than the words true and false; "maybe"
        // gives null rather than false.
        assertEquals(Boolean.FALSE, XMLGet.getBoolean(root, "B"));
        assertNull(XMLGet.getBoolean(root, "C"));
        assertNull(XMLGet.getBoolean(root, "MISSING"));
    }

    @Test
    public void setReplacesOrAppends() throws Exception {
        Element root = parse("<R><V>old<i/></V></R>");
        XMLMod.set(root, "V", "new");
        XMLMod.set(root, "W", "w");
        assertEquals("new", XMLGet.getString(root, "V"));
        assertEquals("w", XMLGet.getString(root, "W"));
        // V was reused rather than duplicated, and W was appended, so R ends with exactly two
        // children.
        assertEquals(2, root.getChildNodes().getLength());
    }
}
