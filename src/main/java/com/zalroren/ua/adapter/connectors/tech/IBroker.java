package com.zalroren.ua.adapter.connectors.tech;

/**
 * <p>Description: a technical broker: processes the request payload and returns the
 * response payload (null when there is none).</p>
 */

public interface IBroker {

	public String doProcess(String payload) throws Exception;
}
