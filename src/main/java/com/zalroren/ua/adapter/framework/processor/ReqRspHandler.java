/*
 * Contract for handlers that ApplicationManager chains: it calls init on a loading instance, then
 * sets the request id and synchronous mode on fresh instances before process, whose result is the
 * reply in synchronous mode.
 */
package com.zalroren.ua.adapter.framework.processor;

import com.zalroren.soa.message.castormodels.base.MappingDescription;
import com.zalroren.ua.adapter.exceptions.AdapterException;
import com.zalroren.ua.adapter.exceptions.DataException;

public interface ReqRspHandler {
	public String process(String objectOperation, MappingDescription mapDescript) throws Exception;

	public void setSynchronous(boolean aSynchronous);

	public boolean getSynchronous();

	public void setRequestId(String id);

	public String getRequestId();

	public void init() throws AdapterException, DataException;
}
