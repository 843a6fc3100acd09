package com.zalroren.xml.common;

import com.ibm.xml.parser.TXDocument;
import com.ibm.xml.parser.TXElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A whole XML document (a TXDocument), handled through its root element:
 * parsed from a reader or stream, or built new with a root element, and
 * written out as UTF-8 bytes.
 */
public class XMLDocumentHandler extends XMLElementHandler {

    /**
     * Xerces property naming the class the parser builds as the document. It is set so the parsed
     * tree is a TXDocument, which the private constructor casts to.
     */
    private static final String DOCUMENT_CLASS_PROPERTY =
        "http://apache.org/xml/properties/dom/document-class-name";

    private final TXDocument document;

    /**
     * Create a new document holding only an empty root element with the name.
     */
    public XMLDocumentHandler(String rootElementName) {
        this(newDocumentRoot(rootElementName));
    }

    private XMLDocumentHandler(TXElement root) {
        super(root);
        // The document is taken from the root, so the root must belong to a TXDocument.
        // newDocumentRoot and parse are the only sources, and both ensure this.
        this.document = (TXDocument) root.getOwnerDocument();
    }

    private static TXElement newDocumentRoot(String rootElementName) {
        TXDocument doc = new TXDocument();
        TXElement root = (TXElement) doc.createElement(rootElementName);
        // Appending makes the root the document element, which getDocumentElement and the writer
        // rely on.
        doc.appendChild(root);
        return root;
    }

    /**
     * Parse a document from the characters of the reader.
     */
    public static XMLDocumentHandler createFromReader(Reader in) throws XMLParsingException {
        return parse(new InputSource(in));
    }

    /**
     * Parse a document from the bytes of the stream; the encoding is taken
     * from the document. The stream is closed when parsing ends.
     */
    public static XMLDocumentHandler createFromStream(InputStream in) throws XMLParsingException {
        try {
            return parse(new InputSource(in));
        } finally {
            // A failed close is ignored so it never replaces the parse result or the parse
            // exception.
            try { in.close(); } catch (IOException ex) {}
        }
    }

    private static XMLDocumentHandler parse(InputSource source) throws XMLParsingException {
        DOMParser parser = new DOMParser();
        try {
            parser.setProperty(DOCUMENT_CLASS_PROPERTY, TXDocument.class.getName());
            // Every node is built during the parse rather than on first access.
            parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            // With namespaces off, prefixed names stay plain names and xmlns declarations stay
            // ordinary attributes.
            parser.setFeature("http://xml.org/sax/features/namespaces", false);
            // With these three off, no external entity or external DTD is fetched, so only the
            // given source is read.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Recoverable errors also end the parse. They reach the SAXException catch below.
            parser.setErrorHandler(new FailingErrorHandler());
            parser.parse(source);
        } catch (SAXException ex) {
            throw new XMLParsingException("Unparseable XML document: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new XMLParsingException("While reading an XML document: " + ex.getMessage(), ex);
        }
        Document doc = parser.getDocument();
        // The document class property decides this class; the check turns a mismatch into a
        // parsing exception instead of a cast failure.
        if (!(doc instanceof TXDocument)) {
            throw new XMLParsingException("The parser did not build a TXDocument");
        }
        Element root = doc.getDocumentElement();
        // instanceof also rejects a null document element.
        if (!(root instanceof TXElement)) {
            throw new XMLParsingException("The XML document has no root element");
        }
        return new XMLDocumentHandler((TXElement) root);
    }

    /**
     * Return the document.
     */
    public TXDocument getDocument() {
        return document;
    }

    /**
     * Append a copy of the element, which may belong to another document,
     * under the root element of this document.
     */
    public void addElement(TXElement element) {
        // A deep import copies the element into this document and leaves the original unchanged.
        // Appending a node owned by another document directly is rejected by DOM.
        getRootElement().appendChild(document.importNode(element, true));
    }

    /**
     * Return the document as UTF-8 encoded XML, with an XML declaration.
     */
    public byte[] getBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(new StreamResult(out), false);
        return out.toByteArray();
    }

    /**
     * Return the XML text of the document, without an XML declaration.
     */
    public String toString() {
        StringWriter out = new StringWriter();
        write(new StreamResult(out), true);
        return out.toString();
    }

    private void write(Result result, boolean omitDeclaration) {
        try {
            // A fresh transformer per call, so output settings never carry over between getBytes
            // and toString.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
            transformer.transform(new DOMSource(document), result);
        } catch (TransformerException ex) {
            // Unchecked, because getBytes and toString declare no exceptions.
            throw new IllegalStateException("Cannot write the XML document: " + ex.getMessage(), ex);
        }
    }

    /**
     * Makes errors and fatal errors fail the parse; warnings are ignored.
     */
    private static final class FailingErrorHandler implements ErrorHandler {
        /**
         * Warnings are dropped and never reach the caller.
         */
        public void warning(SAXParseException ex) {
        }

        public void error(SAXParseException ex) throws SAXException {
            throw ex;
        }

        public void fatalError(SAXParseException ex) throws SAXException {
            throw ex;
        }
    }
}
