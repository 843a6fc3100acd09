/*
 * Builds the mapping Castor uses between EchoRequest and XML: the parent descriptor supplies the
 * inherited payload fields, and one element field links the Java property text to the child
 * element Text through an anonymous handler that calls the bean's getter and setter.
 */
package example;

/**
 * Castor class descriptor of EchoRequest, as Castor's source generator writes it (found by Castor
 * under the class name plus "Descriptor"): element <code>EchoRequest</code>, no namespace.
 */
public class EchoRequestDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {

    public EchoRequestDescriptor() {
        super();
        // Chaining the parent descriptor lets Castor also map the fields declared in
        // SoaRequestPayloadType, which this descriptor does not list.
        setExtends(new com.zalroren.soa.message.castormodels.base.descriptors.SoaRequestPayloadTypeDescriptor());
        setJavaClass(EchoRequest.class);
        setXMLName("EchoRequest");
        setElementDefinition(true);

        //-- text
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(
                java.lang.String.class, "text", "Text", org.exolab.castor.xml.NodeType.Element);
        desc.setImmutable(true);
        // The handler casts without checking, so Castor must pass EchoRequest objects and String
        // values; anything else throws ClassCastException.
        desc.setHandler(new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object) throws IllegalStateException {
                return ((EchoRequest) object).getText();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value) throws IllegalStateException, IllegalArgumentException {
                ((EchoRequest) object).setText((java.lang.String) value);
            }
        });
        addFieldDescriptor(desc);
    }
}
