/*
 * Runs a configured chain of request handlers over one operation and its mapping description. The
 * constructor reads handler class names from configuration and keeps the loaded classes in order.
 * Each call then creates fresh handler instances, sets the request id and mode on them, and calls
 * process in list order. Asynchronous runs go through every handler, while synchronous runs stop
 * at the first failure or at the first ApplicationAccessor, whose result becomes the reply.
 */
package com.zalroren.ua.adapter.framework.processor;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.ResLoader;
import com.zalroren.soa.deployment.RepositoryDeployer;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.castormodels.base.MappingDescription;
import com.zalroren.ua.adapter.common.AdapterConstants;
import com.zalroren.ua.adapter.exceptions.AdapterException;
import com.zalroren.ua.adapter.exceptions.DataException;

import java.util.LinkedList;

/**
 * <p>Description: ApplicationManager calls a set of handler plugin classes
 * which are defined in configuration file and will be executed in order.</p>
 */

public class ApplicationManager extends HandlerManager implements AdapterConstants {

	protected LinkedList getHandlerClasses() {
		return mHandlerClasses;
	}

	/**
	 * Instantiates the class and calls init once before recording it, so a class that is not a
	 * ReqRspHandler, or whose init fails, stops loading. That instance is then dropped, and the
	 * per-request instances made later are not initialized again.
	 */
	private void loadHandler(String className) throws Exception {
		Class handlerClass = ResLoader.getClassForName(className, RepositoryDeployer.getInstance().getClassLoader());
		ReqRspHandler handler = (ReqRspHandler) handlerClass.newInstance();
		handler.init();
		getHandlerClasses().addLast(handlerClass);
	}

	protected void setHandlerClasses(LinkedList classes) {
		mHandlerClasses = classes;
	}

	public ApplicationManager() {
		super();
	}

	public ApplicationManager(String requestId) throws SOAException {
		super(requestId);

		String logPfx = "ApplicationManager:ApplicationManager() - ";
		try {
			String className;

			boolean haveIt = true;
			int counter = 1;

			setHandlerClasses(new LinkedList());

			while (haveIt) {
				// Keys run Class1, Class2, and so on, and the first empty key ends the scan: with
				// Class1 and Class3 set but no Class2, only Class1 is loaded.
				className = "Class" + String.valueOf(counter);
				className = ResSystem.getConfig().getProperty("UAdapter Processor Classes", className, "");
				if (className.equals("")) {
					haveIt = false;
					continue;
				}

				counter++;
				loadHandler(className);
			}
		} catch (Exception e) {
			String message = logPfx + "failed to initialize adapter processor handlers.";
			ResSystem.getLog().reportException(e, message);
			throw SOAException.forInitializationError("failed to initialize adapter processor handlers.");
		}
	}

	@Override
	protected void doAsynchronous(String objectOperation, MappingDescription mapDescript) throws Exception {
		String logPfx = "ApplicationManager::doAsynchronous(..) - ";

		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(logPfx + "START.");

		ReqRspHandler handler = null;
		Throwable caughtException = null;

		// A failure does not stop later handlers, and only the last one is kept: if A and C of
		// handlers A, B, C throw, C's exception is the one handled below.
		for (int i = 0; i < getHandlerClasses().size(); i++) {
			try {
				Class handlerClass = (Class) getHandlerClasses().get(i);
				handler = (ReqRspHandler) handlerClass.newInstance();
				handler.setRequestId(getRequestId());
				handler.setSynchronous(false);
				handler.process(objectOperation, mapDescript);
			} catch (Throwable e) {
				caughtException = e;
			}
		}

		// Any other failure is only logged, so the call then completes normally.
		if (caughtException != null) {
			if (caughtException instanceof AdapterException)
				throw (AdapterException) caughtException;
			else if (caughtException instanceof DataException)
				throw (DataException) caughtException;
			else ResSystem.getLog().reportException(caughtException, caughtException.getLocalizedMessage());
		}

		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(logPfx + "END.");
	}

	@Override
	protected String doSynchronous(String objectOperation, MappingDescription mapDescript) throws Exception {
		String logPfx = "ApplicationManager::doSynchronous(..) - ";
		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(logPfx + "START.");

		ReqRspHandler handler = null;
		Throwable retriableException = null;
		// The first handler to throw stops the chain; an ApplicationAccessor's result is returned
		// at once, leaving later handlers unrun.
		for (int i = 0; i < getHandlerClasses().size(); i++) {
			try {
				Class handlerClass = (Class) getHandlerClasses().get(i);
				handler = (ReqRspHandler) handlerClass.newInstance();
				handler.setSynchronous(true);
				handler.setRequestId(getRequestId());
				if (handler instanceof ApplicationAccessor)
					return handler.process(objectOperation, mapDescript);
				else
					handler.process(objectOperation, mapDescript);
			} catch (Throwable e) {
				retriableException = e;
				break;
			}
		}

		if (retriableException != null) {
			if (retriableException instanceof AdapterException)
				throw (AdapterException) retriableException;
			else if (retriableException instanceof DataException)
				throw (DataException) retriableException;
			else throw new Exception(retriableException);
		}

		if (DebuggingLog.willPrintDetailedInfo())
			DebuggingLog.printDetailedInfo(logPfx + "END.");

		// Reached when the chain finishes without failure and holds no ApplicationAccessor,
		// including when it is empty.
		return null;
	}

	private LinkedList mHandlerClasses;

}
