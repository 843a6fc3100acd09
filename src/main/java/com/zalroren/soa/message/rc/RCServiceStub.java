/*
 * Calls the registry center's RCService operations over SOAP with Axis2 and turns each reply into
 * a string or a Provider. Each public operation builds a wrapper element through invoke, which
 * sends it on the one ServiceClient the constructor aimed at the endpoint and hands back the
 * response's return child. textOf then maps a missing or empty return to null, while
 * getServiceProvider passes the return element to ExtensionMapper, which binds it with
 * Provider.Factory.parse. The client options are instance state: the endpoint and timeout are set
 * once, and the action is reset on every call.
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
 * Client stub of the registry center ("Resource Center") RCService web service, in the form of an
 * Axis2 ADB stub: document/literal wrapped operations in the service namespace, the provider record
 * as the ADB type Provider of http://domain.rc.zalroren.com/xsd.
 */
public class RCServiceStub {

    public static final String SERVICE_NAMESPACE = "http://webservice.rc.zalroren.com";

    protected ServiceClient _serviceClient;

    /**
     * Delegates with a null configuration context, which ServiceClient replaces with a default one
     * of its own.
     */
    public RCServiceStub(String targetEndpoint) throws AxisFault {
        this(null, targetEndpoint);
    }

    public RCServiceStub(org.apache.axis2.context.ConfigurationContext configurationContext, String targetEndpoint)
            throws AxisFault {
        // With a null AxisService, ServiceClient uses an anonymous service, so an operation is
        // told apart only by the action that invoke sets.
        _serviceClient = new ServiceClient(configurationContext, null);
        Options options = _serviceClient.getOptions();
        options.setTo(new EndpointReference(targetEndpoint));
        // Each sendReceive waits at most 60000 ms, that is 60 seconds, for the reply.
        options.setTimeOutInMilliSeconds(60000);
    }

    public String getSoaMessageFactoryConfiguration(String businessEntityName, String serviceName)
            throws AxisFault {
        return textOf(invoke("getSoaMessageFactoryConfiguration",
                new String[] {"businessEntityName", businessEntityName, "serviceName", serviceName}));
    }

    public String getSoaXMLMappingConfigurations(String businessEntityName, String serviceName)
            throws AxisFault {
        return textOf(invoke("getSoaXMLMappingConfigurations",
                new String[] {"businessEntityName", businessEntityName, "serviceName", serviceName}));
    }

    public String getSoaBOMappingConfigurations(String businessEntityName, String serviceName)
            throws AxisFault {
        return textOf(invoke("getSoaBOMappingConfigurations",
                new String[] {"businessEntityName", businessEntityName, "serviceName", serviceName}));
    }

    /**
     * Looks up the provider of a service, for the holder of the token given by the Security service.
     */
    public Provider getServiceProvider(String token, String businessEntityName, String serviceName)
            throws Exception {
        // The array is read as name/value pairs, giving child elements token, businessEntityName
        // and serviceName in that order.
        OMElement ret = invoke("getServiceProvider",
                new String[] {"token", token, "businessEntityName", businessEntityName, "serviceName", serviceName});
        // A reply without a return element means no provider is recorded, and the result is null.
        if (ret == null)
            return null;
        // Streams the already built return element into Provider.Factory.parse; ExtensionMapper
        // rejects any type other than Provider in its namespace.
        return (Provider) ExtensionMapper.getTypeObject(Provider.NAMESPACE, "Provider",
                ret.getXMLStreamReaderWithoutCaching());
    }

