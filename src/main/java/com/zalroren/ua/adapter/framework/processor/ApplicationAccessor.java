/*
 * Serves one request for a business-object mapping. It builds the request and response models from
 * the request string, runs each method of the business object through the connector on a
 * connection from ConnectionManager, folds object results back into the business object and keeps
 * status results. For synchronous calls whose result type is object, it then marshals the object
 * and applies the response transform to produce the reply string. The caller sets the request id
 * and the synchronous flag before calling process, and the response payload and status messages
 * are held in fields between the steps of building a reply.
 */
package com.zalroren.ua.adapter.framework.processor;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.ResLoader;
import com.zalroren.soa.deployment.RepositoryDeployer;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.castormodels.base.BOMappingDescription;
import com.zalroren.soa.message.castormodels.base.MappingDescription;
import com.zalroren.soa.message.castormodels.base.SoaResponsePayloadType;
import com.zalroren.soa.message.castormodels.base.StatusMessage;
import com.zalroren.soa.message.castormodels.base.StatusMessages;
import com.zalroren.ua.adapter.connectors.app.Connection;
import com.zalroren.ua.adapter.connectors.app.ConnectorFactory;
import com.zalroren.ua.adapter.exceptions.DataException;
import com.zalroren.ua.adapter.exceptions.TransformException;
import com.zalroren.ua.adapter.framework.base.BusinessObject;
import com.zalroren.ua.adapter.framework.base.FieldValueMap;
import com.zalroren.ua.adapter.framework.base.ResultInstance;
import com.zalroren.ua.adapter.framework.base.Status;
import com.zalroren.ua.adapter.framework.base.Statuses;
import com.zalroren.ua.adapter.framework.base.TransformProcessor;

import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

public class ApplicationAccessor extends AdapterConfig implements ReqRspHandler
{

  private StatusMessages statusMessages = null;
  private SoaResponsePayloadType responsePayload = null;
  private boolean synchronous = false;
  private String requestId = null;

  public ApplicationAccessor()
  {
    
  }
  
  public void init() throws DataException
  {
   
  }

