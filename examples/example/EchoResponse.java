/*
 * Holds the three values Castor reads from or writes to an EchoResponse element (text, length and
 * requesterId) next to the fields inherited from SoaResponsePayloadType; EchoResponseDescriptor's
 * handlers reach them only through the getters and setters, and marshal and unmarshal delegate to
 * Castor's static Marshaller and Unmarshaller.
 */
package example;

/**
 * Example answer of <code>urn:demo:echo</code> (EchoBroker's <code>&lt;EchoResponse&gt;</code>), in the
 * form Castor's source generator writes for a type extending SoaResponsePayloadType (descriptor:
 * EchoResponseDescriptor). ServiceProxy.sendReceive unmarshals the response payload into it.
 */
@SuppressWarnings("serial")
public class EchoResponse extends com.zalroren.soa.message.castormodels.base.SoaResponsePayloadType {

    private java.lang.String text;

    /**
     * Primitive, so it reads 0 when the Length element is absent or the object was never filled; a
     * missing value cannot be told apart from a real 0.
     */
    private int length;

    private java.lang.String requesterId;

    public java.lang.String getText() {
        return this.text;
    }

    public void setText(final java.lang.String text) {
        this.text = text;
    }

    public int getLength() {
        return this.length;
    }

    public void setLength(final int length) {
        this.length = length;
    }

    public java.lang.String getRequesterId() {
        return this.requesterId;
    }

    public void setRequesterId(final java.lang.String requesterId) {
        this.requesterId = requesterId;
    }

    public void marshal(final java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    public static example.EchoResponse unmarshal(final java.io.Reader reader) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (example.EchoResponse) org.exolab.castor.xml.Unmarshaller.unmarshal(example.EchoResponse.class, reader);
    }
}