    /** Sends the wrapper element of an operation and returns the "return" child of its response. */
    protected OMElement invoke(String operation, String[] namesAndValues) throws AxisFault {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMNamespace ns = factory.createOMNamespace(SERVICE_NAMESPACE, "ns");
        OMElement request = factory.createOMElement(operation, ns);
        // Walks the array two at a time, name then value; a trailing name with no value is
        // skipped, and a null value gives an element with no text.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            OMElement param = factory.createOMElement(namesAndValues[i], ns, request);
            if (namesAndValues[i + 1] != null)
                param.setText(namesAndValues[i + 1]);
        }
        // The SOAP action is urn: followed by the operation name, for example
        // urn:getServiceProvider.
        _serviceClient.getOptions().setAction("urn:" + operation);
        try {
            OMElement response = _serviceClient.sendReceive(request);
            if (response == null)
                return null;
            // Only the first child named return in the service namespace is kept; with no such
            // child, null is returned.
            OMElement ret = response.getFirstChildWithName(new QName(SERVICE_NAMESPACE, "return"));
            // Axiom reads lazily from the transport stream, so the return element is fully built
            // here, before cleanupTransport in the finally block releases that stream.
            if (ret != null)
                ret.build();
            return ret;
        } finally {
            // Runs on success, on a fault and on any other exception, so the transport is released
            // after every call.
            _serviceClient.cleanupTransport();
        }
    }

    protected static String textOf(OMElement element) {
        if (element == null)
            return null;
        String text = element.getText();
        // An element with no text gives an empty string, which is mapped to null so callers see
        // the same result as for a missing element.
        return (text == null || text.length() == 0) ? null : text;
    }

    /**
     * A service provider as the registry center records it.
     */
    public static class Provider {
        public static final String NAMESPACE = "http://domain.rc.zalroren.com/xsd";

        protected String businessEntityName;
        protected String serviceName;
        protected String endpoint;

        public String getBusinessEntityName() {
            return businessEntityName;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public static class Factory {
            /** Reads a Provider from the reader positioned on (or before) its element. */
            public static Provider parse(javax.xml.stream.XMLStreamReader reader) throws java.lang.Exception {
                // Skips to the first start element, which is the wrapper holding the provider
                // fields.
                Provider object = new Provider();
                while (!reader.isStartElement())
                    reader.next();
                // depth counts elements entered below the wrapper that are not read as fields;
                // zero means the reader is directly inside the wrapper.
                int depth = 0;
                while (reader.hasNext()) {
                    int event = reader.next();
                    if (event == javax.xml.stream.XMLStreamConstants.START_ELEMENT) {
                        String name = reader.getLocalName();
                        // Only direct children with these three names are read; elements of the
                        // same name deeper down are skipped.
                        if (depth == 0 && ("businessEntityName".equals(name) || "serviceName".equals(name)
                                || "endpoint".equals(name))) {
                            // getElementText leaves the reader on the child's end tag, so the loop
                            // never sees that end event and depth is unchanged.
                            String value = reader.getElementText();
                            if ("businessEntityName".equals(name))
                                object.businessEntityName = value;
                            else if ("serviceName".equals(name))
                                object.serviceName = value;
                            else
                                object.endpoint = value;
                        } else {
                            // Example: with businessEntityName, then an extra element holding one
                            // child, then endpoint, the extra element and its child raise depth to
                            // 2 and their end tags bring it back to 0, so endpoint is still read.
                            depth++;
                        }
                    } else if (event == javax.xml.stream.XMLStreamConstants.END_ELEMENT) {
                        // An end tag at depth 0 closes the wrapper itself, so parsing stops there;
                        // fields that were absent stay null.
                        if (depth == 0)
                            break;
                        depth--;
                    }
                }
                return object;
            }
        }
    }

public static class ExtensionMapper{

  public static java.lang.Object getTypeObject(java.lang.String namespaceURI,
                                               java.lang.String typeName,
                                               javax.xml.stream.XMLStreamReader reader) throws java.lang.Exception{

        // The only type this mapper binds is Provider of this namespace.
        if (
            "http://domain.rc.zalroren.com/xsd".equals(namespaceURI) &&
                  "Provider".equals(typeName)){
                   
                            return  RCServiceStub.Provider.Factory.parse(reader);
                        

                  }

        // Any other namespace or type name ends in an ADBException.
        throw new org.apache.axis2.databinding.ADBException("Unsupported type " + namespaceURI + " " + typeName);
    }

    }
}
