package com.zalroren.soa.message.rc;

public class SecurityStub$ExtensionMapper{

  public static java.lang.Object getTypeObject(java.lang.String namespaceURI,
                                               java.lang.String typeName,
                                               javax.xml.stream.XMLStreamReader reader) throws java.lang.Exception{

        if (
            "http://webservice.domain.rc.zalroren.com/xsd".equals(namespaceURI) &&
                  "GetAuthToken".equals(typeName)){
                   
                            return  SecurityStub$GetAuthToken$Factory.parse(reader);
                        

                  }

              if (
            "http://webservice.domain.rc.zalroren.com/xsd".equals(namespaceURI) &&
                  "AuthToken".equals(typeName)){
                   
                            return  SecurityStub$AuthToken$Factory.parse(reader);
                        

                  }

        throw new org.apache.axis2.databinding.ADBException("Unsupported type " + namespaceURI + " " + typeName);
    }

    }
