package com.zalroren.ua.adapter.connectors.app.jdbc;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.ua.adapter.common.AdapterConstants;
import com.zalroren.ua.adapter.connectors.app.Connection;
import com.zalroren.ua.adapter.exceptions.DataException;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * <p>Description: a JDBC connection to the database whose JDBC URL is
 * [Adapter Environment] DataSourceName (user and password, if any, in the URL).
 * release() closes the database connection; a released JDBCConnection that is used
 * again (as a pooled one is) opens a new one.</p>
 */

public class JDBCConnection implements Connection, AdapterConstants {

	public JDBCConnection() throws DataException {
		getSQLConnection();
	}

	/**
	 * Returns the open database connection, opening one if there is none.
	 */
	public java.sql.Connection getSQLConnection() throws DataException {
		try {
			if (sqlConnection == null || sqlConnection.isClosed()) {
				String url = ResSystem.getConfig().getProperty(CONFIG_ENTRY, CONFIG_DATA_SOURCE_NAME, "");
				if (DebuggingLog.willPrintDetailedInfo())
					DebuggingLog.printDetailedInfo("JDBCConnection::getSQLConnection() - opening " + url);
				sqlConnection = DriverManager.getConnection(url);
			}
			return sqlConnection;
		} catch (SQLException e) {
			ResSystem.getLog().reportException(e, "JDBCConnection::getSQLConnection() - cannot connect to the data source.");
			throw new DataException("Cannot connect to the data source: " + e.getMessage(), DataException.DATA_CREATE_CONNECTOR_ERROR);
		}
	}

	public JDBCConnector getConnector() {
		return connector;
	}

	public void release() throws DataException {
		try {
			if (sqlConnection != null)
				sqlConnection.close();
		} catch (SQLException e) {
			throw new DataException("Cannot close the data source connection: " + e.getMessage(), DataException.DATA_MISC_ERROR);
		} finally {
			sqlConnection = null;
		}
	}

	private java.sql.Connection sqlConnection;

	private static final JDBCConnector connector = new JDBCSessionConnector();
}
