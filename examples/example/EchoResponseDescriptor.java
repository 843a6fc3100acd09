/*
 * Describes to Castor how EchoResponse maps to XML: the constructor chains the parent payload
 * descriptor, names the class and element, then registers one element field per property through
 * addElement, each with an anonymous handler that forwards to the bean's getter and setter.
 */
package example;

/**
 * Castor class descriptor of EchoResponse, as Castor's source generator writes it (found by Castor
 * under the class name plus "Descriptor"): element <code>EchoResponse</code> with <code>Text</code>,
 * <code>Length</code> and <code>RequesterId</code>, no namespace.
 */
public class EchoResponseDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {

    public EchoResponseDescriptor() {
        super();
        // Chaining the parent descriptor brings in the fields SoaResponsePayloadType declares, so
        // they are mapped alongside the three listed here.
        setExtends(new com.zalroren.soa.message.castormodels.base.descriptors.SoaResponsePayloadTypeDescriptor());
        setJavaClass(EchoResponse.class);
        setXMLName("EchoResponse");
        setElementDefinition(true);

        //-- text
        addElement(java.lang.String.class, "text", "Text", new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object) throws IllegalStateException {
                return ((EchoResponse) object).getText();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value) throws IllegalStateException, IllegalArgumentException {
                ((EchoResponse) object).setText((java.lang.String) value);
            }
        });
        //-- length
        addElement(java.lang.Integer.TYPE, "length", "Length", new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object) throws IllegalStateException {
                // Castor handles field values as objects, so the primitive int is boxed here; a
                // length of 0 comes back as Integer 0, never null.
                return java.lang.Integer.valueOf(((EchoResponse) object).getLength());
            }
            // The setter unboxes without a null check, so a null value passed by Castor would
            // throw NullPointerException instead of leaving length at 0.
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value) throws IllegalStateException, IllegalArgumentException {
                ((EchoResponse) object).setLength(((java.lang.Integer) value).intValue());
            }
        });
        //-- requesterId
        addElement(java.lang.String.class, "requesterId", "RequesterId", new org.exolab.castor.xml.XMLFieldHandler() {
            @Override
            public java.lang.Object getValue(java.lang.Object object) throws IllegalStateException {
                return ((EchoResponse) object).getRequesterId();
            }
            @Override
            public void setValue(java.lang.Object object, java.lang.Object value) throws IllegalStateException, IllegalArgumentException {
                ((EchoResponse) object).setRequesterId((java.lang.String) value);
            }
        });
    }

    /**
     * Shared by the three fields: builds an element-typed field descriptor for the Java property
     * name and the XML element xmlName, attaches the handler and adds it to this class descriptor,
     * the same steps EchoRequestDescriptor writes inline.
     */
    private void addElement(java.lang.Class<?> type, java.lang.String name, java.lang.String xmlName,
            org.exolab.castor.xml.XMLFieldHandler handler) {
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl desc = new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(
                type, name, xmlName, org.exolab.castor.xml.NodeType.Element);
        desc.setImmutable(true);
        desc.setHandler(handler);
        addFieldDescriptor(desc);
    }
}
