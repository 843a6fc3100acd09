/*
 * Obtains an authentication token from the registry center's Security web service over SOAP with
 * Axis2. getAuthToken builds the request from a GetAuthToken and sends it on the ServiceClient the
 * constructor pointed at the endpoint. It then passes the reply's return element to
 * ExtensionMapper, which binds it with AuthToken.Factory.parse. Both Factory classes read their
 * fields through childTexts, which maps the local name of each direct child element to its text.
 */
package com.zalroren.soa.message.rc;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;

/**
 * Client stub of the registry center Security web service, in the form of an Axis2 ADB stub:
 * getAuthToken takes the ADB type GetAuthToken (user name and password) and returns the ADB type
 * AuthToken, both of http://webservice.domain.rc.zalroren.com/xsd. A refused login is a SOAP fault.
 */
public class SecurityStub {

    public static final String SERVICE_NAMESPACE = "http://webservice.rc.zalroren.com";
    /**
     * Namespace of the userName, password and token elements, separate from the service namespace
     * of the wrapper elements.
     */
    public static final String TYPES_NAMESPACE = "http://webservice.domain.rc.zalroren.com/xsd";

    protected ServiceClient _serviceClient;

    public SecurityStub(String targetEndpoint) throws AxisFault {
        // A null configuration context lets ServiceClient create a default one.
        this(null, targetEndpoint);
    }

    public SecurityStub(org.apache.axis2.context.ConfigurationContext configurationContext, String targetEndpoint)
            throws AxisFault {
        _serviceClient = new ServiceClient(configurationContext, null);
        Options options = _serviceClient.getOptions();
        options.setTo(new EndpointReference(targetEndpoint));
        // Each call waits at most 60000 ms, that is 60 seconds, for the reply.
        options.setTimeOutInMilliSeconds(60000);
    }

    public AuthToken getAuthToken(GetAuthToken getAuthToken) throws Exception {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMNamespace ns = factory.createOMNamespace(SERVICE_NAMESPACE, "ns");
        OMNamespace xsd = factory.createOMNamespace(TYPES_NAMESPACE, "ax");
        // The request is ns:getAuthToken holding ns:request, whose ax:userName and ax:password
        // children carry the credentials.
        OMElement request = factory.createOMElement("getAuthToken", ns);
        OMElement arg = factory.createOMElement("request", ns, request);
        factory.createOMElement("userName", xsd, arg).setText(getAuthToken.getUserName());
        factory.createOMElement("password", xsd, arg).setText(getAuthToken.getPassword());
        // The action is reset before the send, because the options belong to the client that this
        // stub instance keeps.
        _serviceClient.getOptions().setAction("urn:getAuthToken");
        try {
            OMElement response = _serviceClient.sendReceive(request);
            // A missing reply and a reply without a return child in the service namespace both
            // give null.
            OMElement ret = response == null ? null
                    : response.getFirstChildWithName(new QName(SERVICE_NAMESPACE, "return"));
            if (ret == null)
                return null;
            // The token is parsed inside the try, so the stream is read before cleanupTransport
            // releases the transport.
            return (AuthToken) ExtensionMapper.getTypeObject(TYPES_NAMESPACE, "AuthToken",
                    ret.getXMLStreamReaderWithoutCaching());
        } finally {
            // Releases the transport after every call, also when sendReceive throws a fault for a
            // refused login.
            _serviceClient.cleanupTransport();
        }
    }

    /** Reads the text of the direct child elements of the element the reader is on (or before). */
    protected static java.util.Map<String, String> childTexts(javax.xml.stream.XMLStreamReader reader)
            throws java.lang.Exception {
        // Keys are local names only, so a repeated child name keeps the text of the last one, and
        // a missing child gives null from get.
        java.util.Map<String, String> values = new java.util.HashMap<String, String>();
        // Skips to the first start element, which is taken as the wrapper whose children are read.
        while (!reader.isStartElement())
            reader.next();
        int depth = 0;
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == javax.xml.stream.XMLStreamConstants.START_ELEMENT) {
                if (depth == 0) {
                    String name = reader.getLocalName();
                    // getElementText reads a text-only child and moves to its end tag, so the
                    // loop's next event is the following sibling or the wrapper's end.
                    values.put(name, reader.getElementText());
                } else {
                    depth++;
                }
            } else if (event == javax.xml.stream.XMLStreamConstants.END_ELEMENT) {
                // The wrapper's end tag ends the scan.
                if (depth == 0)
                    break;
                depth--;
            }
        }
        return values;
    }

    /** The login request: user name and password. */
    public static class GetAuthToken {
        protected String userName;
        protected String password;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public static class Factory {
            public static GetAuthToken parse(javax.xml.stream.XMLStreamReader reader) throws java.lang.Exception {
                // Example: a request element with userName and password children gives a
                // GetAuthToken with both fields set; a child that is missing leaves its field
                // null.
                java.util.Map<String, String> values = childTexts(reader);
                GetAuthToken object = new GetAuthToken();
                object.userName = values.get("userName");
                object.password = values.get("password");
                return object;
            }
        }
    }

    /** The token the registry center hands out to a user it knows. */
    public static class AuthToken {
        protected String token;

        public String getToken() {
            return token;
        }

        public static class Factory {
            public static AuthToken parse(javax.xml.stream.XMLStreamReader reader) throws java.lang.Exception {
                AuthToken object = new AuthToken();
                // Only the child named token is used; any other children of the return element are
                // ignored.
                object.token = childTexts(reader).get("token");
                return object;
            }
        }
    }

public static class ExtensionMapper{

  public static java.lang.Object getTypeObject(java.lang.String namespaceURI,
                                               java.lang.String typeName,
                                               javax.xml.stream.XMLStreamReader reader) throws java.lang.Exception{

        // Two types of the types namespace are bound here: GetAuthToken and AuthToken.
        if (
            "http://webservice.domain.rc.zalroren.com/xsd".equals(namespaceURI) &&
                  "GetAuthToken".equals(typeName)){
                   
                            return  SecurityStub.GetAuthToken.Factory.parse(reader);
                        

                  }

              if (
            "http://webservice.domain.rc.zalroren.com/xsd".equals(namespaceURI) &&
                  "AuthToken".equals(typeName)){
                   
                            return  SecurityStub.AuthToken.Factory.parse(reader);
                        

                  }

        // Any other namespace or type name ends in an ADBException.
        throw new org.apache.axis2.databinding.ADBException("Unsupported type " + namespaceURI + " " + typeName);
    }

    }
}