  /**
   * 执行请求中业务对象的所有方法;同步且返回业务对象时,返回序列化后的响应.
   */
  public String process(String requestString, MappingDescription description) throws Exception
  {
    DebuggingLog.printDetailedInfo("ApplicationAccessor::process(...) -------- START");
    //创建SOA对象，获得业务对象
    SOABORequest soaRequest = (SOABORequest)SOAModelGenerator.buildSOABORequest(requestString, (BOMappingDescription)description);
    //创建SOA响应，设定变量转换参数和返回类型
    SOABOResponse soaResponse = (SOABOResponse)SOAModelGenerator.buildSOABOResponse(soaRequest, (BOMappingDescription)description);
    //获取业务对象，方法和连接数
    BusinessObject bo = soaRequest.getRequestObject();
    // The same request id, read from the field the caller set beforehand, is stamped on both the
    // business object and the request model.
    bo.setRequestId(getRequestId());
    soaRequest.setRequesterId(getRequestId());
    int methodCount = bo.getAllMethods().length;
    boolean session = bo.isSession();
    //轮询执行方法
    Connection conn = null;
    try {
      for (int i = 0; i < methodCount; i++)
      {
        //如果是无状态，则每次都获得新的连接
        if (!session || i == 0)
        {
          // For a stateless object a new connection is obtained on every pass. With a session,
          // only the first pass obtains one and later methods reuse it, so three methods cost
          // three process/recycle pairs when stateless but one of each with a session.
          // ConnectionManager.process leaves the connection on soaRequest, where it is read back.
          ConnectionManager.process(soaRequest, soaResponse);
          conn = soaRequest.getConnection();
        }
      
        ResultInstance result = ConnectorFactory.getConnector().execute(conn,bo);

        //判断方法运行结果
        if (result.isSuccess())
        {
          // An object result must itself be a FieldValueMap, since it is cast to one and applied
          // to the business object's request object and variables.
          if ("object".equalsIgnoreCase(result.getType()))
          {
            //Ojbect类型，获得处理结果，并更新BO
            TransformProcessor.updateBusinessObject(bo, (FieldValueMap)result);
          }
          else if ("status".equalsIgnoreCase(result.getType()))
          {
            // Status results are kept only for synchronous calls; otherwise they are dropped.
            if (getSynchronous())
            //Status类型，面向最终用户写Status到StatusMessages中
              {
                soaResponse.getStatuses().addStatus((Status)result);
              }
          }
        }
        else
        {
          // A failed method stops the loop at once, and the finally block still recycles the
          // connection held at that point.
          throw new DataException(result.getMessage(), DataException.DATA_EXECUTION_ERROR);

        }

        //如果是无状态，则每次都回收连接
        if (!session)
        {
          ConnectionManager.recycle(conn);
          // Clearing conn after a stateless recycle stops the finally block from recycling the
          // same connection a second time.
          conn = null;
        }

        //移动到下一个方法
        if (bo.hasNextMethod())
        {
          // The guard keeps the cursor from moving past the end after the last method.
          bo.moveToNextMethod();
        }

      }
    } finally {
      //回收连接（有状态时的连接，或失败时尚未回收的连接）
      if (conn != null)
      {
        ConnectionManager.recycle(conn);
      }
    }
    
    // The reply stays null unless the call is synchronous and the result type is object.
    String soaResponseObject = null;
    //如果同步且返回的是业务对象，则获得结果，构造SOAResponse
    if (getSynchronous() && "object".equalsIgnoreCase(soaResponse.getResultType()))
    {
      soaResponse.setRspObject(bo.getReqObject());
      setResponsePayload(newResponsePayload(description));
      soaResponseObject = buildResponse(soaResponse);
    }
    DebuggingLog.printDetailedInfo("ApplicationAccessor::process(...) -------- END");
    
    return soaResponseObject;
  }
  
  /**
   * Loads the response class named in the mapping through the repository deployer's class loader
   * and creates it with its no-argument constructor. Any failure, including a class that is not a
   * SoaResponsePayloadType, is logged and rethrown as a configuration error.
   */
  protected SoaResponsePayloadType newResponsePayload(MappingDescription description) throws SOAException
  {
    final String proc = "HandlerManager::createNewResponsePayload() - ";
    SoaResponsePayloadType soaResponse = null;
    String responseName = description.getRespClassName();
    try
    {
      //获取用于响应消息的类
      soaResponse =
        (SoaResponsePayloadType)
        ResLoader.getClassForName(responseName, RepositoryDeployer.getInstance().getClassLoader()).newInstance();

    } catch (Exception e)
    {
      String message =
        proc
        + "while looking for response class from config file...,"
        + "Unexpected expection. Response Class Name:" + responseName;
      ResSystem.getLog().reportException(e, message);
      throw SOAException.forConfigurationError(message);
    }
    return soaResponse;
  }

  /**
   * Copies the return code and text of each status into a status message, creating the holder on
   * first use and stopping once it holds MAX_NUM_STATUS_MESSAGES entries. Messages stay in the
   * field across calls, so if the cap were 10 and 8 messages were already held, five new statuses
   * would add only two.
   */
  protected void addStatusMessages(Statuses allStatuses)
  {
    Status statusArray[] = allStatuses.getAllStatus();
    StatusMessage statusMsg;
    if (getStatusMessages() == null)
    {
      statusMessages = new StatusMessages();
    }
    
    for (int i = 0; i < statusArray.length;)
    {
      if (getStatusMessages().getStatusMessageCount() >= MAX_NUM_STATUS_MESSAGES)
      {
        break;
      }
      statusMsg = new StatusMessage();
      statusMsg.setStatusMessageCode(statusArray[i].getReturnCode());
      statusMsg.setStatusMessageText(statusArray[i].getReturnMessage());
      getStatusMessages().addStatusMessage(statusMsg);

      i++;
    }
  }

