/*
 * A small stand-in for IBM's XML4J parser class com.ibm.xml.parser.Child,
 * written from the project's callers (XmlRequestDispatcher). It is not IBM's code.
 */
package com.ibm.xml.parser;

import org.w3c.dom.Node;

/**
 * A node that can be a child of a parent node. In this stand-in only
 * TXElement is a Child.
 */
public interface Child extends Node {
}
