/*
 * Keeps reusable Connection objects from ConnectionFactory in a free list and a used list, handing
 * them out and taking them back under the pool's lock. The two lists are static and shared by
 * every pool, while the size limit belongs to each instance.
 */
package com.zalroren.ua.adapter.framework.processor;

import com.zalroren.base.core.ResSystem;
import com.zalroren.ua.adapter.connectors.app.Connection;
import com.zalroren.ua.adapter.connectors.app.ConnectionFactory;
import com.zalroren.ua.adapter.exceptions.DataException;

import java.util.LinkedList;

/**
 * <p>Description: Pool of free and used connections.</p>
 */

class ConnectionPool {

	protected ConnectionPool(int size) throws DataException {
		maxSize = size;
		initialize();
	}

	private void initialize() throws DataException {
		fillPool();
	}

	protected void fillPool() throws DataException {
		synchronized (this) {
			int count = usedConnections.size() + freeConnections.size();
			// Tops up the free list from the current total: with maxSize 5, two used and one free,
			// i runs from 3 to 5 and adds three connections.
			for (int i = count; i <= maxSize; i++) {
				addConnection(ConnectionFactory.getInstance().createConnection());
			}
		}
	}

	private void addConnection(Connection connection) throws DataException {
		String logPfx = "ConnectionPool::addConnection() - ";
		String message = null;
		if (connection != null)
			synchronized (this) {
				freeConnections.addLast(connection);
			}
		else {
			message = logPfx + "failed to add new connection into pool.";
			ResSystem.getLog().note(message);
			throw new DataException("failed to add new addConnector into pool.", DataException.DATA_GET_POOL_ERROR);
		}
	}

	public Connection getConnection() throws DataException {
		synchronized (this) {
			Connection connection = null;

			// An empty free list does not block the caller; a new connection is created beyond the
			// pool and still tracked as used.
			if (freeConnections.isEmpty())
				connection = ConnectionFactory.getInstance().createConnection();
			else connection = (Connection) freeConnections.removeFirst();

			usedConnections.addLast(connection);

			return connection;
		}
	}

	public void return2Pool(Connection connection) throws DataException {
		synchronized (this) {
			// A connection not tracked as used is neither released nor stored; the pool is
			// refilled instead.
			if (usedConnections.contains(connection)) {
				connection.release();
				usedConnections.remove(connection);

				// keep the connection only while the pool is within its size
				if (usedConnections.size() + freeConnections.size() <= maxSize)
					freeConnections.addLast(connection);
			} else fillPool();
		}
	}

	private int maxSize = -1;

	private static LinkedList freeConnections = new LinkedList();
	private static LinkedList usedConnections = new LinkedList();
}
