package com.zalroren.base.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Write functions over the child elements of a DOM element. Children are
 * found by the same rules as XMLGet.
 */
public final class XMLMod {

    private XMLMod() {
    }

    /**
     * Set the text of the first child element with the name to the value,
     * replacing everything inside it; append a new child when there is
     * none. A null value leaves the child empty.
     */
    public static void set(Element parent, String childName, String value) {
        Element child = XMLGet.getElement(parent, childName);
        if (child == null) {
            child = parent.getOwnerDocument().createElement(childName);
            parent.appendChild(child);
        }
        Node node;
        while ((node = child.getFirstChild()) != null) {
            child.removeChild(node);
        }
        if (value != null) {
            Document doc = child.getOwnerDocument();
            child.appendChild(doc.createTextNode(value));
        }
    }
}
