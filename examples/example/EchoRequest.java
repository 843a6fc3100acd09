/*
 * Holds one string that Castor writes as the Text child of EchoRequest, next to the fields
 * inherited from SoaRequestPayloadType; marshal and unmarshal hand the whole object to Castor's
 * static Marshaller and Unmarshaller.
 */
package example;

/**
 * Example payload of <code>urn:demo:echo</code>, in the form Castor's source generator writes for
 * <code>&lt;EchoRequest&gt;&lt;Text/&gt;&lt;/EchoRequest&gt;</code> extending SoaRequestPayloadType
 * (descriptor: EchoRequestDescriptor). Sent with ServiceProxy.send/sendReceive.
 */
@SuppressWarnings("serial")
public class EchoRequest extends com.zalroren.soa.message.castormodels.base.SoaRequestPayloadType {

    /**
     * Null until set or unmarshalled; EchoRequestDescriptor's handler reads and writes it only
     * through getText and setText.
     */
    private java.lang.String text;

    public java.lang.String getText() {
        return this.text;
    }

    public void setText(final java.lang.String text) {
        this.text = text;
    }

    public void marshal(final java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    public static example.EchoRequest unmarshal(final java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (example.EchoRequest) org.exolab.castor.xml.Unmarshaller.unmarshal(example.EchoRequest.class, reader);
    }
}
