/*
 * Implements ReqRspHandler with no behaviour: process only logs start and end markers, and the
 * string process always returns null. The setters discard their input, while getSynchronous always
 * returns false and getRequestId always returns an empty string.
 */
package com.zalroren.ua.adapter.framework.processor;

import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.soa.message.castormodels.base.MappingDescription;

public class DataAccessService extends AdapterConfig implements ReqRspHandler {
	public void process(SOARequest soaRequest, SOAResponse soaResponse) {
		DebuggingLog.printDetailedInfo("DataAccessService::process(..) ---------- START");
		DebuggingLog.printDetailedInfo("DataAccessService::process(..) ---------- END");
	}

	public void init() {}

	public String process(String objectOperation, MappingDescription mapDescript) throws Exception {
		return null;
	}

	public void setSynchronous(boolean isSynch) {

	}

	public boolean getSynchronous() {
		return false;
	}

	public String getRequestId() {
		return "";
	}

	public void setRequestId(String requestId) {

	}
}
