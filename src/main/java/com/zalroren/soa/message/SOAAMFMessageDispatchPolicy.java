/*
 * Routes a request message to an AMF request broker and returns that broker's reply. process takes
 * the registry key from the first init parameter when none is set, and stores a URI built from the
 * business entity name and that key on the access profile. It then resolves the broker registered
 * for that URI under "AMF", gives it the message and the key, and calls its handle method. Any
 * failure along that path is logged, marks the profile as unsuccessful, and makes process return
 * null.
 */
package com.zalroren.soa.message;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.esb.appserver.common.AutomationAppProcessor;
import com.zalroren.esb.base.AccessProfile;

public class SOAAMFMessageDispatchPolicy extends SOADispatchPolicy implements AutomationAppProcessor {

	/**
	 * Joins the entity name and the registry key with a slash, so entity "orders" and key "notify"
	 * give "orders/notify". The broker lookup in process resolves this string.
	 */
	private String buildRequestURI() {
		StringBuilder uriBuilder = new StringBuilder();
        uriBuilder.append(getBusinessEntityName());
        uriBuilder.append("/");
        uriBuilder.append(getAppRegistryKey());
        return uriBuilder.toString();
    }

	@Override
	public String process(String reqMessage, String[] initParams, AccessProfile accessProfile) {
		String logPrefix = "SOAAMFMessageDispatchPolicy::process() - ";
        if (DebuggingLog.willPrintDetailedInfo()) {
            DebuggingLog.printDetailedInfo(logPrefix + " START");
            DebuggingLog.printDetailedInfo(logPrefix + "request message: " + reqMessage + ".");
        }
        String result = null;
        String reqMessageURI = "";
        // This runs outside the try block, so when no key is set yet, initParams must hold at
        // least one element. A key set earlier is kept, and the first parameter is then ignored.
        if (getAppRegistryKey() == null) {
            setAppRegistryKey(initParams[0]);
        }
        try {
        	
        	accessProfile.setRequestURI(buildRequestURI());
            // When access control is enabled the request is refused by throwing. The catch below
            // turns that into a null result with the profile marked unsuccessful.
            if (ResSystem.getConfig().getBooleanProperty("Access Control Options", "AccessControlInUse", false)) {
            	throw SOAException
                        .forConfigurationError("Access control isnot supported for user-defined format of message.");
            }
            SOAAMFMessageRequestBroker broker = (SOAAMFMessageRequestBroker) getBrokerFromURI(
                    accessProfile.getRequestURI(), "AMF");
            if (DebuggingLog.willPrintDetailedInfo()) {
                DebuggingLog.printDetailedInfo(logPrefix + "resolved: " + accessProfile.getRequestURI() + " to: "
                        + broker.getClass().getName() + ".");
            }
            broker.setRequestMessage(reqMessage);
            broker.setAppRegistryName(getAppRegistryKey());
            // The Business Domain flag selects the handle overload that also receives the access
            // profile. With the flag at its default of false, only the message is passed.
            result = (ResSystem.getConfig().getBooleanProperty("Business Domain", "UseRequesterAsDipatchRule", false)) ? 
            		broker.handle(reqMessage,accessProfile) : broker.handle(reqMessage);
               
        } catch (Throwable th) {
            logError(logPrefix + "unknown Exception encounterd during dispatch/process of request message: "
                    + reqMessage, th);
            accessProfile.setRequestSucc(false);
        }
        if (DebuggingLog.willPrintDetailedInfo()) {
            DebuggingLog.printDetailedInfo(logPrefix + "response message: " + result + ".");
            DebuggingLog.printDetailedInfo(logPrefix + " END");
        }
        return result;
	}

	@Override
	public String getFactoryRegistrationKey() {
		return "AMFDispatcher";
	}
}
