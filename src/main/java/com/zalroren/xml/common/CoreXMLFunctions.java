package com.zalroren.xml.common;

import com.ibm.xml.parser.TXElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Functions that add child elements to an element.
 */
public final class CoreXMLFunctions {

    private CoreXMLFunctions() {
    }

    /**
     * Append a child element with the name and text to the parent. A null
     * text gives an empty child.
     */
    public static void addElement(TXElement parent, String childName, String text) {
        Document doc = parent.getOwnerDocument();
        Element child = doc.createElement(childName);
        if (text != null) {
            child.appendChild(doc.createTextNode(text));
        }
        parent.appendChild(child);
    }

    /**
     * Append a child element with the name to the parent, holding a copy of
     * the root element of the document.
     */
    public static void addDocument(TXElement parent, String childName, XMLDocumentHandler document) {
        Document doc = parent.getOwnerDocument();
        Element child = doc.createElement(childName);
        child.appendChild(doc.importNode(document.getRootElement(), true));
        parent.appendChild(child);
    }
}
