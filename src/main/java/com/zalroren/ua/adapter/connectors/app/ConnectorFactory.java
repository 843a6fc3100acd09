package com.zalroren.ua.adapter.connectors.app;

import com.zalroren.ua.adapter.connectors.app.jdbc.JDBCConnector;

/**
 * <p>Description: gives the connector of the adapter; the adapter's application
 * system is a database reached through JDBC.</p>
 */

public class ConnectorFactory {

	public static Connector getConnector() {
		return connector;
	}

	private static final Connector connector = new JDBCConnector();
}
