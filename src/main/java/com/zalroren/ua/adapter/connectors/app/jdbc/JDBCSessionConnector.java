package com.zalroren.ua.adapter.connectors.app.jdbc;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.ua.adapter.connectors.app.Connection;
import com.zalroren.ua.adapter.exceptions.BOException;
import com.zalroren.ua.adapter.exceptions.DataException;
import com.zalroren.ua.adapter.framework.base.Action;
import com.zalroren.ua.adapter.framework.base.BusinessObject;
import com.zalroren.ua.adapter.framework.base.FieldValueMap;
import com.zalroren.ua.adapter.framework.base.ResultInstance;
import com.zalroren.ua.adapter.framework.base.Status;
import com.zalroren.ua.adapter.framework.base.Statuses;
import com.zalroren.ua.adapter.framework.base.TransformProcessor;

import java.sql.SQLException;

/**
 * <p>Description: the connector of a JDBCConnection (JDBCApplicationAccessor): execute
 * runs all the methods of the business object's verb, from its current one, on the one
 * connection given. Object results update the business object; the statuses of the
 * status results are returned. A method without success ends the verb with a
 * DataException (203). The methods run in one transaction: committed when all
 * succeed, rolled back otherwise; the connection's autocommit is restored.</p>
 */

public class JDBCSessionConnector extends JDBCConnector {

	public ResultInstance execute(Connection connection, BusinessObject bo) throws DataException, BOException {
		String logPfx = "JDBCSessionConnector::execute(..) - ";
		java.sql.Connection sql = ((JDBCConnection) connection).getSQLConnection();
		Statuses statuses = new Statuses();
		statuses.setType(Action.STATUS_RESULT);
		boolean autoCommit = true, committed = false;
		try {
			autoCommit = sql.getAutoCommit();
			sql.setAutoCommit(false);
			while (bo.getSequence() < bo.getAllMethods().length) {
				ResultInstance result = super.execute(connection, bo);
				if (!result.isSuccess()) {
					throw new DataException(result.getMessage(), DataException.DATA_EXECUTION_ERROR);
				}
				if (result instanceof FieldValueMap) {
					TransformProcessor.updateBusinessObject(bo, (FieldValueMap) result);
				} else {
					statuses.addStatus((Status) result);
				}
				bo.moveToNextMethod();
			}
			sql.commit();
			committed = true;
		} catch (SQLException e) {
			ResSystem.getLog().reportException(e, logPfx + "transaction failed.");
			throw new DataException(e.getMessage(), DataException.DATA_EXECUTION_ERROR);
		} finally {
			try {
				if (!committed) {
					if (DebuggingLog.willPrintDetailedInfo())
						DebuggingLog.printDetailedInfo(logPfx + "rolling back " + bo.getObjectType() + "." + bo.getOperation());
					sql.rollback();
				}
				sql.setAutoCommit(autoCommit);
			} catch (SQLException e) {
				ResSystem.getLog().reportException(e, logPfx + "cannot end the transaction.");
			}
		}
		statuses.setSuccess(true);
		return statuses;
	}
}
