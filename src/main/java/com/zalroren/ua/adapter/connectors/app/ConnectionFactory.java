package com.zalroren.ua.adapter.connectors.app;

import com.zalroren.ua.adapter.connectors.app.jdbc.JDBCConnection;
import com.zalroren.ua.adapter.exceptions.DataException;

/**
 * <p>Description: creates connections to the database named by
 * [Adapter Environment] DataSourceName, for ConnectionManager and ConnectionPool.</p>
 */

public class ConnectionFactory {

	public static ConnectionFactory getInstance() {
		return instance;
	}

	public Connection createConnection() throws DataException {
		return new JDBCConnection();
	}

	private static final ConnectionFactory instance = new ConnectionFactory();
}
