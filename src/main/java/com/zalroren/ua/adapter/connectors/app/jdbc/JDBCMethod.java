package com.zalroren.ua.adapter.connectors.app.jdbc;

import com.zalroren.ua.adapter.exceptions.BOException;
import com.zalroren.ua.adapter.framework.base.BusinessObject;
import com.zalroren.ua.adapter.framework.base.Method;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>Description: an SQL method of a business object verb (&lt;Method type="sql"&gt;).
 * Its Method-Body is an SQL statement in which ${name} stands for the value of the
 * BO field or verb variable of that name. construct(bo) gives a copy for one request
 * whose statement has a JDBC parameter (?) in place of each ${name} and whose
 * parameter values are those of the business object.</p>
 */

public class JDBCMethod extends Method {

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

	private String body;
	private String statement;
	private List parameters = new ArrayList();

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/** The statement with ? for each ${name}; set by construct. */
	public String getStatement() {
		return statement;
	}

	/** The values of the statement's parameters in order; set by construct. */
	public List getParameters() {
		return parameters;
	}

	public Method construct(BusinessObject bo) throws BOException {
		JDBCMethod method;
		try {
			method = (JDBCMethod) clone();
		} catch (CloneNotSupportedException e) {
			throw new BOException("SQL method cannot be copied.", BOException.BO_METHOD_CONSTRUCT_ERROR);
		}
		method.parameters = new ArrayList();
		StringBuffer sql = new StringBuffer();
		Matcher m = VARIABLE.matcher(body);
		while (m.find()) {
			String name = m.group(1);
			if (bo.isField(name)) {
				method.parameters.add(bo.getFieldValue(name));
			} else if (bo.isVariable(name)) {
				method.parameters.add(bo.getVariableValue(name));
			} else {
				throw new BOException("Variable or Field [" + name + "] definition is NOT found in BO " + bo.getObjectType(),
						BOException.BO_METHOD_CONSTRUCT_ERROR);
			}
			m.appendReplacement(sql, "?");
		}
		m.appendTail(sql);
		method.statement = sql.toString();
		return method;
	}
}
