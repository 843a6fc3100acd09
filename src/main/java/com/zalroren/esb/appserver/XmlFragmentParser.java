package com.zalroren.esb.appserver;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;


/**
 * Handler for parsing an XML document and picking out the text of
 * requested tags and the XML fragment under a requested capture tag.
 * This is NOT a 100% accurate SAX parser.
 * It is basically a very simple interpreter of simple XML.
 */
public class XmlFragmentParser extends DefaultHandler {
	
	private   String     stringTags    =   null; 
	private   String	 stringValue   =   null;
	private   String     currentTag    =   null;
	private   String     elementTags   =   null;
	private   String	 elementValue  =   null;
	private   boolean    capturing     =   false;
	private   boolean    continuing    =   false;
	private   String     captureTags   =   null;
	private   StringBuffer captureBuffer=   null;
	private   String     captureRoot   =   null;
	
	// Constants
	private static final String OPEN_TAG        = "<";
	private static final String CLOSE_TAG_PREFIX= "</";
	private static final String TAG_END         = ">";
	
    private HashMap declaredNamespaces = new HashMap(5);
    private String	currentNamespace    = "";
		
    /**
     * Collect the text of the current element if it is one of the string
     * or element tags, and append it to the captured XML while capturing.
     * @param buf the characters.
     * @param offset the start position in the array.
     * @param len the number of characters to use.
     */
    @Override
    public void characters(char[] buf, int offset, int len)
            throws SAXException {
    	
    	if (currentTag != null)
    	{
    		if (stringTags  != null &&
    		    stringTags.indexOf(","+currentTag+",") > -1)
    		{
    			// SAX may deliver one element's text in several chunks, and continuing joins them
    			// until the next start tag. A repeated tag keeps only its last occurrence's text,
    			// and string tags win over element tags.
    			stringValue = (continuing ? stringValue : "") + new String(buf,offset,len);
    			continuing = true;
    		}
    		else if (elementTags  != null &&
    	             elementTags.indexOf(","+currentTag+",") > -1)
    		{
    			elementValue = (continuing ? elementValue : "") + new String(buf,offset,len);
    			continuing = true;
    		}
    	}
    		
	    if (capturing)
	    {
		    // & is escaped first so the &lt; and &gt; produced next are not escaped again, which
		    // keeps the captured text well-formed.
		    captureBuffer.append(new String(buf,offset,len).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
	    }
    }

    /**
     * Close the element in the captured XML while capturing.
     * @param uri The namespace URI of the element
     * @param local The local name of the element
     * @param qName The Qualified name of the element
     */
    @Override
    public void endElement(String uri, String local, String qName) { 

    	// text after an end tag belongs to no requested tag
    	currentTag = null;
    	if (capturing)
    	{
    		captureBuffer.append(CLOSE_TAG_PREFIX + qName + TAG_END);
    	    // Capture stops at the first end tag named like the capture root.
    	    if (captureRoot.equals(qName))
    	    {
    	    	capturing = false;
    	    	captureRoot = null;
    	    }
    	    // forget the namespace declared by this element
    	    if (declaredNamespaces.containsKey(uri) &&
    	        qName.equals(declaredNamespaces.get(uri)))
    	    {
    	    	currentNamespace = "";
    	    	declaredNamespaces.remove(uri);
    	    }
	    }
    }
    
    public String getStringValue()
    {
    	return (stringValue);
    }
    
    public String getElementValue()
    {
    	return (elementValue);
    }
    
    public String getCapturedXml()
    {
    	return ((captureBuffer == null) ? (null) : (captureBuffer.toString()));
    }


	/**
	 * Parse the contents of the input document and collect the requested values.
	 * @param payload the XML document to parse.
	 * @throws Exception on any formatting anomalies in the input payload.
	 */
	public void parseDocument(String payload)
		throws Exception
	{
		stringValue = null;
		elementValue= null;
		capturing = false;
		// Each call starts with no values and no captured XML; between calls the getters return
		// the last document's results.
		captureBuffer = null;
		captureRoot = null;
		currentNamespace = "";
		declaredNamespaces.clear();
		
		SAXParserFactory factory = SAXParserFactory.newInstance();

		factory.setNamespaceAware(true);
		// Do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser        = factory.newSAXParser();
		
		InputSource myInputSource = new InputSource();
		myInputSource.setCharacterStream(new StringReader(payload));
		parser.parse(myInputSource, this);
	}
		
	public void setStringTags(String tags)
	{
		// Wrapping in commas makes indexOf match whole names: ID,NAME becomes ,ID,NAME, so an
		// element named XID finds no ,XID,.
		stringTags = ","+tags+",";
	}
	
	public void setElementTags(String tags)
	{
		elementTags = ","+tags+",";
	}
	
	public void setCaptureTags(String tags)
	{
		captureTags = ":" + tags + ":";
	}

	@Override
	public void startElement(String uri, String local, String qName, Attributes attrib)
	throws SAXException
    {
		// Names are compared by qName, so a prefixed ns:ID does not match ID.
		currentTag = qName;
		continuing = false;
		if (!capturing && captureTags != null &&
		    captureTags.indexOf(":" + currentTag + ":") > -1)
		{
			capturing = true;
			// The buffer is kept across capture regions, so several captured elements in one
			// document are appended together.
			if (captureBuffer == null)
			{
				captureBuffer = new StringBuffer();
			}
			captureRoot = currentTag;
		}
		if (capturing)
		{
		    // Declare the namespace when it changes
		    if (uri.length() > 0 && !uri.equals(currentNamespace))
		    {
		    	currentNamespace = uri;
		    	
		    	// the first element in this namespace carries the xmlns declaration
		    	if (!declaredNamespaces.containsKey(uri))
		    	{
		    		declaredNamespaces.put(uri, qName);
					// Attributes are not copied into the captured XML.
					captureBuffer.append(OPEN_TAG + currentTag + " xmlns=\"" + uri + "\"" + TAG_END);
		    	}
		    	else
		    	{
		    		// namespace already declared by an enclosing element
					captureBuffer.append(OPEN_TAG + currentTag + TAG_END);
		    	}
		    }
		    else
		    {
				captureBuffer.append(OPEN_TAG + currentTag + TAG_END);
		    }
		}
    }
}
