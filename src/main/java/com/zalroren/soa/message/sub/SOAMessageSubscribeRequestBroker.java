/*
 * Turns an incoming string into a request object and filters and optionally transforms it before
 * running the subclass business logic. For synchronous requests it then marshals a response object
 * back to a string. handle fixes the order: transformBeforeMarshal, parseRequest, handleRequest,
 * then doBuildResponseMessage. The request object, the response object and a capped list of status
 * messages live in fields shared with the business logic. The request and response classes are
 * loaded by name from the mapping description through the repository deployer's class loader.
 * Inside handleRequest, synchronous failures become a failure status on the response object, while
 * most asynchronous failures are rethrown as SOAException.
 */
package com.zalroren.soa.message.sub;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.exceptions.ApplicationProcessingException;
import com.zalroren.base.exceptions.ErrorStatus;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.ObjectFunctions;
import com.zalroren.base.util.ResLoader;
import com.zalroren.soa.deployment.RepositoryDeployer;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.castormodels.base.SoaRequestPayloadType;
import com.zalroren.soa.message.castormodels.base.SoaResponsePayloadType;
import com.zalroren.soa.message.castormodels.base.StatusMessage;
import com.zalroren.soa.message.castormodels.base.StatusMessages;
import com.zalroren.soa.message.castormodels.base.XMLMappingDescription;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * SOA消息服务请求消息订阅处理器，实现了与消息框架相关的请求订阅处理逻辑，
 * 且本处理器采用Castor将从即时消息队列中订阅到的请求消息及发送相应消息所使用的对象模型类的对象。
 * <ol>
 * <li>在请求消息的过滤与业务处理时，本类使用IFilter接口进行过滤，使用ITransform接口进行消息转换</li>
 * </ol>
 *
 */
