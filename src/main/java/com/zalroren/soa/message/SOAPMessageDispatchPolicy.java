/*
 * Checks an incoming SOAP request against access control when the configuration turns it on,
 * writes an audit record, and then drives the broker that is resolved for the request URI by
 * reflection. The broker is given the message, its business logic is run, and a response is read
 * back only for synchronous URIs. Any failure marks the profile as unsuccessful and is rethrown as
 * a marshal error.
 */
package com.zalroren.soa.message;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.esb.base.AccessProfile;
import com.zalroren.esb.base.AuditTraceLog;
import com.zalroren.soa.message.castormodels.base.Security;
import com.zalroren.soa.message.castormodels.base.SoaHeader;
import com.zalroren.soa.message.castormodels.base.UsernameToken;

import java.lang.reflect.Method;

public class SOAPMessageDispatchPolicy extends SOADispatchPolicy {

	/**
	 * These names are looked up by reflection on the broker, so renaming those broker methods
	 * breaks dispatch without any compile error.
	 */
	private final static String setRequestMessageMethodName = "setRequestMessageObject";
	private final static String getResponseMessageMethodName = "getResponseMessageObject";
	private final static String invokeBusinessLogicMethodName = "invokeBusinessLogic";

	/**
	 * process
	 * 
	 * Message is an instance of Castor Generated Classes
	 * wrapper    is the wrapper of message to do authentication and security
	 * 
	 * @param message Object
	 * @param wrapper UsernameToken
	 * @return Object
	 */
	public Object process(Object message, UsernameToken wrapper,
			AccessProfile profile) throws SOAException {

		String returnInfo = "SOAPMessageDispatchPolicy::process(..) - ";
		Object response = null;

		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(returnInfo + "START");

		// A null message returns null at once, before configuration is read, and with no
		// authentication or audit.
		if (message == null) {
			return null;
		}
		boolean accessControlInUse = false;
		// The level defaults to "0" when the property is absent, and it is only passed into the
		// audit record.
		String accessControlLevel = "0";

		// get whether Access Control is in use ?
		accessControlInUse = ResSystem.getConfig().getBooleanProperty(
				"Access Control Options", "AccessControlInUse", false);
		accessControlLevel = ResSystem.getConfig().getProperty(
				"Access Control Options", "AccessControlLevel", "0");

		try {
			String status = "";
			// if Access Control is in use, authenticated the request
			if (accessControlInUse) {
				// The bare token is wrapped in Security inside a SoaHeader carrying the request
				// URI, so that authenticateSoaHeader can check it along with the requester IP.
				SoaHeader soaHeader = new SoaHeader();
				Security security = new Security();
				security.setUsernameToken(wrapper);
				soaHeader.setSecurity(security);
				soaHeader.setURI(profile.getRequestURI());

				try {
					status = authenticateSoaHeader(soaHeader, profile
							.getRequesterIP());
				} catch (SOAException e) {
					// log system Failure or Security Error
					ResSystem.getLog().reportException(e,
							"unexpected exception happened during request authentication.");
					// A failure inside authentication becomes status "1", so the request is
					// audited and then denied rather than the exception escaping.
					status = "1";
				}
				String userName = "";
				if (soaHeader.getSecurity() != null)
					if (soaHeader.getSecurity().getUsernameToken() != null)
						userName = wrapper.getUserName();

				// The audit record is written before the status check, so denied attempts are
				// logged as well as allowed ones.
				AuditTraceLog.getInstance().writeAuditRecord(
						profile.getRequestURI(), userName,
						profile.getRequesterIP(), accessControlLevel, status);

				// "0" means access allowed
				if (!status.equals("0")) {
					throw SOAException.forSecurityError(returnInfo
							+ profile.getRequestURI() + " from Requester: "
							+ profile.getRequesterIP()
							+ " authenticated failed. Access Illegally!");
				}
			}

			// ok, authenticated successfully, just send the request to business
			// logic handler
			Object firedClass = getBrokerFromURI(profile.getRequestURI(),
					"XML");

			if (DebuggingLog.willPrintDetailedInfo())
				DebuggingLog.printDetailedInfo(returnInfo + "resolved: "
						+ profile.getRequestURI() + " to: "
						+ firedClass.getClass().getName() + ".");

			Method setMethod = null;
			Method getMethod = null;

			Method invokeMethod = null;

			// getMethods returns only public methods, inherited ones included; if a name is
			// overloaded, the last match in the array wins.
			Method[] methods = firedClass.getClass().getMethods();
			for (int i = 0; i < methods.length; i++) {
				// find setRequestMessageObject(Object msg)
				if (setRequestMessageMethodName.equals(methods[i].getName())) {
					setMethod = methods[i];
				}

				// find getResponseMessageObject()
				if (getResponseMessageMethodName.equals(methods[i].getName())) {
					getMethod = methods[i];
				}

			}

			// find invokeBusinessLogic()
			invokeMethod = firedClass.getClass().getDeclaredMethod(
					invokeBusinessLogicMethodName);

			// The request must be set before the business logic runs; if the broker lacks the
			// setter, the resulting NullPointerException is caught below as a marshal error.
			setMethod.invoke(firedClass, new Object[] { message });

			// Allow Set Accessible for Protected Method
			invokeMethod.setAccessible(true);

			// invokeBusinessLogic is found with getDeclaredMethod, so it must take no parameters
			// and be declared on the broker's own class; it may be protected.
			invokeMethod.invoke(firedClass, null);

			// only synchronous requests return a response
			if (isSynchronous(profile.getRequestURI())) {
				// For asynchronous URIs the response stays null.
				response = getMethod.invoke(firedClass, null);
			}

		} catch (SOAException se) {
			// The security error thrown above also lands here, so callers see it as a marshal
			// error with requestSucc set to false.
			logError(returnInfo
					+ "an SOAException encounterd during dispatch/process of request soaMessage: ",
					se);
			profile.setRequestSucc(false);
			throw SOAException.forMarshalError(returnInfo
					+ se.getLocalizedMessage());
		} catch (Throwable ex) {
			// log failure exception
			logError(
					returnInfo
							+ "unknown Exception encounterd during dispatch/process of request soaMessage: "
							+ ex.getLocalizedMessage(), ex);
			profile.setRequestSucc(false);
			throw SOAException.forMarshalError(returnInfo
					+ ex.getLocalizedMessage());
		}

		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(returnInfo + "END");

		return response;
	}

	/**
	 * Synchronicity is looked up per URI in the message description held by SOAFactory.
	 */
	boolean isSynchronous(String uri) throws SOAException {

		return SOAFactory.getInstance().getSoaMessageDescription(
				uri).getIsSynchronous();
	}

	@Override
	public String getFactoryRegistrationKey() {
		return "SOAPDispatcher";
	}
}
