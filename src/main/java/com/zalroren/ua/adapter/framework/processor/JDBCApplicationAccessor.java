/*
 * Serves one request against a JDBC connector. It builds the request and response models from the
 * business-object mapping, takes a connection from ConnectionManager, runs the connector with the
 * request's business object, and recycles the connection even when execution fails. Only in
 * synchronous mode is the result turned into a response payload; otherwise process returns null.
 * All instances share one static ConnectionManager, whose pool init prepares.
 */
package com.zalroren.ua.adapter.framework.processor;

import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.soa.message.castormodels.base.BOMappingDescription;
import com.zalroren.soa.message.castormodels.base.MappingDescription;
import com.zalroren.ua.adapter.connectors.app.Connection;
import com.zalroren.ua.adapter.connectors.app.jdbc.JDBCConnection;
import com.zalroren.ua.adapter.exceptions.BOException;
import com.zalroren.ua.adapter.exceptions.DataException;
import com.zalroren.ua.adapter.framework.base.BusinessObject;
import com.zalroren.ua.adapter.framework.base.BusinessObjectHome;
import com.zalroren.ua.adapter.framework.base.ResultInstance;
import com.zalroren.ua.adapter.framework.base.Statuses;

/**
 * <p>Description: Jdbc applicationAccessor is one type of applicationAccessor </p>
 */

public class JDBCApplicationAccessor extends ApplicationAccessor {
	@Override
	public String process(String objectOperation, MappingDescription mapDescript) throws Exception {
		DebuggingLog.printInformation("JDBCApplicationAccessor::process(..) ---------- START");
		// The mapping description must be a BOMappingDescription, or these casts fail before any
		// connection is taken.
		SOABORequest soaboRequest = (SOABORequest) SOAModelGenerator.buildSOABORequest(objectOperation, (BOMappingDescription) mapDescript);
		SOABOResponse soaboResponse = (SOABOResponse) SOAModelGenerator.buildSOABOResponse(soaboRequest, (BOMappingDescription) mapDescript);

		String payload = null;

		// get the requestObject
		BusinessObject requestObject = soaboRequest.getRequestObject();
		Connection connection = ConnectionManager.getConnection();
		if (connection == null) {
			throw new DataException("Get connection failed from connection manager!", DataException.DATA_GET_CONNECTION_FORM_POOL_MISSED);
		}
		//get the response status from connector
		ResultInstance statuses;
		try {
			// The finally block hands the connection back to ConnectionManager even when execute
			// throws.
			statuses = ((JDBCConnection) connection).getConnector().execute(connection, requestObject);
		} finally {
			ConnectionManager.recycle(connection);
		}
		if (getSynchronous()) {
			populateResponse(requestObject, soaboResponse, statuses);
			setResponsePayload(newResponsePayload(mapDescript));
			payload = buildResponse(soaboResponse);
		}
		DebuggingLog.printInformation("JDBCApplicationAccessor::process(..) ---------- END");
		return payload;
	}

	protected void populateResponse(BusinessObject requestObject, SOABOResponse soaboResponse, ResultInstance statuses) throws BOException {
		// The result type is compared without case. For "object" the response gets the request's
		// object, or a new one created from the schema class and operation when the request
		// carried none. For "status" it gets the connector's statuses. Any other type leaves the
		// response unchanged.
		if ("object".equalsIgnoreCase(soaboResponse.getResultType())) {
			if (requestObject.getReqObject() == null) {
				BusinessObject newObject = BusinessObjectHome.createBusinessObject(requestObject.getXmlschema().getClassName(), requestObject.getOperation());
				soaboResponse.setRspObject(newObject.getReqObject());
			} else {
				soaboResponse.setRspObject(requestObject.getReqObject());
			}
		} else {
			if ("status".equalsIgnoreCase(soaboResponse.getResultType())) {
				soaboResponse.setStatus((Statuses) statuses);
			}
		}
	}

	protected Connection openConnection() throws DataException {
		return ConnectionManager.getConnection();
	}

	@Override
	public void init() throws DataException {
		DebuggingLog.printInformation("JDBCApplicationAccessor::init(..) ---------- START");
		super.init();
		// The pool lives in the static manager, so every init call reaches the same pool.
		getConnectionManager().initPool();
		DebuggingLog.printInformation("JDBCApplicationAccessor::init(..) ---------- END");
	}

	/**
	 * The getter to get the ConnectionManager object.
	 * 
	 * @return ConnectionManager
	 */
	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	private static ConnectionManager connectionManager = new ConnectionManager();

	private static final long serialVersionUID = -9007821442526863354L;

}
