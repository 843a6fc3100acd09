package com.zalroren.ua.adapter.connectors.app.jdbc;

import com.zalroren.base.util.StringFunctions;
import com.zalroren.base.xml.XMLGet;
import com.zalroren.ua.adapter.exceptions.BOException;
import com.zalroren.ua.adapter.framework.base.Action;
import com.zalroren.ua.adapter.framework.base.BusinessObjectDefinition;
import com.zalroren.ua.adapter.framework.base.Method;
import com.zalroren.ua.adapter.framework.base.Result;

import java.util.ArrayList;
import java.util.Enumeration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>Description: the business object definition of the JDBC adapter
 * ([Adapter Environment] BussinessObjectDefinedClass). The children of a verb's
 * &lt;Actions&gt; are its methods, run in order:</p>
 * <pre>
 * &lt;Method id="1" type="sql"&gt;
 *   &lt;Result type="object|status"/&gt;
 *   &lt;Method-Body&gt;SELECT NAME FROM CUSTOMER WHERE ID=${Id}&lt;/Method-Body&gt;
 * &lt;/Method&gt;
 * </pre>
 * <p>A method with an object result reads the first row of a query into the BO fields
 * and variables named as its columns; one with a status result runs an update.</p>
 */

public class JDBCBusinessObjectDefinition extends BusinessObjectDefinition {

	private static final long serialVersionUID = 1L;

	public static final String SQL_METHOD = "sql";

	public JDBCBusinessObjectDefinition(String xmlSchemaFile) throws BOException {
		super(xmlSchemaFile);
	}

	public Method[] parseAction(Node action) throws BOException {
		ArrayList methods = new ArrayList();
		Enumeration children = XMLGet.getNamedChildren((Element) action, BO_VERB_METHOD);
		while (children.hasMoreElements()) {
			Element ele = (Element) children.nextElement();
			if (!SQL_METHOD.equalsIgnoreCase(ele.getAttribute(BO_VERB_METHOD_TYPE))) {
				throw new BOException("Method type [" + ele.getAttribute(BO_VERB_METHOD_TYPE) + "] is not supported.",
						BOException.BO_VERB_METHOD_NOT_SUPPORTED);
			}
			String resultType = XMLGet.hasElement(ele, BO_VERB_METHOD_RESULT)
					? XMLGet.getNamedChild(ele, BO_VERB_METHOD_RESULT).getAttribute(BO_VERB_METHOD_RESULT_TYPE_ATTR) : null;
			if (!Action.OBJECT_RESULT.equalsIgnoreCase(resultType) && !Action.STATUS_RESULT.equalsIgnoreCase(resultType)) {
				throw new BOException("Method result type [" + resultType + "] is not supported.",
						BOException.BO_VERB_METHOD_RESULT_TYPE_NOT_SUPPORTED);
			}
			String body = XMLGet.hasElement(ele, BO_VERB_METHOD_BODY) ? XMLGet.getString(ele, BO_VERB_METHOD_BODY) : null;
			if (StringFunctions.isNullOrEmpty(body)) {
				throw new BOException("Method-Body is missing.", BOException.BO_METHOD_CONSTRUCT_ERROR);
			}
			Result result = new Result() {};
			result.setType(resultType.toLowerCase());
			JDBCMethod method = new JDBCMethod();
			method.setId(ele.getAttribute("id"));
			method.setResult(result);
			method.setBody(body.trim());
			methods.add(method);
		}
		return (Method[]) methods.toArray(new Method[methods.size()]);
	}
}
