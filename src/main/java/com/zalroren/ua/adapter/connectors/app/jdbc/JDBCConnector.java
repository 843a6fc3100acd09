/*
 * Runs business-object methods as SQL over JDBC and turns each outcome into a ResultInstance.
 * execute first applies the verb's transforms when the BO is at sequence 0. It then prepares the
 * statement of the current JDBCMethod and binds its parameters. A query's first row goes through
 * readRow, findField and convert into a FieldValueMap; an update's count is wrapped in a Status.
 * The connection is left open after execute; only the statement is closed here.
 */
package com.zalroren.ua.adapter.connectors.app.jdbc;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.ua.adapter.common.Constants;
import com.zalroren.ua.adapter.connectors.app.Connection;
import com.zalroren.ua.adapter.connectors.app.Connector;
import com.zalroren.ua.adapter.exceptions.BOException;
import com.zalroren.ua.adapter.exceptions.DataException;
import com.zalroren.ua.adapter.exceptions.TransformException;
import com.zalroren.ua.adapter.framework.base.Action;
import com.zalroren.ua.adapter.framework.base.BusinessObject;
import com.zalroren.ua.adapter.framework.base.Field;
import com.zalroren.ua.adapter.framework.base.FieldValueMap;
import com.zalroren.ua.adapter.framework.base.ResultInstance;
import com.zalroren.ua.adapter.framework.base.Status;
import com.zalroren.ua.adapter.framework.base.Transform;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * <p>Description: the JDBC connector. execute runs the current method (a JDBCMethod)
 * of a business object on a JDBCConnection: an object result is the first row of the
 * query as a FieldValueMap of the BO fields and variables named as its columns (not
 * successful when there is no row); a status result gives the update count.
 * Before the first method of a verb the verb's transforms are applied to the BO.</p>
 */

public class JDBCConnector implements Connector, Constants {

	/**
	 * Ignores the business object; each call opens a new database connection through
	 * JDBCConnection.
	 */
	public Connection connect(BusinessObject bo) throws DataException {
		return new JDBCConnection();
	}

