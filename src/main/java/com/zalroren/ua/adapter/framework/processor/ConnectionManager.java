/*
 * Hands out adapter connections, either from one shared static pool or created fresh, and takes
 * them back afterward. initPool uses loadUserPoolFlag to decide whether to build the pool, sized
 * from the "InitialPoolSize" setting. getConnection and recycle check the same flag on every call.
 * process instead checks whether the pool exists, then stores the chosen connection on the
 * request.
 */
package com.zalroren.ua.adapter.framework.processor;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.ua.adapter.common.AdapterConstants;
import com.zalroren.ua.adapter.connectors.app.Connection;
import com.zalroren.ua.adapter.connectors.app.ConnectionFactory;
import com.zalroren.ua.adapter.connectors.app.ConnectorFactory;
import com.zalroren.ua.adapter.exceptions.DataException;
import com.zalroren.ua.adapter.framework.base.BusinessObject;

/**
 * <p>Description: Connection Manager </p>
 */

public class ConnectionManager extends AdapterConfig implements AdapterConstants {

	protected void initPool() throws DataException {
		if (loadUserPoolFlag()) {
			// poolSize starts at -1, so only the first call reads the configured size, and later
			// calls reuse the stored value.
			poolSize = getInitialPoolSize();
			pool = new ConnectionPool(poolSize);
		} else pool = null;
	}

	public static Connection getConnection() throws DataException {
		return (loadUserPoolFlag() ? pool.getConnection() : ConnectionFactory.getInstance().createConnection());
	}

	public static void process(SOABORequest soaboRequest, SOABOResponse soaboResponse) throws DataException {
		DebuggingLog.printInformation("ConnectionManager::process(..) ---------- START");

		BusinessObject bo = soaboRequest.getRequestObject();
		Connection connection = null;
		// Without a pool, the connector opens a connection for the request's business object
		// rather than using the factory that getConnection uses.
		if (pool == null) {
			connection = ConnectorFactory.getConnector().connect(bo);
		} else {
			connection = pool.getConnection();
		}
		soaboRequest.setConnection(connection);

		DebuggingLog.printInformation("ConnectionManager::process(..) ---------- END");
		return;
	}

	public static void recycle(Connection con) throws DataException {
		// Pooled connections go back to the pool for reuse, while unpooled ones are released
		// outright.
		if (loadUserPoolFlag())
			pool.return2Pool(con);
		else con.release();
	}

	private static int getInitialPoolSize() {
		// For example, a setting of "5" gives 5, while a missing or non-numeric value gives 0,
		// since parseInt throws on null too.
		if (poolSize == -1) {
			String size = ResSystem.getConfig().getProperty("Adapter Environment", "InitialPoolSize");
			try {
				return Integer.parseInt(size);
			} catch (Exception e) {
				return 0;
			}
		} else return poolSize;
	}

	private static ConnectionPool pool;

	private static int poolSize = -1;
}
