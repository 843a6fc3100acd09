/*
 * Wraps one SoaMessage so its header fields can be read and written through flat accessors, and
 * converts it to and from an XML string by hand. Setters create any missing SoaHeader, Security,
 * UsernameToken, RequesterLocale or SoaErrors node before writing. Getters assume the path already
 * exists and dereference it directly. marshal writes the header fields in a fixed element order,
 * escaping text, and appends the payload as is. unmarshal builds a fresh SoaMessage and fills it
 * through a parser instance, finding each element with indexOf-based string helpers rather than an
 * XML parser.
 */
package com.zalroren.soa.message;

import com.zalroren.base.util.StringFunctions;
import com.zalroren.soa.message.castormodels.base.RequesterLocale;
import com.zalroren.soa.message.castormodels.base.Security;
import com.zalroren.soa.message.castormodels.base.SoaErrors;
import com.zalroren.soa.message.castormodels.base.SoaHeader;
import com.zalroren.soa.message.castormodels.base.SoaMessage;
import com.zalroren.soa.message.castormodels.base.StatusMessage;
import com.zalroren.soa.message.castormodels.base.UsernameToken;

import java.io.Serializable;

public class SoaMessageParser implements Serializable, Cloneable {
     private static final long serialVersionUID = -7069951880032038409L;
	/**
	 * The wrapped message that every accessor reads and writes. The default constructor leaves it
	 * null, so a parser built that way must not have its accessors called.
	 */
	private SoaMessage soaMessage = null;

    /**
     * Default Constructor.
     */
    public SoaMessageParser() {
    }

    /**
     * Constructor with soaMessage as parameter.
     *
     * @param soaMessage the message to read and fill
     */
    public SoaMessageParser(SoaMessage soaMessage) {
        // Keeps the caller's reference rather than a copy. unmarshal relies on this: it fills msg
        // through the parser and then returns msg itself.
        this.soaMessage = soaMessage;
    }

