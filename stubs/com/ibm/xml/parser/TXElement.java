/*
 * A small stand-in for IBM's XML4J parser class com.ibm.xml.parser.TXElement,
 * written from the project's callers (BusinessObjectDefinition, XmlRequestDispatcher,
 * ErrorXml). It is not IBM's code: the DOM work is done by xercesImpl's ElementImpl.
 */
package com.ibm.xml.parser;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementImpl;
import org.w3c.dom.Node;

/**
 * An element of a TXDocument; a full org.w3c.dom.Element.
 */
public class TXElement extends ElementImpl implements Child {

    private static final long serialVersionUID = 1L;

    /**
     * Create an element owned by the document; TXDocument.createElement calls this.
     */
    protected TXElement(CoreDocumentImpl ownerDocument, String tagName) {
        super(ownerDocument, tagName);
    }

    /**
     * Return all the text inside this element, its descendants' included, untrimmed.
     */
    public String getText() {
        String text = getTextContent();
        return (text == null) ? "" : text;
    }

    /**
     * Return the tag name without its namespace prefix.
     */
    public String getNSLocalName() {
        String local = getLocalName();
        if (local != null) {
            return local;
        }
        String name = getTagName();
        int colon = name.indexOf(':');
        return (colon < 0) ? name : name.substring(colon + 1);
    }

    /**
     * Return the children of this element that are Child nodes, in document
     * order. Only elements are Child nodes in this stand-in, so text,
     * whitespace, comments and processing instructions are left out.
     */
    public Enumeration elements() {
        Vector children = new Vector();
        for (Node node = getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Child) {
                children.addElement(node);
            }
        }
        return children.elements();
    }
}