  protected StatusMessages getStatusMessages()
  {
    return statusMessages;
  }

  protected SoaResponsePayloadType getResponsePayload()
  {
    return responsePayload;
  }

  protected void setResponsePayload(SoaResponsePayloadType aPayload)
  {
    responsePayload = aPayload;
  }

  /**
   * For result type object, marshals the response object and passes the XML through the response
   * transform. Otherwise it builds a status reply, which needs setResponsePayload to have been
   * called first because the payload is read without a null check.
   */
  protected String buildResponse(SOAResponse response) throws
    SOAException,
    TransformException,
    MarshalException,
    ValidationException
  {
    final String proc = "ApplicationManager::dobuildResponse() - ";
    if (DebuggingLog.willPrintInformation())
    {
      DebuggingLog.printInformation(proc + "---------- START");
    }
    String marshalledResponse = null;
    SOABOResponse soaBOResponse = (SOABOResponse)response;
    
    /*
     * 返回业务对象时，序列化后进行转换
     */
    if ("object".equalsIgnoreCase(soaBOResponse.getResultType()))
    {
      String boResponseObject = marshalObjectResponse(soaBOResponse.getRspObject());

      if (DebuggingLog.willPrintDetailedInfo())
      {
        DebuggingLog.printDetailedInfo(proc + "Response BO Message before transforming:" + boResponseObject);
      }
      marshalledResponse = TransformManager.transform(soaBOResponse.getTransform(), boResponseObject);
      if (DebuggingLog.willPrintInformation())
      {
        DebuggingLog.printInformation(proc + "---------- END");
      }
      return marshalledResponse;
    }

    /*
     * 否则返回状态信息
     */
    addStatusMessages(soaBOResponse.getStatuses());
    getResponsePayload().setStatusCode(SUCCESS);
    getResponsePayload().setStatusMessages(getStatusMessages());

    if (DebuggingLog.willPrintInformation())
    {
      DebuggingLog.printInformation(proc + "---------- END");
    }
    marshalledResponse = marshalResponse();
    return marshalledResponse;
  }
  
  //Marshalling the response object as an xml string
  protected String marshalResponse()
    throws ValidationException,
    MarshalException
  {
    
    // With no payload set there is nothing to marshal, so null is returned rather than an empty
    // document.
    if (getResponsePayload() == null)
    {
      return null;
    }
    StringWriter sw = new StringWriter();
    getResponsePayload().marshal(sw);
    return sw.getBuffer().toString();
  }

  /**
   * Looks up a public marshal(Writer) method on the object's runtime class and calls it to write
   * XML into a StringWriter. A null object yields null, and a missing method or a failure while
   * marshalling is logged and rethrown as a miscellaneous SOAException.
   */
  private String marshalObjectResponse(Object responseObject) throws SOAException
  {
    final String proc = "ApplicationManager::marshalObjectResponse() - ";
    if (responseObject == null)
    {
      return null;
    }
    StringWriter sw = new StringWriter();
    Class candidate = responseObject.getClass();
    try
    {
      Class[] fixedXmlArgType = { Writer.class };
      Method s = candidate.getMethod("marshal", fixedXmlArgType);
      Object[] fixedXmlArg = { sw };
      s.invoke(responseObject, fixedXmlArg);
      return sw.getBuffer().toString();
    }
    catch (Exception e)
    {
      String message =
        proc
        + "while mashalling response object...,"
        + "Unexpected expection. Object Name:" + candidate.getName();
      ResSystem.getLog().reportException(e, message);
      throw SOAException.forMiscError(message);
    }
  }
  public void setSynchronous(boolean synchronous)
  {
    this.synchronous = synchronous;
  }
  public boolean getSynchronous()
  {
    return synchronous;
  }
  public String getRequestId()
  {
    return requestId;
  }
  public void setRequestId(String requestId)
  {
    this.requestId = requestId;
  }
}
