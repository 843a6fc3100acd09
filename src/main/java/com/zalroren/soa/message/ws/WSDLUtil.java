/*
 * Reads, rewrites and prints WSDL definitions through the javax.wsdl factory API, and extracts a
 * username token from a SOAP security header. getWSDLDefinition normalises an address with
 * getWSDLUrl before reading it. replacePortAddress points a definition's SOAP, SOAP 1.2 and HTTP
 * port addresses at one URL, and printWSDL writes a definition to a stream. getUserToken is
 * independent of the WSDL methods: it reads the child elements under the first Security header
 * element by local name.
 */
package com.zalroren.soa.message.ws;

import org.apache.commons.codec.binary.Base64;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.soa.message.castormodels.base.UsernameToken;
import org.apache.axis2.AxisFault;

import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.http.HTTPAddress;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMContainer;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPHeader;

public class WSDLUtil {

	public static void printWSDL(OutputStream out, Definition definition) throws AxisFault, WSDLException {
		// A new factory and writer are created on every call, so nothing is shared between calls.
		WSDLWriter writer = WSDLFactory.newInstance().newWSDLWriter();
		writer.writeWSDL(definition, out);
	}

	
	@SuppressWarnings("unchecked")
	public static Definition getWSDLDefinition(String accessPoint) throws WSDLException, MalformedURLException {
		// Normalising first lets callers pass a bare service address instead of a WSDL URL.
		accessPoint = getWSDLUrl(accessPoint);

		WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
		return reader.readWSDL(accessPoint);
	}
	
	@SuppressWarnings("unchecked")
	public static Definition replacePortAddress(Definition definition, String requestUrl) {
		Iterator serviceItr = definition.getServices().values().iterator();
		Service serviceElement;
		while (serviceItr.hasNext()) {
			serviceElement = (Service) serviceItr.next();
			Iterator portItr = serviceElement.getPorts().values().iterator();
			Port port;
			while (portItr.hasNext()) {
				port = (Port) portItr.next();
				List list = port.getExtensibilityElements();
				for(int i=0; i<list.size(); i++) {
					Object extensibilityEle = list.get(i);
					if (extensibilityEle instanceof SOAPAddress) {
						SOAPAddress soapAddress = (SOAPAddress) extensibilityEle;
						soapAddress.setLocationURI(requestUrl);
					} else if (extensibilityEle instanceof SOAP12Address) {
						SOAP12Address soapAddress = (SOAP12Address) extensibilityEle;
						soapAddress.setLocationURI(requestUrl);
					} else if (extensibilityEle instanceof HTTPAddress) {
						HTTPAddress httpAddress = (HTTPAddress) extensibilityEle;
						httpAddress.setLocationURI(requestUrl);
					}
				}
			}
		}
		return definition;
	}
	
	protected static String getWSDLUrl(String url) throws MalformedURLException { 
		if (url == null) 
			return url; 

		if (url.endsWith("?wsdl")) 
			return url; 

		if (url.endsWith(".asmx")) 
			return url + "?wsdl"; 

		URL parsedUrl = new URL(url); 
		String path = parsedUrl.getPath(); 

		// Only the parsed path is checked for a dot, so a dot in the host alone still takes this
		// branch.
		if (path.indexOf(".") == -1) 
			return url + "?wsdl"; 
		
		// strip the file extension before appending ?wsdl
		int splitIndex = url.lastIndexOf(".");
		// The cut is made at the last dot of the whole URL string, not of the path.
		String wsdlUrl = url.substring(0, splitIndex);
		return wsdlUrl + "?wsdl"; 
	}
	
	
	public static UsernameToken getUserToken(SOAPHeader header) {
	
		UsernameToken userToken = new UsernameToken();
		if(header == null)
		{
		    if (DebuggingLog.willPrintDetailedInfo())DebuggingLog.printDetailedInfo("SOAPHeader is Null");
			return userToken;
		}
		// Only the first Security element in this namespace is used, and only its first child
		// element is read.
		Iterator<?> iterator =  header.getChildrenWithName(new QName("http://www.realesoft.com","Security","wsse"));
				
		 OMElement element =null;
			if(iterator.hasNext()) {
				OMContainer container = (OMContainer) iterator.next();
				element = ((OMElement) container).getFirstElement();
				// Removing through the iterator takes the Security element out of the header after
				// it is read.
				iterator.remove();
			}
		
		if(element == null)
		{
		    if (DebuggingLog.willPrintDetailedInfo())DebuggingLog.printDetailedInfo("SOAPHeader element.getFirstElement() is Null");
			return userToken;
		}

			
	    if (DebuggingLog.willPrintDetailedInfo())DebuggingLog.printDetailedInfo("Start get authentiateInfo...");
		Map<String, String> authentiateInfo = new HashMap<String, String>();
		
		Iterator<OMElement> elementIterator = element.getChildElements();
		while(elementIterator.hasNext())
		{
		    OMElement el = elementIterator.next();
		    // Text is stored as is. A repeated local name overwrites the earlier value.
		    authentiateInfo.put(el.getLocalName(), el.getText());
		}
		
		String userName = authentiateInfo.get("Username");
		String password = 	authentiateInfo.get("Password");
		String nonce = authentiateInfo.get("Nonce");
		String created = authentiateInfo.get("Created");
		
        if (password != null) {
            // Example: if the decoded password is "N1secretT1", the nonce is "N1" and created is
            // "T1", the result is "secret", Base64-encoded again. Decoding and encoding use the
            // platform default charset.
            byte[] passwordBytes = Base64.decodeBase64(password);
            password = new String(passwordBytes);
            
            if (nonce != null)
                password = password.replaceFirst(Pattern.quote(nonce), "");
            if (created != null)
                password = password.replaceFirst(Pattern.quote(created), "");//去除nonce 和created 还原为明文密码	        
            password = Base64.encodeBase64String(password.getBytes());
        }
	     	
		// Any field can be null when its element was absent.
		userToken.setUserName(userName);
		userToken.setPassword(password);
		userToken.setCreated(created);
		userToken.setNonce(nonce);
		
		if (DebuggingLog.willPrintDetailedInfo())
		{
		    String log = "Username: " + userName + " password: ******" + " nonce: " + nonce + " created: " + created;
		    DebuggingLog.printDetailedInfo(log);
		}
		
		return userToken;
	}
}
