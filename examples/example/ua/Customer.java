package example.ua;

import java.io.Reader;
import java.io.Writer;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Example plug-in of the UA node: the Castor model of the business object Customer
 * (work/config/ua/Customer.xml, ClassName). Castor maps it by introspection.
 */
public class Customer {

	private int id;
	private String name;
	private String city;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }

	public static Customer unmarshal(Reader reader) throws MarshalException, ValidationException {
		return (Customer) Unmarshaller.unmarshal(Customer.class, reader);
	}

	public void marshal(Writer out) throws MarshalException, ValidationException {
		Marshaller.marshal(this, out);
	}
}
