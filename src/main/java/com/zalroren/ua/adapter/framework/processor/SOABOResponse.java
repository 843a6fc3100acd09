/*
 * A response for business-object calls, carrying a result type, a response object and a collection
 * of statuses.
 */
package com.zalroren.ua.adapter.framework.processor;

import com.zalroren.ua.adapter.framework.base.Status;
import com.zalroren.ua.adapter.framework.base.Statuses;

public class SOABOResponse extends SOAResponse {
	
	public Statuses getStatuses(){
		return statuses;
	}
	
	/**
	 * Replaces the whole collection, so any statuses added earlier are dropped.
	 */
	public void setStatus(Statuses status){
		statuses = status;
	}
	
	/**
	 * Delegates to the current Statuses, which starts empty but is non-null only as long as
	 * setStatus has not been given null.
	 */
	public boolean addStatus(Status sts){
		return statuses.addStatus(sts);
	}
	
	public Status[] getAllStatus(){
		return statuses.getAllStatus();
	}
	
	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}	

	public Object getRspObject() {
		return rspObject;
	}

	public void setRspObject(Object rspObject) {
		this.rspObject = rspObject;
	}
	
	private String resultType;

	private Object rspObject;
	
	private Statuses statuses = new Statuses();

}
