/*
 * Forwards one operation to a broker chosen per request. The broker class name comes from the XML
 * mapping description, and the class is loaded through the repository class loader and
 * instantiated anew on every call. The broker is then given the mapping, mode, request id and
 * payload type before doProcess runs. The synchronous path returns the broker's payload, while the
 * asynchronous path discards it. The mapping description must be an XMLMappingDescription, or the
 * cast fails before any broker is made.
 */
package com.zalroren.ua.adapter.framework.processor;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.ResLoader;
import com.zalroren.soa.deployment.RepositoryDeployer;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.castormodels.base.MappingDescription;
import com.zalroren.soa.message.castormodels.base.XMLMappingDescription;
import com.zalroren.ua.adapter.common.AdapterConstants;
import com.zalroren.ua.adapter.connectors.tech.AMFBroker;
import com.zalroren.ua.adapter.connectors.tech.IBroker;

/**
 * <p>Description: TechnicManager passes requests to the broker named in the mapping description. </p>
 */

public class TechnicManager extends HandlerManager implements AdapterConstants {
	public TechnicManager(String requestId) {
		super(requestId);
	}

	/**
	 * Load and instantiation errors are logged with the class name and rethrown as a configuration
	 * error; an instance of another type is not an error here and comes back as null.
	 */
	private AMFBroker createBroker(String className) throws SOAException {
		String logPfx = "TechnicManager::createBroker(..) - ";
		AMFBroker broker = null;
		try {
			Class brokerClass = null;
			Object obj = null;
			brokerClass = ResLoader.getClassForName(className, RepositoryDeployer.getInstance().getClassLoader());
			obj = brokerClass.newInstance();
			if (obj instanceof AMFBroker)
				broker = (AMFBroker) obj;
		} catch (Exception e) {
			String message = logPfx + "create new broker failed, Pls check the entry class: " + className;
			ResSystem.getLog().reportException(e, message);
			throw SOAException.forConfigurationError("create new broker failed. Pls check the entry class: " + className);
		}
		return broker;
	}

	@Override
	protected void doAsynchronous(String objectOperation, MappingDescription mapDescript) throws Exception {
		String logPfx = "TechnicManager::doAsynchronous(..) - ";
		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(logPfx + "START.");

		String className = ((XMLMappingDescription) mapDescript).getBrokerClassName();
		AMFBroker broker = createBroker(className);
		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(logPfx + "Request broker is created with name: " + className);

		// Mode is set to false here and to true in doSynchronous; otherwise the two paths
		// configure the broker the same way.
		broker.setMappingDescription((XMLMappingDescription) mapDescript);
		broker.setSynchronous(false);
		broker.setRequestId(getRequestId());
		broker.setPayloadType(getPayloadType());
		((IBroker) broker).doProcess(objectOperation);
		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(logPfx + "End.");
	}

	@Override
	public String doSynchronous(String objectOperation, MappingDescription mapDescript) throws Exception {
		String logPfx = "TechnicManager::doSynchronous(..) - ";
		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(logPfx + "START.");

		String className = ((XMLMappingDescription) mapDescript).getBrokerClassName();
		AMFBroker broker = createBroker(className);
		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(logPfx + "Request broker is created with name: " + className);

		broker.setMappingDescription((XMLMappingDescription) mapDescript);
		broker.setSynchronous(true);
		broker.setRequestId(getRequestId());
		broker.setPayloadType(getPayloadType());
		// The broker is cast to IBroker for doProcess, so a broker class must implement both
		// AMFBroker and IBroker.
		String payload = ((IBroker) broker).doProcess(objectOperation);
		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(logPfx + "End.");
		return payload;
	}

}