	public ResultInstance execute(Connection connection, BusinessObject bo) throws DataException, BOException {
		String logPfx = "JDBCConnector::execute(..) - ";
		// Transforms run only at sequence 0, before the first method of a verb, so later methods
		// of the same verb see the transformed values without running them again.
		if (bo.getSequence() == 0 && bo.hasTransform()) {
			applyTransforms(bo);
		}
		// The current method must be a JDBCMethod already filled by construct, since its statement
		// and parameters are read here.
		JDBCMethod method = (JDBCMethod) bo.getCurrentMethod();
		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(logPfx + method.getStatement() + " " + method.getParameters());

		PreparedStatement stmt = null;
		try {
			// The connection must be a JDBCConnection; getSQLConnection opens a new database
			// connection if the current one is closed.
			stmt = ((JDBCConnection) connection).getSQLConnection().prepareStatement(method.getStatement());
			List params = method.getParameters();
			for (int i = 0; i < params.size(); i++) {
				Object value = params.get(i);
				// JDBC parameters are 1-based. A java.util.Date that is not a Timestamp,
				// java.sql.Date included, is bound as a Timestamp with the same milliseconds;
				// other values go to setObject unchanged.
				stmt.setObject(i + 1, (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp))
						? new java.sql.Timestamp(((java.util.Date) value).getTime()) : value);
			}
			// Any result type other than the object type runs the statement as an update.
			if (Action.OBJECT_RESULT.equals(method.getResult().getType())) {
				return readRow(stmt.executeQuery(), bo);
			}
			int count = stmt.executeUpdate();
			Status status = new Status();
			status.setSuccess(true);
			status.setReturnCode(String.valueOf(SUCCESS));
			// Example: an update that touches 3 rows gives success with a message starting "3
			// row(s) updated by", followed by the object type, a dot and the operation.
			status.setReturnMessage(count + " row(s) updated by " + bo.getObjectType() + "." + bo.getOperation());
			status.setMessage(status.getReturnMessage());
			return status;
		} catch (SQLException e) {
			ResSystem.getLog().reportException(e, logPfx + "failed: " + method.getStatement());
			// SQL errors are logged together with the statement and rethrown as a DataException
			// with DATA_EXECUTION_ERROR.
			throw new DataException(e.getMessage(), DataException.DATA_EXECUTION_ERROR);
		} finally {
			try {
				// Closing the statement also closes any result set it produced; a failure to close
				// is only logged, so it cannot replace the result or the original exception.
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				ResSystem.getLog().reportException(e, logPfx + "cannot close statement.");
			}
		}
	}

	private void applyTransforms(BusinessObject bo) throws BOException {
		Transform[] transforms = bo.getAction().getTransforms();
		// Transforms run in the order the action lists them; the first TransformException stops
		// the rest and is rethrown as a BOException with BO_MISC_ERROR.
		for (int i = 0; i < transforms.length; i++) {
			try {
				bo.callTransform(transforms[i].getName());
			} catch (TransformException e) {
				throw new BOException(e.getMessage(), BOException.BO_MISC_ERROR);
			}
		}
	}

	private FieldValueMap readRow(ResultSet rs, BusinessObject bo) throws SQLException, BOException {
		FieldValueMap fvm = new FieldValueMap();
		// No row is not an error: it gives an unsuccessful FieldValueMap with a message naming the
		// object type and the operation.
		if (!rs.next()) {
			fvm.setSuccess(false);
			fvm.setMessage("No " + bo.getObjectType() + " found for " + bo.getOperation() + ".");
			return fvm;
		}
		ResultSetMetaData meta = rs.getMetaData();
		// Only the first row is read and any further rows are ignored; each column must match a
		// field or variable, or the whole read fails.
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			// The column label is used, so a column aliased in SQL, as in SELECT NAME AS CUSTNAME,
			// matches a field named custname in any case.
			Field field = findField(bo, meta.getColumnLabel(i));
			if (field == null) {
				throw new BOException("No field or variable for column [" + meta.getColumnLabel(i) + "]",
						BOException.BO_VERB_METHOD_OBJECT_RESULT_FIELD_NOT_FOUND);
			}
			fvm.setValue(field, convert(rs.getObject(i), field.getFieldClass()));
		}
		fvm.setSuccess(true);
		return fvm;
	}

	/** The BO field, else verb variable, whose name is the column label in any case. */
	private Field findField(BusinessObject bo, String column) {
		// BO fields are searched first, so a field hides a verb variable of the same name.
		Object[] fields = bo.getXmlschema().getAllFileds();
		for (int i = 0; i < fields.length; i++) {
			if (((Field) fields[i]).getName().equalsIgnoreCase(column))
				return (Field) fields[i];
		}
		Field[] variables = bo.getAction().getVariables();
		// The action may have no variables, in which case the null array is skipped.
		for (int i = 0; variables != null && i < variables.length; i++) {
			if (variables[i].getName().equalsIgnoreCase(column))
				return variables[i];
		}
		return null;
	}

	private Object convert(Object value, Class type) {
		// Class.isInstance is false for every primitive class, so values for fields typed int,
		// long and so on always go on to the conversions below.
		if (value == null || type.isInstance(value))
			return value;
		if (type == String.class)
			return value.toString();
		if (value instanceof Number) {
			Number n = (Number) value;
			if (type == int.class || type == Integer.class) return new Integer(n.intValue());
			if (type == long.class || type == Long.class) return new Long(n.longValue());
			if (type == short.class || type == Short.class) return new Short(n.shortValue());
			if (type == byte.class || type == Byte.class) return new Byte(n.byteValue());
			if (type == float.class || type == Float.class) return new Float(n.floatValue());
			if (type == double.class || type == Double.class) return new Double(n.doubleValue());
			// Going through the number's string keeps its decimal form; for example, a Double 0.1
			// becomes a BigDecimal of 0.1 rather than the exact binary value.
			if (type == BigDecimal.class) return new BigDecimal(n.toString());
		}
		if (type == boolean.class && value instanceof Boolean)
			return value;
		// A value with no matching conversion is returned unchanged, so the field may get a value
		// of another class.
		return value;
	}
}