public abstract class SOAMessageSubscribeRequestBroker extends
		SubscribeRequestBroker implements ISubscribeRequestBroker {
   
	/**
	 * Created lazily from the mapping's response class. handleRequest sets its status code, and
	 * doBuildResponseMessage marshals it.
	 */
	private SoaResponsePayloadType responseMessageObject;

	private SoaRequestPayloadType requestMessageObject;
	
	/**
	 * Created on first use, but attached to the response only by setFailureResponse.
	 */
	private StatusMessages statusMessages;
	
	/**
	 * Caps the status list: when five entries are already present, a sixth addStatusMessage call
	 * does nothing.
	 */
	public static final int maxStatusMessages=5;
	/**
	 * 本类模板方法，用于获取该类动态代理对象所使用的业务操作响应处理对象的模型对象。
	 * 
	 * @return
	 */
	public SoaResponsePayloadType createNewResponseObject() {
		// Instantiates the response class by reflection through its no-argument constructor. On
		// any failure the error is only logged and the field keeps its previous value, which is
		// null on first use. That null is what the checks in handleRequest and setFailureResponse
		// detect.
		try {
			responseMessageObject = (SoaResponsePayloadType) ResLoader
					.getClassForName(
							getMappingDescription().getRespClassName(),
							RepositoryDeployer.getInstance().getClassLoader())
					.newInstance();
		} catch (Exception e) {
			ResSystem.getLog().reportException(e,e.getLocalizedMessage());
		}
		return responseMessageObject;
	}

	/**
	 *  获取该类动态代理对象所使用的业务操作响应对象
	 * 
	 * @return
	 */
	public SoaResponsePayloadType getResponseMessageObject() {
		// Creation is retried on every call while the field is still null.
		if (responseMessageObject == null) {
			responseMessageObject = createNewResponseObject();
		}
		return responseMessageObject;
	}

	/**
	 * @param responseMessageObject
	 */
	public void setResponseMessageObject(
			SoaResponsePayloadType responseMessageObject) {
		this.responseMessageObject = responseMessageObject;
	}

	/**
	 * @return
	 */
	public SoaRequestPayloadType getRequestMessageObject() {
		return requestMessageObject;
	}

	/**
	 * @param requestMessageObject
	 */
	public void setRequestMessageObject(
			SoaRequestPayloadType requestMessageObject) {
		this.requestMessageObject = requestMessageObject;
	}

	/**
	 * 框架模板方法，用于处理本类动态代理对象 
	 * 
	 * @param message
	 * @return
	 */
	public String handle(String message) throws SOAException {
		// A transform failure is reported as a bad-payload error, and a parse failure as a marshal
		// error, before handleRequest is reached.
		try {
			ITransform t = getTransform();
			if (t != null) {
				t.setTransName(getClass().getName());
				message = t.transformBeforeMarshal(message);
			}
		} catch (Exception e) {
			ResSystem.getLog().reportException(e,e.getLocalizedMessage());
			throw SOAException.forBadPayloadError(e.getLocalizedMessage());
		}
		try {
			setRequestMessageObject(parseRequest(message));
		} catch (Exception me) {
			// Logs the cause because parseRequest wraps the real failure in a MarshalException.
			ResSystem.getLog().reportException(me.getCause(),"parse request message failed.");
			throw SOAException.forMarshalError(me.getLocalizedMessage());
		}
		handleRequest();
		String responseMessage=null;
		// Only synchronous requests build a response string; asynchronous ones return null.
		if(isSynchronous()){
			try {
				responseMessage=doBuildResponseMessage();
			} catch (MarshalException e) {
				ResSystem.getLog().reportException(e,e.getLocalizedMessage());
				throw SOAException.forMarshalError(e.getLocalizedMessage());
			} catch (ValidationException e) {
				
				ResSystem.getLog().reportException(e,e.getLocalizedMessage());
				throw SOAException.forValidationError(e.getLocalizedMessage());
			}
		}
		return responseMessage;
	}

	/**
	 * unmarshal request payload
	 * @param message
	 * @return
	 * @throws Exception
	 */
	protected SoaRequestPayloadType unmarshalRequestPayload(String message)
			throws Exception {
		// The mapped request class must expose a public static unmarshal(Reader) method; it is
		// invoked with a null target, so an instance method would fail.
		Class beanClass = ResLoader.getClassForName(
				((XMLMappingDescription) getMappingDescription())
						.getReqClassName(), RepositoryDeployer.getInstance()
						.getClassLoader());
		Class[] paramTypes = { Reader.class };
		Object[] args = { new StringReader(message) };
		Method method = beanClass.getMethod("unmarshal", paramTypes);
		return (SoaRequestPayloadType) method.invoke(null, args);
	}

	/**
	 * @param message
	 * @return
	 * @throws Exception
	 */
	protected SoaRequestPayloadType parseRequest(String message)
			throws Exception {
		final String methodName = "SOAMessageSubscribeRequestBroker::parseRequest() - ";
		DebuggingLog.printDetailedInfo(methodName + "START");
		SoaRequestPayloadType returnValue = null;
		try {
			// isSerializable selects Java deserialization of the string instead of unmarshalling
			// through the mapped class.
			if (isSerializable()) {
				returnValue = (SoaRequestPayloadType) ObjectFunctions.deSerialized(message,
						RepositoryDeployer.getInstance().getClassLoader());
			} else {
				returnValue = unmarshalRequestPayload(message);
			}
		} catch (Exception e) {
			// Any failure is wrapped, so handle always reports a parse problem as a marshal error.
			throw new MarshalException(e);
		}
		DebuggingLog.printDetailedInfo(methodName + "END");
		return returnValue;
	}

	/**
	 * @return
	 * @throws MarshalException
	 * @throws ValidationException
	 */
	protected String doBuildResponseMessage() throws MarshalException,
			ValidationException,SOAException {
		final String methodName = "SOAMessageSubscribeRequestBroker::doBuildResponseMessage() - ";
		DebuggingLog.printDetailedInfo(methodName + "START");
		String returnValue = null;
		// Mirrors parseRequest: the same isSerializable flag selects serialization or marshal()
		// for the response object.
		if (isSerializable()) {
			try {
			returnValue = ObjectFunctions.serialized(getResponseMessageObject(),
					RepositoryDeployer.getInstance().getClassLoader());
			} catch (Exception e) {
				throw new MarshalException(e);
			}
		} else {
			try {
				// In the marshal path a null response object yields a null response string rather
				// than an exception.
				if(getResponseMessageObject()!=null){
					StringWriter sw = new StringWriter();
					getResponseMessageObject().marshal(sw);
					returnValue = sw.getBuffer().toString();
				}
				} catch (Exception e) {
					throw new MarshalException(e);
				}
		}
		if (DebuggingLog.willPrintDetailedInfo()) {
			DebuggingLog.printDetailedInfo(methodName + "END");
		}
		return returnValue;
	}

	/**
	 * 过滤失败时，由过滤器根据响应对象构建响应消息
	 * 
	 * @throws Exception
	 */
	protected void doBuildValidateResultResponse() throws Exception {
		// The filter's return value is ignored, so the filter must write its result into the
		// response object it is given.
		IFilter filter = getFilter();
		if (filter != null) {
			filter.doBuildResponseMessage(getResponseMessageObject());
		}
	}

	protected boolean isSynchronous() {
		return getRequestMessage().isSynchronous();
	}
	
	protected StatusMessages getStatusMessages(){
		if(statusMessages==null){
		  setStatusMessages(new StatusMessages());
		}
		return statusMessages;
	}
	
	protected void setStatusMessages(StatusMessages statusMessages){
		this.statusMessages=statusMessages;
	}
	
	/**
	 * Adds a status entry from free text and a code, subject to the maxStatusMessages cap.
	 */
	public void addStatusMessage(String messageText,String messageCode ){
		if(getStatusMessages().getStatusMessageCount()<maxStatusMessages){
			StatusMessage sm=new StatusMessage();
			sm.setStatusMessageCode(messageCode);
			sm.setStatusMessageText(messageText);
			getStatusMessages().addStatusMessage(sm);
		}
	}
	
	/**
	 * Same as the text variant, but takes the code and the Chinese description from an
	 * ErrorStatus.
	 */
	public void addStatusMessage(ErrorStatus es ){
		if(getStatusMessages().getStatusMessageCount()<maxStatusMessages){
			StatusMessage sm=new StatusMessage();
			sm.setStatusMessageCode(es.getErrorID());
			sm.setStatusMessageText(es.getChineseDescription());
			getStatusMessages().addStatusMessage(sm);
		}
	}
	
	
	/**
	 * Filters the parsed request object, then either lets the filter fill the response or
	 * transforms the request and runs invokeBusinessLogic. For synchronous requests the response
	 * is marked with status 0 on success or 1 on failure.
	 */
	public void handleRequest() throws SOAException {
		final String methodName = "SOAMessageSubscribeRequestBroker::handleRequest() - ";
		DebuggingLog.printDetailedInfo(methodName + "START");
		try {
			IFilter filter = getFilter();
			boolean validRez = true;
			if (filter != null) {
				DebuggingLog.printDetailedInfo(methodName
						+ " filter validate begin.");
				validRez = filter.doFilter(getRequestMessageObject());
				DebuggingLog.printDetailedInfo(methodName
						+ " filter validate end.");
				DebuggingLog.printUltraDetailedInfo(methodName
						+ "filter result is " + validRez);
			}
			// Checked before business logic runs. If creation failed, the MarshalException leads
			// to handleMarshalFailure, whose setFailureResponse finds the response still null and
			// throws a marshal SOAException.
			if (isSynchronous()&&getResponseMessageObject()==null) {
				throw new MarshalException(
						"create response payload is failure.");
			}
			if (!validRez) {
				if (isSynchronous()) {
					DebuggingLog.printDetailedInfo(methodName
							+ " unvalidation filter process begin.");
					doBuildValidateResultResponse();
					// A filter rejection still gets status 0 after the filter has filled the
					// response.
					setSuccessResponse();
					DebuggingLog.printDetailedInfo(methodName
							+ " unvalidation filter process end.");
				} 
			} else {
				DebuggingLog.printDetailedInfo(methodName
						+ "transform message after filter begin.");
				ITransform t = getTransform();
				if (t != null) {
					
					// transformAfterFilter must return a SoaRequestPayloadType, and that result
					// becomes the object returned by getRequestMessageObject during
					// invokeBusinessLogic.
					setRequestMessageObject((SoaRequestPayloadType) t
							.transformAfterFilter(getRequestMessageObject()));
				}
				DebuggingLog.printDetailedInfo(methodName
						+ "transform message after filter end.");
				DebuggingLog.printDetailedInfo(methodName
						+ "handle message begin.");
				invokeBusinessLogic();
				DebuggingLog.printDetailedInfo(methodName
						+ "handle message end.");
				// Success is set only after business logic returns without throwing; any exception
				// lands in a catch below instead.
				if (isSynchronous()) {
					setSuccessResponse();
				}
			}
		} catch (ApplicationProcessingException ape) {
			// In both modes an ApplicationProcessingException is recorded and logged, not
			// rethrown. Only synchronous requests also get the failure status.
			ErrorStatus es = ape.getErrorStatus();
			addStatusMessage( es);
			ResSystem.getLog().reportException(ape,
new StringBuilder().append(methodName).append("ApplicationProcessingException thrown: with ErrorCode: ").append(ResSystem.lineSeparator).append(es.getErrorID()).append(" ErrorMessage: ").append(es.getChineseDescription()).toString());
			if(isSynchronous()){
				setFailureResponse();
			}
		} catch (ValidationException e) {
			// The specific Castor exceptions are caught before the general Exception handler;
			// reordering the handlers would route them to the generic SOA-100 path.
			if (isSynchronous()) {
				handleValidationFailure(e);
			} else {
				ResSystem.getLog().reportException(e, e.getLocalizedMessage());
				throw SOAException.forValidationError(e.getLocalizedMessage());
			}
		} catch (MarshalException e) {
			if (isSynchronous()) {
				handleMarshalFailure(e);
			} else {
				ResSystem.getLog().reportException(e, e.getLocalizedMessage());
				throw SOAException.forMarshalError(e.getLocalizedMessage());
			}
		}catch (Exception  e){
			if (isSynchronous()) {
				handleGeneralFailure(e);
			} else {
				ResSystem.getLog().reportException(e, e.getLocalizedMessage());
				throw SOAException.forMiscError(e.getLocalizedMessage());
			}
		} finally {
			// The END entry is logged on every exit, including rethrows.
			DebuggingLog.printDetailedInfo(methodName + "END");
		} 
	}

	/**
	 * 处理由系统业务处理过程中产生的MarshalException异常
	 * 记录状态消息并将响应对象设为失败状态。
	 * 
	 * @param e
	 */
	private void handleMarshalFailure(MarshalException e) throws SOAException {
		// Records code SOA-101 with the exception text and marks the response as failed.
		ResSystem.getLog().
			reportException(e,new StringBuilder().
			    append("SOAMessageSubscribeRequestBroker::handleRequest() - Marshal Exception thrown:").
			    append(e.getLocalizedMessage()).toString());
		addStatusMessage(e.getLocalizedMessage(),
				"SOA-101");
		setFailureResponse();
	}

	/**
	 * 处理由系统业务处理过程中产生的普通Exception异常
	 * 记录状态消息并将响应对象设为失败状态。
	 * 
	 * @param e
	 */
	private void handleGeneralFailure(Exception  e) throws SOAException {
		// Records code SOA-100 for any other exception and marks the response as failed.
		ResSystem.getLog().
			reportException(e,new StringBuilder().
			    append("SOAMessageSubscribeRequestBroker::handleRequest() - Marshal Exception thrown:").
			    append(e.getLocalizedMessage()).toString());
		addStatusMessage(e.getLocalizedMessage(),
				"SOA-100");
		setFailureResponse();	
	}

	
	/**
	 * 处理由系统业务处理过程中产生的ValidationException异常
	 * 记录状态消息并将响应对象设为失败状态。
	 * 
	 * @param e
	 */
	private void handleValidationFailure(ValidationException e) throws SOAException {
		// Records code SOA-112 for validation errors and marks the response as failed.
		ResSystem.getLog().
			reportException(e,new StringBuilder().
			    append("SOAMessageSubscribeRequestBroker::handleRequest() - Validation Exception thrown:").
			    append(e.getLocalizedMessage()).toString());
		addStatusMessage(e.getLocalizedMessage(),
				"SOA-112");
		setFailureResponse();	
	}
	/**
	 * 将响应对象设为失败状态，并附加状态消息；无法创建响应对象时抛出SOAException
	 * 
	 * 
	 */
	private void setFailureResponse() throws SOAException {
		// Without a response object the status cannot be stored, so the failure escalates to a
		// marshal SOAException.
		if (getResponseMessageObject() == null) {
			throw SOAException.forMarshalError("create response payload is failure.");
		}
	    getResponseMessageObject().setStatusCode(failureStatusCode);
		getResponseMessageObject().setStatusMessages(getStatusMessages());
	}
	
	private void setSuccessResponse(){
	    // Assumes a response object exists. Both callers run only for synchronous requests, after
	    // the null check in handleRequest.
	    getResponseMessageObject().setStatusCode(successStatusCode);
	}
}
