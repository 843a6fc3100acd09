package com.zalroren.ua.adapter.connectors.app.jdbc;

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

/**
 * <p>Description: the connector of a JDBCConnection (JDBCApplicationAccessor): execute
 * runs all the methods of the business object's verb, from its current one, on the one
 * connection given. Object results update the business object; the statuses of the
 * status results are returned. A method without success ends the verb with a
 * DataException (203).</p>
 */

public class JDBCSessionConnector extends JDBCConnector {

	public ResultInstance execute(Connection connection, BusinessObject bo) throws DataException, BOException {
		Statuses statuses = new Statuses();
		statuses.setType(Action.STATUS_RESULT);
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
		statuses.setSuccess(true);
		return statuses;
	}
}
