package example.ua;

import java.io.Writer;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

import com.zalroren.soa.message.castormodels.base.SoaResponsePayloadType;

/**
 * Example plug-in of the UA node: the response payload (RespClassName of soabo.xml)
 * that carries the status messages of a status verb.
 */
public class CustomerResponse extends SoaResponsePayloadType {

	private static final long serialVersionUID = 1L;

	public void marshal(Writer out) throws MarshalException, ValidationException {
		Marshaller.marshal(this, out);
	}
}
