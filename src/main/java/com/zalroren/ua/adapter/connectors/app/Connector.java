package com.zalroren.ua.adapter.connectors.app;

import com.zalroren.ua.adapter.exceptions.BOException;
import com.zalroren.ua.adapter.exceptions.DataException;
import com.zalroren.ua.adapter.framework.base.BusinessObject;
import com.zalroren.ua.adapter.framework.base.ResultInstance;

/**
 * <p>Description: a connector opens connections to the application system for a
 * business object and executes the business object's current method on one.</p>
 */

public interface Connector {

	public Connection connect(BusinessObject bo) throws DataException;

	public ResultInstance execute(Connection connection, BusinessObject bo) throws DataException, BOException;
}
