package com.zalroren.soa.message.rc;

public class RCServiceStub$ExtensionMapper{

  public static java.lang.Object getTypeObject(java.lang.String namespaceURI,
                                               java.lang.String typeName,
                                               javax.xml.stream.XMLStreamReader reader) throws java.lang.Exception{

        if (
            "http://domain.rc.zalroren.com/xsd".equals(namespaceURI) &&
                  "Provider".equals(typeName)){
                   
                            return  RCServiceStub$Provider$Factory.parse(reader);
                        

                  }

        throw new org.apache.axis2.databinding.ADBException("Unsupported type " + namespaceURI + " " + typeName);
    }

    }
