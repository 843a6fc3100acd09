/*
 * Forwards the request held by the broker to a backend endpoint with a commons-httpclient POST and
 * stores the backend's reply back into the broker. handle resolves the full URL through
 * WSProxyFactory, copies the client's headers, parameters and body onto the POST, applies
 * per-endpoint header definitions, sends the request, and then copies the response headers and
 * body back. A CHARACTER_SET_ENCODING header definition is never sent; it re-encodes the XML body
 * and rewrites the charset in Content-Type, separately for request and response. The inject
 * methods fill the override fields that setRequest and setResponse read, so those calls must stay
 * in that order.
 */
package com.zalroren.soa.message;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.esb.soap.connector.HttpConnectionManagerFactory;
import com.zalroren.soa.message.castormodels.ws.Header;
import com.zalroren.soa.message.castormodels.ws.Headers;
import com.zalroren.soa.message.wsproxy.WSProxyFactory;
import org.apache.axis2.transport.http.HTTPConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class SOAHttpMessageProxyRequestBroker extends SOAHttpMessageRequestBroker {
	
	/**
	 * Type codes passed to WSProxyFactory.findHeader to select request-side or response-side
	 * header definitions for an endpoint.
	 */
	private static final String REQUEST_HEAD_TYPE = "0";
	private static final String RESPONSE_HEAD_TYPE = "1";
	private static final String CHARSET_ENCODING_KEY = "CHARACTER_SET_ENCODING"; //encoding for both request and response
	/**
	 * Set only from per-endpoint header definitions; null means keep the message's own charset.
	 * handle never resets them, so values from an earlier call on the same instance remain.
	 */
	private String overrideRequestCharSet = null;
	private String overrideResponseCharSet = null;
	public SOAHttpMessageProxyRequestBroker () {
		
	}
	
	/**
	 * With closeConnectionAfterRequest, a new single-connection manager is used that closes the
	 * connection after each request, and neither the pool wait timeout nor the retry handler is
	 * set. Otherwise the shared pooled manager is reconfigured on every call.
	 */
	private HttpClient createHttpClient () {
		int maxConnectionsPerHost = ResSystem.getConfig().getIntegerProperty("WSProxy", "MaxConnectionsPerHost", 200);
		int maxTotalConnections = ResSystem.getConfig().getIntegerProperty("WSProxy", "MaxTotalConnections", 5);
		boolean closeConnectionAfterRequest = ResSystem.getConfig().getBooleanProperty("WSProxy", "closeConnectionAfterRequest", false);
		int timeout = ResSystem.getConfig().getIntegerProperty("WSProxy", "TimeOut", 60000);
		int retryCount = ResSystem.getConfig().getIntegerProperty("WSProxy", "RetryCount", 0);
		
		HttpClient client = null;
		
		if (closeConnectionAfterRequest) {
			client = new HttpClient(new SimpleHttpConnectionManager(true));
		}
		else {
			MultiThreadedHttpConnectionManager manager = HttpConnectionManagerFactory.getOnly().getHttpConnectionManager();
			manager.getParams().setDefaultMaxConnectionsPerHost(maxConnectionsPerHost);
			// The total is a multiple of the per-host limit: with the defaults, 5 × 200 = 1000
			// connections.
			manager.getParams().setMaxTotalConnections(maxTotalConnections * maxConnectionsPerHost);
			client = new HttpClient(manager); 
			// The same millisecond value (default 60000, so 60 s) is the wait for a pooled
			// connection and, below, the socket read timeout.
			client.getParams().setConnectionManagerTimeout(timeout);
			// Retry count defaults to 0, and false means a request whose body was already sent is
			// not retried.
			client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, 
					new DefaultHttpMethodRetryHandler(retryCount, false) );
		}
		client.getParams().setSoTimeout(timeout);
		
		
		return client;
	}
	
	@Override
	public String handle (String requesStr) throws SOAException {
		String classname = "SOAHttpMessageProxyRequestBroker::handle(..) - ";
	
		if(DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(classname  +"START");
		// The argument is only stored; the POST body comes from getRequestBody, which the dispatch
		// policy set separately.
		this.setRequestMessage(requesStr);
		HttpClient client = this.createHttpClient();
		PostMethod postMethod = new PostMethod () ;
		HostConfiguration hc = new HostConfiguration();
		// Receives the backend's HTTP status code; any status, including error codes, is returned
		// as text and not treated as a failure here.
		int RC = -1;
		try {
			WSProxyFactory factory = WSProxyFactory.getInstance();
			String fullAccessPoint = factory.resolveEndpoint(this.getEndPoint());
			if (fullAccessPoint == null)
				throw SOAException.forConfigurationError("Service Node failed to resolve a full access point URL from URI:" + this.getEndPoint());
			URL accessPoint = new URL (fullAccessPoint);
			
			// URL.getPort gives -1 when the URL has no explicit port, and HostConfiguration then
			// uses the protocol's default port.
			hc.setHost(accessPoint.getHost(), 
					accessPoint.getPort(), 
					accessPoint.getProtocol()
			);
			
			if (DebuggingLog.willPrintDetailedInfo())
				DebuggingLog.printDetailedInfo(classname + fullAccessPoint);
			
			// Only the path of the resolved URL is sent; host, port and protocol come from hc, and
			// any query string in the URL is dropped.
			postMethod.setURI(new URI (accessPoint.getPath()));
			// Chunking starts off and is switched on only if the client's request declared chunked
			// transfer encoding.
			postMethod.setContentChunked(false);
			//set request head and encoding in the request head
			this.injectRequestHead(postMethod);
			
			//set parameters
			this.injectRequestParams ( postMethod);
			
			//set request content
			this.setRequest(postMethod);
			
			// The three inject and set steps above must run before this call, since they build the
			// headers, parameters and body it sends.
			RC = client.executeMethod(hc, postMethod);
			
			// Response headers go first so that overrideResponseCharSet is known before
			// setResponse reads the body.
			this.injectResponseHead(postMethod);
			//set response content
			this.setResponse(postMethod);
			if(DebuggingLog.willPrintDetailedInfo())
				DebuggingLog.printDetailedInfo(classname + "response body: " + new String(this.getResponesBody()));
		}
		catch (Exception ex) {
			// Any failure, such as a bad URL, a refused connection or a parse error, becomes an
			// application processing SOAException with the original message; the dispatch policy
			// turns it into a fault.
			ResSystem.getLog().reportException(ex, ex.getLocalizedMessage());
			throw SOAException.forApplicationProcessingError(ex.getLocalizedMessage());
		}
		
		
		finally {
			// Frees the connection whether or not the call succeeded; the response body has
			// already been read into memory by then.
			postMethod.releaseConnection();
		}
		if(DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(classname +"END");
		return String.valueOf(RC);
	}
	
	
	private void injectRequestHead (PostMethod postMethod) throws SOAException {
		String classname = "SOAHttpMessageProxyRequestBroker::injectRequestHead(..) - ";
		
		for (Enumeration e = this.getRequestHead().keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String headValue = (String) this.getRequestHead().get(key);
			
			if(DebuggingLog.willPrintUltraDetailedInfo())
				DebuggingLog.printUltraDetailedInfo(classname + key + "::" + headValue);
			if ("Transfer-Encoding".equalsIgnoreCase(key)
					&& "chunked".equalsIgnoreCase(headValue)) {
				postMethod.setContentChunked(true);
			}
			// Content-Length is not copied because the body may be re-encoded; setRequest sets the
			// length from the final bytes.
			if("Content-Length".equalsIgnoreCase(key))
				continue;
			postMethod.addRequestHeader(key, headValue);
		}
		//add application defined or overrided request head ...
		WSProxyFactory factory = WSProxyFactory.getInstance();
		// Endpoint-specific headers replace any client header of the same name; the
		// CHARACTER_SET_ENCODING entry is kept back for setRequest and is not sent.
		Headers headers = factory.findHeader(this.getEndPoint(), REQUEST_HEAD_TYPE);
		if (headers != null && headers.getHeaderCount() > 0) {
			for (int iLoop = 0; iLoop < headers.getHeaderCount(); iLoop ++) {
				com.zalroren.soa.message.castormodels.ws.Header head = headers.getHeader(iLoop);
				if (CHARSET_ENCODING_KEY.equalsIgnoreCase(head.getKey())) {
					this.overrideRequestCharSet = head.getValue();
				} else {
					postMethod.removeRequestHeader(head.getKey());
					postMethod.addRequestHeader(head.getKey(), head.getValue());
				}
			}
		}
	}
	
	private void injectRequestParams(PostMethod postMethod) {
		String classname = "SOAHttpMessageProxyRequestBroker::injectRequestParams(..) - ";
		// Each request parameter is copied one to one as a POST parameter under the same key.
		for (Enumeration e = this.getReqParams().keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String parmsValue = (String) this.getReqParams().get(key);
			
			if(DebuggingLog.willPrintUltraDetailedInfo())
				DebuggingLog.printUltraDetailedInfo(classname + key + "::" + parmsValue);
			postMethod.addParameter(key, parmsValue);
		}
	}
	
	private void injectResponseHead (PostMethod postMethod) throws SOAException {
		String classname = "SOAHttpMessageProxyRequestBroker::injectResponseHead(..) - ";
		
		// Backend headers are copied first so that endpoint-defined response headers put
		// afterwards replace them.
		org.apache.commons.httpclient.Header[] heads = postMethod.getResponseHeaders();
		if (heads != null) {
			for (int iLoop = 0; iLoop < heads.length; iLoop ++) {
				this.getRespHeads().put(heads[iLoop].getName(), heads[iLoop].getValue());
				if(DebuggingLog.willPrintUltraDetailedInfo())
					DebuggingLog.printUltraDetailedInfo(classname + heads[iLoop].getName() + "::" + heads[iLoop].getValue());
			}
		}
		
		WSProxyFactory factory = WSProxyFactory.getInstance();
		Headers headers = factory.findHeader(this.getEndPoint(), RESPONSE_HEAD_TYPE);
		if (headers != null && headers.getHeaderCount() > 0) {
			for (int iLoop = 0; iLoop < headers.getHeaderCount(); iLoop ++) {
				com.zalroren.soa.message.castormodels.ws.Header head = headers.getHeader(iLoop);
				if (CHARSET_ENCODING_KEY.equalsIgnoreCase(head.getKey())) {
					// Kept back from the headers and applied later by setResponse to re-encode the
					// body.
					this.overrideResponseCharSet = head.getValue();
				} else {
					this.getRespHeads().put(head.getKey(), head.getValue());
				}
				
			}
		}
	}
	

	private void setRequest  (PostMethod post) throws SOAException {
		String classname = "SOAHttpMessageProxyRequestBroker::setRequest(..) - ";
		// Re-encoding happens only when an override is set and differs, ignoring case, from the
		// incoming charset; for example incoming ISO-8859-1 with override UTF-8 re-serializes the
		// body in UTF-8 and rewrites the Content-Type charset.
		if(!StringFunctions.isNullOrEmpty(this.overrideRequestCharSet) 
				&& !this.overrideRequestCharSet.equalsIgnoreCase(this.getRequestCharSet())) {
			post.getParams().setContentCharset(this.overrideRequestCharSet);
			
			this.setRequestCharSet(this.overrideRequestCharSet);
			
			//change XML encoding in the request message
			this.setRequestBody(this.setXMLEncoding(this.getRequestBody(), this.overrideRequestCharSet));
			
			//replace header encoding
			String contentType = (String) this.getRequestHead().get("Content-Type");
			
			if(DebuggingLog.willPrintDetailedInfo())
				DebuggingLog.printDetailedInfo(classname + "::old contentTypet::" + contentType);
			String newContentType = this.chanageContentType(
					contentType, 
					this.overrideRequestCharSet
			);
			
			if(DebuggingLog.willPrintDetailedInfo())
				DebuggingLog.printDetailedInfo(classname + "::new contentTypet::" + newContentType);
			post.removeRequestHeader("Content-Type");
			post.addRequestHeader("Content-Type", newContentType);
		}
		// Runs in both cases, so the content charset ends up as the override when one was applied,
		// and as the incoming charset otherwise.
		post.getParams().setContentCharset(this.getRequestCharSet());
		post.setRequestEntity(new ByteArrayRequestEntity(this.getRequestBody()));
		// The length comes from the final bytes, after any re-encoding.
		post.setRequestContentLength(this.getRequestBody().length);
		if(DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(classname + "::POST Request charset::" + this.getRequestCharSet());
	}
	
	private void setResponse  (PostMethod post) throws IOException, SOAException {
		
		String classname = "SOAHttpMessageProxyRequestBroker::setResponse(..) - ";
		
		byte[] b = null;
		// Mirrors setRequest but compares the override with the charset httpclient reports for the
		// backend response.
		if (!StringFunctions.isNullOrEmpty(this.overrideResponseCharSet)
				&& !this.overrideResponseCharSet.equalsIgnoreCase(post.getResponseCharSet())) {
			byte[] sources = this.readStream(post.getResponseBodyAsStream());
			b = this.setXMLEncoding(sources, this.overrideResponseCharSet);
			
			//find out encoding in Content-Type head
			String contentType = post.getResponseHeader("Content-Type").getValue();
			if(DebuggingLog.willPrintDetailedInfo())
				DebuggingLog.printDetailedInfo(classname + "::old contentTypet::" + contentType);
			String newContentType = this.chanageContentType(contentType, this.overrideResponseCharSet);
			if(DebuggingLog.willPrintDetailedInfo())
				DebuggingLog.printDetailedInfo(classname + "::new contentTypet::" + newContentType);
			this.getRespHeads().put("Content-Type", newContentType);
			
			this.setResponseCharSet(this.overrideResponseCharSet);
			this.setResponesBody(b);
			this.setResponseContentLength(b.length);
		}
		else {
			// Without an override, the length is the backend's declared Content-Length, which
			// httpclient reports as -1 when the header is absent, so it need not match the bytes
			// read.
			this.setResponseContentLength((int) post.getResponseContentLength());
			this.setResponseCharSet(post.getResponseCharSet());
			this.setResponesBody(this.readStream(post.getResponseBodyAsStream()));
		}
		
		if(DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(classname + "::POST Response charset::" + this.getResponseCharSet());
	}
	
	/**
	 * Example: "text/xml; charset=ISO-8859-1" with "UTF-8" finds "charset", the "=" after it and
	 * no later ";", takes "ISO-8859-1" and gives "text/xml; charset=UTF-8". "text/xml" gives
	 * "text/xml; charset=UTF-8". Quotes are removed only from the found value, and every
	 * occurrence of that value in the header is replaced.
	 */
	public String chanageContentType (String contentType, String appliedCharSet) {
		int index1 = contentType.toLowerCase().indexOf(HTTPConstants.CHAR_SET_ENCODING);
		if (index1 < 0)
			return contentType + "; " + HTTPConstants.CHAR_SET_ENCODING + "=" + appliedCharSet;
		int index2 = contentType.indexOf("=", index1);
		int index3 = contentType.indexOf(";", index2);
		
		String retValue = "";
		if (index3 > 0) {
			retValue = contentType.substring(index2 + 1, index3);
		} else {
			retValue = contentType.substring(index2 + 1, contentType.length()).trim();
		}
		if (retValue.indexOf('"') != -1) {
			retValue = retValue.replaceAll("\"", "");
		}
		return contentType.replace(retValue.trim(), appliedCharSet);
	}
	/**
	 * Re-serializes the XML document in the given encoding and also stores
	 * the result as the request body.
	 * @return the re-encoded document
	 * @throws SOAException 
	 */
	public byte[] setXMLEncoding (byte[] docSource, 
			String destEncoding) throws SOAException {
		ByteArrayInputStream bin = null;
		ByteArrayOutputStream out = null;
		
		try {
			// An identity transform parses the bytes using the encoding they declare and writes
			// them in destEncoding, which also rewrites the encoding in the XML declaration.
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			// keep the parser from loading external DTDs or stylesheets
			try {
				transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			}
			catch (IllegalArgumentException ignored) {
				// attributes not supported by this JAXP implementation
			}
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING,destEncoding);
			//the xml source
			bin = new ByteArrayInputStream(docSource);
			StreamSource source = new StreamSource (bin);
			out = new ByteArrayOutputStream ();
			StreamResult result = new StreamResult (out);
			transformer.transform(source, result);
			this.setRequestBody(out.toByteArray());
			return out.toByteArray();
			
		}
		catch (Exception ex) {
			// Any parse or transform failure is logged and reported as a data processing error
			// with a fixed text instead of the original message.
			ResSystem.getLog().reportException(ex, ex.getLocalizedMessage());
			throw SOAException.forDataProcessingError("XML Parse error.");
		}
		
	}
	
	/**
	 * Copies the stream in 4096-byte chunks until read stops returning data; the stream is not
	 * closed here, because releaseConnection in handle frees the connection.
	 */
	private byte[] readStream(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		
		byte[] buf = new byte [4096];
		int n = 0;
		while ((n = input.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		out.close();
		return out.toByteArray();
	}
	
}
