/*
 * Extends the base request with what a business-object call carries: the business object, its
 * operation name, a customer model key and a connection. SOAModelGenerator fills the first three,
 * and ConnectionManager.process sets the connection.
 */
package com.zalroren.ua.adapter.framework.processor;

import com.zalroren.ua.adapter.connectors.app.Connection;
import com.zalroren.ua.adapter.framework.base.BusinessObject;

public class SOABORequest extends SOARequest {
	public BusinessObject getRequestObject() {
		return requestObject;
	}

	public void setRequestObject(BusinessObject businessObject) {
		requestObject = businessObject;
	}
	
	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation){
		this.operation = operation;
	}
	
	public String getCustomerModelKey() {
		return customerModelKey;
	}

	public void setCustomerModelKey(String customerModelKey) {
		this.customerModelKey = customerModelKey;
	}

	private String operation;
	
	private String customerModelKey;

	private BusinessObject requestObject;
	
	/**
	 * Stays null until setConnection is called, as ConnectionManager.process does.
	 */
	private Connection connection;
	
	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection){
		this.connection = connection;
	}
}
