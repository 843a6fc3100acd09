/*
 * Processes a raw string without mapping it to a Castor model. handle stores the message,
 * handleRequest runs it through transformBeforeMarshal, the subclass's parseMessage, the filter
 * and either the filter's response builder or invokeBusinessLogic. handle then returns the
 * response string. The filter, router and transform are created lazily as DefaultFilter, RouterMap
 * and XsltTransform when none was set. A rejection builds a response whether or not the request is
 * synchronous. Every failure is rethrown as SOAException.
 */
package com.zalroren.soa.message.sub;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.exceptions.ApplicationProcessingException;
import com.zalroren.base.exceptions.ErrorStatus;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.soa.message.SOAAMFMessageRequestBroker;
import com.zalroren.soa.message.SOAException;

/**
 * SOA消息服务请求消息订阅处理器，实现了与消息框架相关的请求订阅处理逻辑，
 * 且本处理器不同于SOAMessageSubscribeRequestBroker直接采用Castor将消息转换为对象，
 * 而是采用流处理的方式，直接将消息基于格式进行处理，而不构建以对象模型的逻辑处理对象。
 * 
 */
public abstract class StreamMessageSubscribeRequestBroker extends
		SOAAMFMessageRequestBroker implements ISubscribeRequestBroker {

	/**
	 * Set by the filter on rejection or by the subclass; handle returns it as the result.
	 */
	private String responseMessage;

	private IFilter filter;

	private IRouteFinder routerFinder;

	private ITransform transform;

	/**
	 * @return
	 */
	public IFilter getFilter() {
		// Because a null field is replaced by a default, this getter never returns null, so the
		// filter null check in handleRequest always passes.
		if (filter == null) {
			filter = new DefaultFilter();
		}
		return filter;
	}

	/**
	 * @return
	 */
	public IRouteFinder getRouter() {
		// Same lazy default as the filter: setRouter(null) makes the next call create a new
		// RouterMap.
		if (routerFinder == null) {
			routerFinder = new RouterMap();
		}
		return routerFinder;
	}

	/**
	 * @param filter
	 */
	public void setFilter(IFilter filter) {
		this.filter = filter;
	}

	/**
	 * @param tr
	 */
	public void setRouter(IRouteFinder tr) {
		this.routerFinder = tr;
	}

	/**
	 * @param t
	 */
	public void setTransform(ITransform t) {
		transform = t;
	}

	/**
	 * @return
	 */
	public ITransform getTransform() {
		// With this default the transform steps in handleRequest always run, unless a subclass
		// overrides the getter.
		if (transform == null) {
			transform = new XsltTransform();
		}
		return transform;
	}

	/**
	 * @return
	 */
	protected String getResponseMessage() {
		return responseMessage;
	}

	/**
	 * @param aMessage
	 */
	protected void setResponseMessage(String aMessage) {
		responseMessage = aMessage;
	}

	public String handle(String aMessage) throws SOAException{
		setRequestMessage(aMessage);
		handleRequest();
		return getResponseMessage();
	}

	public void handleRequest() throws SOAException {
		final String methodName = "StreamMessageSubscribeRequestBroker::handleRequest() - ";
		String message = getRequestMessage();
		try {
			Object messageObj = null;
			ITransform t = getTransform();
			if (t != null) {
				t.setTransName(getClass().getName());
				// The transformed text is stored back so that a later getRequestMessage call,
				// including the one in doBuildValidateResultResponse, sees it.
				message = t.transformBeforeMarshal(message);
				setRequestMessage(message);
			}
			DebuggingLog.printDetailedInfo(methodName + "parse message begin.");
			// The parsed object is used only by the filter and transformAfterFilter.
			messageObj = parseMessage(message);
			DebuggingLog.printDetailedInfo(methodName + "parse message end.");
			IFilter filter = getFilter();
			boolean validRez = true;
			if (filter != null) {
				DebuggingLog.printDetailedInfo(methodName
						+ " filter validate begin.");
				validRez = filter.doFilter(messageObj);
				DebuggingLog.printDetailedInfo(methodName
						+ " filter validate end.");
				DebuggingLog.printUltraDetailedInfo(methodName
						+ "filter result is " + validRez);
			}
			if (!validRez) {
				DebuggingLog.printDetailedInfo(methodName
						+ " unvalidation filter process begin.");
				// Runs for synchronous and asynchronous messages alike.
				doBuildValidateResultResponse();
				DebuggingLog.printDetailedInfo(methodName
						+ " unvalidation filter process end.");
			} else {
				DebuggingLog.printDetailedInfo(methodName
						+ "transform message after filter begin.");
				if (t != null) {
					// The returned value is discarded, so this step has effect only by changing
					// messageObj itself.
					t.transformAfterFilter(messageObj);
				}
				DebuggingLog.printDetailedInfo(methodName
						+ "transform message after filter end.");
				DebuggingLog.printDetailedInfo(methodName
						+ "handle message begin.");
				invokeBusinessLogic();
				DebuggingLog.printDetailedInfo(methodName
						+ "handle message end.");
			}
		} catch (ApplicationProcessingException ape) {
			// Rethrown as an application-processing error whose text is the error id followed by
			// the Chinese description.
			ErrorStatus es = ape.getErrorStatus();
			ResSystem.getLog().reportException(ape, methodName + "ApplicationProcessingException thrown: with ErrorCode: "
						+ ResSystem.lineSeparator
						+ es.getErrorID()
						+ " ErrorMessage: " + es.getChineseDescription());
			throw SOAException.forApplicationProcessingError(es.getErrorID() + " " + es.getChineseDescription());
		} catch (Exception e) {
			ResSystem.getLog().reportException(e,e.getLocalizedMessage());
			throw SOAException.forMiscError(e.getLocalizedMessage());
		}
	}

	/**
	 * 解析消息，如果本方法返回一个有效的解析后的消息对象，则该消息对象用于进行filter计算。
	 * 
	 * @param s
	 * @return
	 * @throws ApplicationProcessingException
	 */
	protected abstract Object parseMessage(String s)
			throws ApplicationProcessingException;

	/**
	 * @throws Exception
	 */
	protected abstract void invokeBusinessLogic() throws Exception;

	/**
	 * 过滤失败时，由过滤器根据请求消息构建响应消息
	 */
	protected void doBuildValidateResultResponse() {
		// The filter receives the transformed request string and must return a String; any other
		// type raises ClassCastException.
		IFilter filter = getFilter();
		if (filter != null) {
			setResponseMessage((String) filter.doBuildResponseMessage(getRequestMessage()));
		}
	}

}
