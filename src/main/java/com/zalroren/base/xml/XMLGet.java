package com.zalroren.base.xml;

import com.zalroren.base.util.BooleanFormatter;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Read functions over the child elements of a DOM element.
 * <p>
 * Rules: only direct child elements are looked at. A child matches a name
 * when its tag name equals the name, or, for a name without a prefix, when
 * its tag name without the prefix does ("a:ID" matches "ID"). Where several
 * children match, the first in document order is used. Values are the
 * child's text (its descendants' text included) with surrounding
 * whitespace trimmed.
 */
public final class XMLGet {

    private XMLGet() {
    }

    /**
     * Return true if the parent has a child element with the name.
     */
    public static boolean hasElement(Element parent, String childName) {
        return getElement(parent, childName) != null;
    }

    /**
     * Return the first child element with the name; null when there is none.
     */
    public static Element getElement(Element parent, String childName) {
        if (parent == null || childName == null) {
            return null;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && matches(node, childName)) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * Return the first child element with the name; null when there is none.
     */
    public static Element getNamedChild(Element parent, String childName) {
        return getElement(parent, childName);
    }

    /**
     * Return all the child elements with the name, in document order.
     */
    public static Enumeration getNamedChildren(Element parent, String childName) {
        Vector children = new Vector();
        if (parent != null && childName != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() == Node.ELEMENT_NODE && matches(node, childName)) {
                    children.addElement(node);
                }
            }
        }
        return children.elements();
    }

    /**
     * Return the trimmed text of the first child element with the name; null
     * when there is no such child, "" when the child holds no text.
     */
    public static String getString(Element parent, String childName) {
        Element child = getElement(parent, childName);
        if (child == null) {
            return null;
        }
        String text = child.getTextContent();
        return (text == null) ? "" : text.trim();
    }

    /**
     * Return true if there is no child element with the name, or the child
     * has neither child elements nor text other than whitespace.
     */
    public static boolean isEmpty(Element parent, String childName) {
        Element child = getElement(parent, childName);
        if (child == null) {
            return true;
        }
        for (Node node = child.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return false;
            }
        }
        String text = child.getTextContent();
        return text == null || text.trim().length() == 0;
    }

    /**
     * Return the value of the child element with the name as a Boolean; null
     * when the child is missing or its text is not a boolean. Accepted,
     * ignoring case: true/false, t/f, yes/no, y/n, 1/0, and whatever
     * BooleanFormatter.fromCompactString accepts.
     */
    public static Boolean getBoolean(Element parent, String childName) {
        String text = getString(parent, childName);
        if (text == null || text.length() == 0) {
            return null;
        }
        String value = text.toLowerCase();
        if (value.equals("true") || value.equals("t") || value.equals("yes")
                || value.equals("y") || value.equals("1")) {
            return Boolean.TRUE;
        }
        if (value.equals("false") || value.equals("f") || value.equals("no")
                || value.equals("n") || value.equals("0")) {
            return Boolean.FALSE;
        }
        try {
            return Boolean.valueOf(BooleanFormatter.fromCompactString(text));
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Return true if the node's name is the name, or its name without the
     * prefix is the name and the name has no prefix itself.
     */
    static boolean matches(Node node, String name) {
        String nodeName = node.getNodeName();
        if (name.equals(nodeName)) {
            return true;
        }
        if (name.indexOf(':') >= 0) {
            return false;
        }
        int colon = nodeName.indexOf(':');
        return colon >= 0 && name.equals(nodeName.substring(colon + 1));
    }
}