    /**
     * Requires a non-null SoaHeader. Returns true whenever a SoaErrors node exists, even one with
     * no status messages; marshal then writes an empty SoaErrors element.
     */
    protected boolean hasSoaErrors() {
        if (this.soaMessage.getSoaHeader().getSoaErrors() != null) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Dereferences SoaErrors without a check, so callers test hasSoaErrors first, as marshal does.
     */
    protected int getStatusMessageCount() {
        return this.soaMessage.getSoaHeader().getSoaErrors()
                                             .getStatusMessageCount();
    }

    protected StatusMessage getStatusMessage(int index) {
        return this.soaMessage.getSoaHeader().getSoaErrors().getStatusMessage(index);
    }

    /**
     * Builds the header and then the SoaErrors container only when they are missing. The first
     * call on a bare message creates the path, and later calls add to the same container.
     */
    protected void addStatusMessage(StatusMessage value) {
		if(this.soaMessage.getSoaHeader() == null) {
			this.soaMessage.setSoaHeader(new SoaHeader());
		}
        if (this.soaMessage.getSoaHeader().getSoaErrors() == null){
            this.soaMessage.getSoaHeader().setSoaErrors(new SoaErrors()); 
        }
        this.soaMessage.getSoaHeader().getSoaErrors().addStatusMessage(value);
    }

    /**
     * The header's own check; marshal does not consult it and always writes the status code.
     */
    protected boolean hasSoaStatusCode() {
        return this.soaMessage.getSoaHeader().hasSoaStatusCode();
    }

    protected String getMessageId() {
        return this.soaMessage.getSoaHeader().getMessageId();
    }

    /**
     * The null-header check, repeated in each setter, lets setters run in any order on a message
     * that has no header yet. Whichever setter runs first creates the header.
     */
    public void setMessageId(String value) {
		if(this.soaMessage.getSoaHeader() == null) {
			this.soaMessage.setSoaHeader(new SoaHeader());
		}
		this.soaMessage.getSoaHeader().setMessageId(value);
    }
    
    protected String getUri() {
        return this.soaMessage.getSoaHeader().getURI();
    }

    public void setUri(String value) {
		if(this.soaMessage.getSoaHeader() == null) {
			this.soaMessage.setSoaHeader(new SoaHeader());
		}
		this.soaMessage.getSoaHeader().setURI(value);
    }
    
    protected String getVersion() {
        return this.soaMessage.getSoaHeader().getVersion();
    }

    public void setVersion(String value) {
		if(this.soaMessage.getSoaHeader() == null) {
			this.soaMessage.setSoaHeader(new SoaHeader());
		}
		this.soaMessage.getSoaHeader().setVersion(value);
    }


    protected String getSoaDispatch() {
        return this.soaMessage.getSoaHeader().getSoaDispatch();
    }

    public void setSoaDispatch(String value) {
		if(this.soaMessage.getSoaHeader() == null) {
			this.soaMessage.setSoaHeader(new SoaHeader());
		}
		this.soaMessage.getSoaHeader().setSoaDispatch(value);
    }

    protected String getRequesterId() {
        return this.soaMessage.getSoaHeader().getRequesterId();
    }

    public void setRequesterId(String value) {
		if(this.soaMessage.getSoaHeader() == null) {
			this.soaMessage.setSoaHeader(new SoaHeader());
		}
		this.soaMessage.getSoaHeader().setRequesterId(value);
    }

    protected String getRequesterIp() {
        return this.soaMessage.getSoaHeader().getRequesterIp();
    }

    public void setRequesterIp(String value) {
		if(this.soaMessage.getSoaHeader() == null) {
			this.soaMessage.setSoaHeader(new SoaHeader());
		}
		this.soaMessage.getSoaHeader().setRequesterIp(value);
    }

    /**
     * Returns a primitive boolean. marshal appends it as the text true or false.
     */
    protected boolean isSynchronous() {
        return this.soaMessage.getSoaHeader().getIsSynchronous();
    }

    public void setSynchronous(boolean value) {
		if(this.soaMessage.getSoaHeader() == null) {
			this.soaMessage.setSoaHeader(new SoaHeader());
		}
		this.soaMessage.getSoaHeader().setIsSynchronous(value);
    }

    protected boolean isZipped() {
        return this.soaMessage.getSoaHeader().getIsZipped();
    }

    /**
     * The name is spelled as it stands, and unmarshal calls it by this name.
     */
    public void setZiped(boolean value) {
		if(this.soaMessage.getSoaHeader() == null) {
			this.soaMessage.setSoaHeader(new SoaHeader());
		}
		this.soaMessage.getSoaHeader().setIsZipped(value);
    }

    /**
     * Only tests whether a Security node is present. The header itself must be non-null.
     */
    protected boolean hasSecurity() {
        if (this.soaMessage.getSoaHeader().getSecurity() != null) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Checks Security before UsernameToken, so a header with neither returns false instead of
     * throwing.
     */
    protected boolean hasUsernameToken() {
        if (this.soaMessage.getSoaHeader().getSecurity() == null ) {
        		return false;
        } else {
	        if (this.soaMessage.getSoaHeader().getSecurity().getUsernameToken() != null) {
	            return true;
	        } else {
	            return false;
	        }
        }
    }    

    /**
     * Creates header, Security and UsernameToken in that order, each only if missing, because each
     * step dereferences the one before it. setPassword, setNonce and setCreated repeat this chain,
     * so any one of them alone makes hasUsernameToken return true.
     */
    protected void setUserName(String value) {
		if(this.soaMessage.getSoaHeader() == null) {
			this.soaMessage.setSoaHeader(new SoaHeader());
		}        
        if (this.soaMessage.getSoaHeader().getSecurity() == null){
            this.soaMessage.getSoaHeader().setSecurity(new Security());
        }
        if (this.soaMessage.getSoaHeader().getSecurity().getUsernameToken() == null){
            this.soaMessage.getSoaHeader().getSecurity().setUsernameToken(new UsernameToken());
        }
        this.soaMessage.getSoaHeader().getSecurity().getUsernameToken().setUserName(value);
    }

    /**
     * Like the other token getters, this assumes header, Security and UsernameToken all exist.
     * Callers check hasUsernameToken first.
     */
    protected String getUserName() {
        return this.soaMessage.getSoaHeader().getSecurity().getUsernameToken().getUserName();
    }
    
    protected void setPassword(String value) {
		if(this.soaMessage.getSoaHeader() == null) {
			this.soaMessage.setSoaHeader(new SoaHeader());
		}    	
        if (this.soaMessage.getSoaHeader().getSecurity() == null){
            this.soaMessage.getSoaHeader().setSecurity(new Security());
        }
        
        if (this.soaMessage.getSoaHeader().getSecurity().getUsernameToken() == null) {
        	this.soaMessage.getSoaHeader().getSecurity().setUsernameToken(new UsernameToken());
        }
        this.soaMessage.getSoaHeader().getSecurity().getUsernameToken().setPassword(value);
    }

    protected String getPassword() {
		return this.soaMessage.getSoaHeader().getSecurity().getUsernameToken().getPassword();  
    }
    
    protected void setNonce(String value) {
		if(this.soaMessage.getSoaHeader() == null) {
			this.soaMessage.setSoaHeader(new SoaHeader());
		}    	
        if (this.soaMessage.getSoaHeader().getSecurity() == null){
            this.soaMessage.getSoaHeader().setSecurity(new Security());
        }
        
        if (this.soaMessage.getSoaHeader().getSecurity().getUsernameToken() == null) {
        	this.soaMessage.getSoaHeader().getSecurity().setUsernameToken(new UsernameToken());
        }
        this.soaMessage.getSoaHeader().getSecurity().getUsernameToken().setNonce(value);
    }    
    
    protected String getNonce() {
    		return this.soaMessage.getSoaHeader().getSecurity().getUsernameToken().getNonce();
    }
    
    protected void setCreated(String value) {
		if(this.soaMessage.getSoaHeader() == null) {
			this.soaMessage.setSoaHeader(new SoaHeader());
		}    	
        if (this.soaMessage.getSoaHeader().getSecurity() == null){
            this.soaMessage.getSoaHeader().setSecurity(new Security());
        }
        
        if (this.soaMessage.getSoaHeader().getSecurity().getUsernameToken() == null) {
        	this.soaMessage.getSoaHeader().getSecurity().setUsernameToken(new UsernameToken());
        }
        this.soaMessage.getSoaHeader().getSecurity().getUsernameToken().setCreated(value);
    }    
    
    protected String getCreated() {
		return this.soaMessage.getSoaHeader().getSecurity().getUsernameToken().getCreated();
    }
    
    /**
     * Applies the same test as hasSecurity.
     */
    protected boolean hasSecurityBlock() {
        if (this.soaMessage.getSoaHeader().getSecurity() != null) {
            return true;
        } else {
            return false;
        }
    }    

    protected String getResponseTo() {
        return this.soaMessage.getSoaHeader().getResponseTo();
    }

    public void setResponseTo(String value) {
		if(this.soaMessage.getSoaHeader() == null) {
			this.soaMessage.setSoaHeader(new SoaHeader());
		}    	
		this.soaMessage.getSoaHeader().setResponseTo(value);
    }

    /**
     * Returns the code as an int. marshal writes it in decimal, and unmarshal parses it back.
     */
    protected int getSoaStatusCode() {
        return this.soaMessage.getSoaHeader().getSoaStatusCode();
    }

    public void setSoaStatusCode(int value) {
		if(this.soaMessage.getSoaHeader() == null) {
			this.soaMessage.setSoaHeader(new SoaHeader());
		}    	
		this.soaMessage.getSoaHeader().setSoaStatusCode(value);
    }

    /**
     * Requires a non-null RequesterLocale. marshal checks the locale before calling the three
     * locale getters.
     */
    protected String getLanguage() {
        return this.soaMessage.getSoaHeader().getRequesterLocale().getLanguage();
    }

    /**
     * unmarshal always calls setLanguage, setCountry and setVariant, even with null when those
     * elements are absent. As a result, an unmarshalled message always has a RequesterLocale, and
     * marshal then writes the locale block with empty elements.
     */
    public void setLanguage(String value) {
		if (this.soaMessage.getSoaHeader() == null) {
			this.soaMessage.setSoaHeader(new SoaHeader());
		}
		if (this.soaMessage.getSoaHeader().getRequesterLocale() == null) {
			this.soaMessage.getSoaHeader().setRequesterLocale(
					new RequesterLocale());
		}
		this.soaMessage.getSoaHeader().getRequesterLocale().setLanguage(value);
    }

    protected String getCountry() {
        return this.soaMessage.getSoaHeader().getRequesterLocale().getCountry();
    }

    public void setCountry(String value) {
		if (this.soaMessage.getSoaHeader() == null) {
			this.soaMessage.setSoaHeader(new SoaHeader());
		}
		if (this.soaMessage.getSoaHeader().getRequesterLocale() == null) {
			this.soaMessage.getSoaHeader().setRequesterLocale(
					new RequesterLocale());
		}
		this.soaMessage.getSoaHeader().getRequesterLocale().setCountry(value);
    }

    protected String getVariant() {
        return this.soaMessage.getSoaHeader().getRequesterLocale().getVariant();
    }

    public void setVariant(String value) {
		if (this.soaMessage.getSoaHeader() == null) {
			this.soaMessage.setSoaHeader(new SoaHeader());
		}
		if (this.soaMessage.getSoaHeader().getRequesterLocale() == null) {
			this.soaMessage.getSoaHeader().setRequesterLocale(
					new RequesterLocale());
		}
		this.soaMessage.getSoaHeader().getRequesterLocale().setVariant(value);
    }
   
    /**
     * The payload is held as raw text. marshal emits it without escaping, so it must already be
     * valid content for the SoaPayload element.
     */
    protected String getSoaPayload() {
        return this.soaMessage.getSoaPayload();
    }

    public void setSoaPayload(String value) {
        this.soaMessage.setSoaPayload(value);
    }
    
    
    /**
     * Builds the document by string concatenation in a fixed order. It always writes each simple
     * header element, even for a null value, because escapeXml turns null into an empty string.
     * Security, SoaErrors and RequesterLocale are written only when their node exists. A non-null
     * SoaHeader is required, because the first getter dereferences it.
     */
    public String marshal() {
    		StringBuffer sb = new StringBuffer();
    		// The declaration names GBK, but the method returns a Java String. The declaration
    		// only matches the bytes if the caller encodes the result as GBK.
    		sb.append("<?xml version=\"1.0\" encoding=\"GBK\"?>");
    			String header = "<SoaMessage xmlns=\"http://xsd.vendor.example/soabase\">";
    			sb.append(header);

    		// SoaHeader
	   		sb.append("<SoaHeader>");
	   		// -- Version
	   		sb.append("<Version>");
	   		sb.append(escapeXml(this.getVersion()));
	   		sb.append("</Version>");
	   		// -- SoaDispatch
	   		sb.append("<SoaDispatch>");
	   		sb.append(escapeXml(this.getSoaDispatch()));
	   		sb.append("</SoaDispatch>");
	   		// -- MessageId
	   		sb.append("<MessageId>");
	   		sb.append(escapeXml(this.getMessageId()));
	   		sb.append("</MessageId>");
	   		// -- Uri
	   		sb.append("<URI>");
	   		sb.append(escapeXml(this.getUri()));
	   		sb.append("</URI>");
	   		// -- PayloadType
	   		sb.append("<PayloadType>");
	   		sb.append(escapeXml(this.getPayloadType()));
	   		sb.append("</PayloadType>");
	   		// -- IsSynchronous
	   		sb.append("<IsSynchronous>");
	   		// StringBuffer writes the boolean as true or false, which Boolean.parseBoolean in
	   		// unmarshal reads back.
	   		sb.append(this.isSynchronous());
	   		sb.append("</IsSynchronous>");
	   		// -- IsZipped
	   		sb.append("<IsZipped>");
	   		sb.append(this.isZipped());
	   		sb.append("</IsZipped>");	   		
	   		// -- Security
	   		if(this.hasSecurity()) {
	   			sb.append("<Security>");
	   			if(this.hasUsernameToken()) {
	   				sb.append("<UsernameToken>"); 
		   			sb.append("<UserName>");
		   			// UserName is always written inside UsernameToken. A null name becomes an
		   			// empty element.
		   			sb.append(escapeXml(this.getUserName()));
		   			sb.append("</UserName>"); 
		   			// Password, Nonce and Created are left out when null or empty. On unmarshal a
		   			// missing element yields null, so an empty string becomes null after a round
		   			// trip.
		   			if(!StringFunctions.isNullOrEmpty(this.getPassword())) {
			   			sb.append("<Password>");
			   			sb.append(escapeXml(this.getPassword()));
			   			sb.append("</Password>"); 
		   			}
		   			if(!StringFunctions.isNullOrEmpty(this.getNonce())) {
			   			sb.append("<Nonce>"); 
			   			sb.append(escapeXml(this.getNonce()));
			   			sb.append("</Nonce>"); 
		   			}
		   			if(!StringFunctions.isNullOrEmpty(this.getCreated())) {
					   	sb.append("<Created>");
					   	sb.append(escapeXml(this.getCreated()));
					   	sb.append("</Created>");
		   			}
	   				sb.append("</UsernameToken>"); 
	   			}
	   			sb.append("</Security>");
	   		} 
	   		
	   		// -- ResponseTo
	   		sb.append("<ResponseTo>");
	   		sb.append(escapeXml(this.getResponseTo()));
	   		sb.append("</ResponseTo>");
	   		// -- SoaStatusCode
	   		sb.append("<SoaStatusCode>");
	   		// Integer.parseInt in unmarshal reads this back. It throws NumberFormatException if
	   		// the element is missing or empty.
	   		sb.append(this.getSoaStatusCode());
	   		sb.append("</SoaStatusCode>");
	   		// -- SoaError
	   		if(this.hasSoaErrors()) {
	   			sb.append("<SoaErrors>");
	   			// The count is read again on each pass. Each message is written as its code
	   			// element followed by its text element.
	   			for (int i = 0; i < this.getStatusMessageCount(); i++) {
	   				sb.append("<StatusMessage>");
				   	sb.append("<StatusMessageCode>");
				   	sb.append(escapeXml(this.getStatusMessage(i).getStatusMessageCode()));
				   	sb.append("</StatusMessageCode>");
				   	sb.append("<StatusMessageText>");
				   	sb.append(escapeXml(this.getStatusMessage(i).getStatusMessageText()));
				   	sb.append("</StatusMessageText>");
				   	sb.append("</StatusMessage>");
	   			}
	   			sb.append("</SoaErrors>");
	   		}
	   		
	   		sb.append("<RequesterId>");
	   		sb.append(escapeXml(this.getRequesterId()));
	   		sb.append("</RequesterId>");
	   		// -- RequesterIP
	   		sb.append("<RequesterIp>");
	   		sb.append(escapeXml(this.getRequesterIp()));
	   		sb.append("</RequesterIp>"); 
	   		// -- RequesterLocale
	   		if(this.soaMessage.getSoaHeader().getRequesterLocale() != null) {
	   			sb.append("<RequesterLocale>");
	   			// -- Language
	   			sb.append("<Language>");
	   			sb.append(escapeXml(this.getLanguage()));
	   			sb.append("</Language>");
	   			// -- Country
	   			sb.append("<Country>");
	   			sb.append(escapeXml(this.getCountry()));
	   			sb.append("</Country>");
	   			// -- Variant
	   			sb.append("<Variant>");
	   			sb.append(escapeXml(this.getVariant()));
	   			sb.append("</Variant>");	
	   			sb.append("</RequesterLocale>");
	   		}
	   		sb.append("</SoaHeader>");
	   		// -- SoaPayload
	   		sb.append("<SoaPayload>");
	   		// Appended without escaping. For a null payload, StringBuffer appends the four
	   		// characters null.
	   		sb.append(this.getSoaPayload());
	   		sb.append("</SoaPayload>");	
	   		sb.append("</SoaMessage>");
	   	
	   	return sb.toString();
    }
    
    /**
     * Each lookup scans the whole input for the first occurrence of the start tag prefix. In
     * marshal's output the header comes before the payload, so header elements are found there
     * first. A missing element yields null. A start tag with no closing tag throws Exception, as
     * does a null input string.
     */
    public static SoaMessage unmarshal(String data) throws Exception {
    		SoaMessage msg = new SoaMessage();
    		SoaMessageParser parser = new SoaMessageParser(msg);
    		
    		// -- soaHeader
    		parser.setVersion(unescapeXml(getElementText(data, "Version")));
    		parser.setSoaDispatch(unescapeXml(getElementText(data, "SoaDispatch")));
    		parser.setUri(unescapeXml(getElementText(data, "URI")));
    		parser.setMessageId(unescapeXml(getElementText(data, "MessageId")));
    		parser.setPayloadType(unescapeXml(getElementText(data, "PayloadType")));
    		// parseBoolean returns true only for true in any letter case. null, a missing element
    		// or any other text gives false.
    		parser.setSynchronous(Boolean.parseBoolean(getElementText(data, "IsSynchronous")));
    		parser.setZiped(Boolean.parseBoolean(getElementText(data, "IsZipped")));
    		// UsernameToken security
    		String usernameToken = getElementText(data, "UsernameToken");
    		if (!StringFunctions.isNullOrEmpty(usernameToken)) {
    			parser.setUserName(unescapeXml(getElementText(usernameToken, "UserName")));
    			parser.setPassword(unescapeXml(getElementText(usernameToken, "Password")));
    			parser.setNonce(unescapeXml(getElementText(usernameToken, "Nonce")));
    			parser.setCreated(unescapeXml(getElementText(usernameToken, "Created")));
    		}
    		//RequesterLocale
    		parser.setLanguage(unescapeXml(getElementText(data, "Language")));
    		parser.setCountry(unescapeXml(getElementText(data, "Country")));
    		parser.setVariant(unescapeXml(getElementText(data, "Variant")));
    		
    		parser.setRequesterId(unescapeXml(getElementText(data, "RequesterId")));
    		parser.setRequesterIp(unescapeXml(getElementText(data, "RequesterIp")));
    		parser.setResponseTo(unescapeXml(getElementText(data, "ResponseTo")));
    		// Unlike the text fields, this element must be present and numeric, or parsing fails.
    		parser.setSoaStatusCode(Integer.parseInt(getElementText(data, "SoaStatusCode")));
    		//Set Soa errors
    		String soaErrors = getElementText(data, "SoaErrors");
    		if (!StringFunctions.isNullOrEmpty(soaErrors)) {
    			do {
    				// The extracted text runs from this start tag's closing angle bracket to the
    				// last closing StatusMessage tag. It may therefore span later messages, but
    				// the code and text lookups below take the first occurrence, so they read this
    				// message's values.
    				String statusMsg = extractElement(soaErrors, "StatusMessage");
				String statusMessageCode = unescapeXml(getElementText(statusMsg, "StatusMessageCode"));
		    		String statusMessageText = unescapeXml(getElementText(statusMsg, "StatusMessageText"));	
		    		StatusMessage statusMessage = new StatusMessage();
		    		statusMessage.setStatusMessageCode(statusMessageCode);
		    		statusMessage.setStatusMessageText(statusMessageText);
		    		parser.addStatusMessage(statusMessage);
		    		soaErrors = getTrailingContent(soaErrors, "StatusMessage");
    			} while (!StringFunctions.isNullOrEmpty(soaErrors)) ;
    		}
    		
    		// Uses the last closing SoaPayload tag, so payload text that itself contains such tags
    		// stays whole. The SoaPayload element must be present, because the result is
    		// dereferenced next.
    		String soaPayload = getElementContent(data, "SoaPayload");
    		// Strips a CDATA wrapper written in one of three forms by cutting fixed lengths: 12
    		// characters for the entity-escaped opener, 10 or 6 for the two escaped closers, and 9
    		// and 3 for the literal ones. For example, the 21-character text with the escaped
    		// opener, abc and the 6-character closer becomes substring(12, 15), which is abc. Any
    		// other text is kept unchanged.
    		if(soaPayload.startsWith("&lt;![CDATA[") && soaPayload.endsWith("]]&amp;gt;")) {
    			soaPayload = soaPayload.substring(12, soaPayload.length() -10);
    		} else if(soaPayload.startsWith("&lt;![CDATA[") && soaPayload.endsWith("]]&gt;")) {
    			soaPayload = soaPayload.substring(12, soaPayload.length() -6);
    		} else if(soaPayload.startsWith("<![CDATA[") && soaPayload.endsWith("]]>")) {
    			soaPayload = soaPayload.substring(9, soaPayload.length() -3);
    		}
    		parser.setSoaPayload(soaPayload);
    	
    		return msg;
    }
    
    /**
     * Turns null into an empty string so that marshal writes an empty element. It replaces the
     * five XML special characters one by one; for example, a<b&c becomes a&lt;b&amp;c.
     */
    private static String escapeXml(String value) {
    		if (value == null) {
    			return "";
    		}
    		StringBuilder out = new StringBuilder(value.length());
    		for (int i = 0; i < value.length(); i++) {
    			char c = value.charAt(i);
    			switch (c) {
    				case '&': out.append("&amp;"); break;
    				case '<': out.append("&lt;"); break;
    				case '>': out.append("&gt;"); break;
    				case '"': out.append("&quot;"); break;
    				case '\'': out.append("&apos;"); break;
    				default: out.append(c);
    			}
    		}
    		return out.toString();
    }
    
    /**
     * Only the five named entities are decoded, and the ampersand entity is replaced last. In that
     * order, the text &amp;lt; becomes the literal &lt; rather than a less-than sign. Text with no
     * ampersand is returned as is.
     */
    private static String unescapeXml(String value) {
    		if (value == null || value.indexOf('&') == -1) {
    			return value;
    		}
    		return value.replace("&lt;", "<").replace("&gt;", ">")
    				.replace("&quot;", "\"").replace("&apos;", "'")
    				.replace("&amp;", "&");
    }
    
    /**
     * Unlike the other helpers, the result keeps the start tag's closing angle bracket as its
     * first character and ends before the last closing tag. The start tag is matched by prefix, so
     * it also matches longer names that begin the same way.
     */
    private static String extractElement(String msg, String name) throws Exception {
    		if (StringFunctions.isNull(msg)) {
    			throw new Exception("the data is null.");
    		}
    		int posi = msg.indexOf("<" + name);
    		if (posi == -1) {
    			return null;
    		}
    		int posiEnd = msg.lastIndexOf("</" + name);
    		if (posiEnd == -1) {
    			throw new Exception("the data is incomplete.");
    		}
    		return msg.substring(msg.indexOf(">", posi), posiEnd);
    }
    
    /**
     * Returns the text between the first start tag and the first closing tag. For example, the
     * input <Version>1.0</Version> gives 1.0. The start tag is matched by prefix, so a longer
     * element name beginning with the same characters that appears earlier would be picked
     * instead.
     */
    private static String getElementText(String msg, String name) throws Exception {
    		if (StringFunctions.isNull(msg)) {
    			throw new Exception("the data is null.");
    		}
    		int posi = msg.indexOf("<" + name);
    		if (posi == -1) {
    			return null;
    		}
    		int posiEnd =  msg.indexOf("</" + name);
    		if (posiEnd == -1) {
    			throw new Exception("the data is incomplete.");
    		}
    		return msg.substring(msg.indexOf(">", posi) + 1, posiEnd); 
    }
    
    /**
     * Identical to getElementText except that it takes the last closing tag. Everything between
     * the first opening and the final close is therefore returned, nested copies included.
     */
    private static String getElementContent(String msg, String name) throws Exception {
    		if (StringFunctions.isNull(msg)) {
    			throw new Exception("the data is null.");
    		}
    		int posi = msg.indexOf("<" + name);
    		if (posi == -1) {
    			return null;
    		}
    		int posiEnd = msg.lastIndexOf("</" + name);
    		if (posiEnd == -1) {
    			throw new Exception("the data is incomplete.");
    		}
    		return msg.substring(msg.indexOf(">", posi)+1, posiEnd); 
    }
    
    /**
     * Matches the exact closing tag, including its closing angle bracket, so a closing
     * StatusMessageCode tag is not taken for a closing StatusMessage tag. Returns what follows the
     * tag, or null when no such tag exists. For example, the closing tag followed by x gives x.
     */
    private static String getTrailingContent(String msg, String name) throws Exception {
		if (StringFunctions.isNull(msg)) {
			throw new Exception("the data is null.");
		}
		int posi = msg.indexOf("</" + name + ">");
		if (posi == -1) {
			return null;
		}
		return msg.substring(msg.indexOf(">", posi) + 1);
    }
    
    /**
     * Requires a non-null header. marshal writes this field between URI and IsSynchronous.
     */
    protected String getPayloadType() {
        return this.soaMessage.getSoaHeader().getPayloadType();
    }

    public void setPayloadType(String value) {
		if(this.soaMessage.getSoaHeader() == null) {
			this.soaMessage.setSoaHeader(new SoaHeader());
		}
		this.soaMessage.getSoaHeader().setPayloadType(value);
    }
}
