/*
 * A small stand-in for IBM's XML4J parser class com.ibm.xml.parser.TXDocument,
 * written from the project's callers (BusinessObjectDefinition and
 * com.zalroren.xml.common). It is not IBM's code: the DOM work is done by
 * xercesImpl's CoreDocumentImpl.
 */
package com.ibm.xml.parser;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * An XML document whose elements are TXElements: createElement, and so the
 * xerces parser and importNode, make TXElement instances.
 */
public class TXDocument extends CoreDocumentImpl {

    private static final long serialVersionUID = 1L;

    /**
     * Create an empty document; the xerces DOMParser needs this constructor.
     */
    public TXDocument() {
        super();
    }

    /**
     * Create a TXElement owned by this document.
     */
    public Element createElement(String tagName) throws DOMException {
        if (errorChecking && !isXMLName(tagName, "1.1".equals(getXmlVersion()))) {
            throw new DOMException(DOMException.INVALID_CHARACTER_ERR,
                "Invalid XML element name: " + tagName);
        }
        return new TXElement(this, tagName);
    }
}
