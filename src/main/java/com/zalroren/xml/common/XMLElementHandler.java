package com.zalroren.xml.common;

import com.ibm.xml.parser.TXElement;
import com.zalroren.base.xml.XMLGet;

/**
 * Wraps one element (the root of this handler) with value accessors.
 */
public class XMLElementHandler {

    private final TXElement rootElement;

    public XMLElementHandler(TXElement element) {
        super();
        this.rootElement = element;
    }

    /**
     * Return the wrapped element.
     */
    public TXElement getRootElement() {
        return rootElement;
    }

    /**
     * Return the text of the first child element of the root with the name,
     * as XMLGet.getString does; null when there is no such child.
     */
    public String getString(String childName) {
        return XMLGet.getString(rootElement, childName);
    }

    /**
     * Return the value of the root's attribute; null when it has no such attribute.
     */
    public String getAttribute(String name) {
        if (!rootElement.hasAttribute(name)) {
            return null;
        }
        return rootElement.getAttribute(name);
    }
}
