package com.zalroren.ua.adapter.connectors.app;

import com.zalroren.ua.adapter.exceptions.DataException;

/**
 * <p>Description: a connection of the adapter to the application (back end) system.
 * release() ends its use: ConnectionManager and ConnectionPool call it when a
 * request is done with the connection.</p>
 */

public interface Connection {

	public void release() throws DataException;
}
