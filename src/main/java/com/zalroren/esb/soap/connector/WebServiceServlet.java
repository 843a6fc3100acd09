/*
 * Serves HTTP requests for one configured application key, either by handing them to the Axis2
 * servlet engine or by packing each request into a serialized message for a configured dispatch
 * policy and writing back the deserialized response. init(ServletConfig) reads the key and reads
 * the "UseWSEngine" flag for it. It finds the policy class through numbered "ClassN" entries and
 * initializes that class as an AutomationAppProcessor with parameters from "Key1". As a servlet
 * filter, the same class reads the key in its own init and times the wrapped chain into the shared
 * ListenerStatistics. Unless the container parameter is "jetty", init creates those statistics and
 * starts a daemon HttpContainerShutdown thread, which destroy signals and then waits for.
 */
package com.zalroren.esb.soap.connector;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.ObjectFunctions;
import com.zalroren.base.util.ResLoader;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.esb.appserver.common.AutomationAppProcessor;
import com.zalroren.esb.base.AccessProfile;
import com.zalroren.esb.base.ListenerStatistics;
import com.zalroren.esb.startup.HttpContainerShutdown;
import com.zalroren.soa.deployment.RepositoryDeployer;
import com.zalroren.soa.message.SOAHttpMessageDispatchPolicy;
import com.zalroren.soa.message.SOAMessageLibraryConstants;
import com.zalroren.soa.message.ws.WSDLUtil;
import com.zalroren.soa.message.wsproxy.WSProxyFactory;
import org.apache.axis2.transport.http.AxisServlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wsdl.Definition;

public class WebServiceServlet
  extends AxisServlet
  implements SOAMessageLibraryConstants, Filter
{
  private static final long serialVersionUID = -9055095980702270465L;
  private static final String nodeTypeMessageBroker="MB";
  private static final String messageBrokerClassesSection="MessageBroker Application Classes";
  private static final String uAdapterClassesSection="UAdapter Application Classes";
  private static final String appRegistryKeyParam = "AppRegistryKey";
  private static final String appContainerParam="RESAppContainer";
  private static final String wsUriAttribute="WSURI";
  private static final int statusOk=0;
  private static final String connectorPoolNameAttribute="connectorPoolName"; 
  private static final String statusCodeAttribute="statusCode"; 
  /**
   * Read once when the class loads, defaulting to empty; only the exact value "wsproxy" makes
   * doGet serve rewritten WSDL instead of calling the dispatch policy.
   */
  private static String dispatchPattern=ResSystem.getConfig().getProperty("Business Domain", "ServiceDispatchPattern", "");
  private static final String wsProxyPattern="wsproxy";
  /**
   * Starts empty so init(ServletConfig) can tell whether a key was already set through setKey or
   * init(FilterConfig) and skip reading it again.
   */
  private String appKey="";
  private boolean useWsEngine;
  /**
   * Set by the first constructor or created by an init method; processRequest and doFilter report
   * into it, so it must be present before requests arrive.
   */
  private ListenerStatistics statistics = null;
  private HttpContainerShutdown shutdownListener = null;
  
  
  public WebServiceServlet(
  ListenerStatistics statistics){
    super();
    this.statistics=statistics;
  }
    
  public WebServiceServlet(){
    super();
  }
  
  protected String getKey()
  {
    return this.appKey;
  }
  
  protected void setKey(String key)
  {
    this.appKey = key;
  }
  
  
  protected boolean isUseWsEngine()
  {
    return this.useWsEngine;
  }
  
  
  /**
   * Matches a query string of exactly "wsdl" in any case, such as "?WSDL", but not "?wsdl&x=1"; it
   * also matches any URI ending in "listServices".
   */
  protected boolean isWsdlRequest(HttpServletRequest request)
  {
    if (("wsdl".equalsIgnoreCase(request.getQueryString()))||(request.getRequestURI().endsWith("listServices")))
      return true;
    return false;
  }
  
  
  protected void setUseWsEngine(boolean useWsEngine)
  {
    this.useWsEngine = useWsEngine;
  }
  
  
  
  /**
   * Looks up the dispatch policy class configured for the given app key.
   * @param appKey
   * @return the class name, or null if none is configured
   */
  private String findDispatchPolicy(String appKey)
  {
    // Scans Class1, Class2, … and stops at the first missing or empty entry, so a gap ends the
    // search even if later entries exist. Each entry is a comma list with the app key first and
    // the class name second. For example, with Class1="Foo,a.B", the key "foo" returns "a.B" and
    // "bar" returns null.
    int i=1;
    
    String serviceNodeType=ResSystem.getConfig().getProperty("Business Domain", "ServiceNodeType");

    while (true)
    {
      String str = null;
      // A node type of "MB" in any case selects the MessageBroker section; any other value,
      // including a missing one, selects the UAdapter section.
      if (nodeTypeMessageBroker.equalsIgnoreCase(serviceNodeType))
        str = ResSystem.getConfig().getProperty(messageBrokerClassesSection,"Class"+i);
      else
        str = ResSystem.getConfig().getProperty(uAdapterClassesSection,"Class"+i);

      if (StringFunctions.isNullOrEmpty(str)) break;
      String[] arr = StringFunctions.asArrayOfStrings(str, ",", false);
      if (appKey.equalsIgnoreCase(arr[0]))
         return arr[1]; 
      
      i=i+1;
    }//end while


    return null;
  }
  
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException
  {
    String methodName = "WebServiceServlet::doPost(..) - ";
    if (DebuggingLog.willPrintDetailedInfo()) {
      DebuggingLog.printDetailedInfo(methodName + "START");
      DebuggingLog.printDetailedInfo(methodName + "use channel: " + getKey());
    }
    
    // In engine mode, the key is passed to Axis2 as the connectorPoolName request attribute; an
    // IOException from Axis2 is logged and not rethrown, so the caller sees a normal return.
    if (isUseWsEngine() ) {
      req.setAttribute(connectorPoolNameAttribute, getKey());
      try {
        super.doPost(req, resp);
      }
      catch (IOException e) {
        ResSystem.getLog().reportException(e, e.getLocalizedMessage());
      }
    } else {
      processRequest(req, resp);
    }
    if (DebuggingLog.willPrintDetailedInfo()) {
      DebuggingLog.printDetailedInfo(methodName + "END");
    }
  }
  
  
  
  private void processRequest(HttpServletRequest req, HttpServletResponse resp) {
    String requestURI = req.getRequestURI();
    try{
      //初始化 
      long[] time = new long[6];
      AccessProfile profile=new AccessProfile();
      profile.setRequesterIP(req.getRemoteAddr());
      // Strips the context path so the profile and the statistics see an application-relative
      // path, for example "/ws/order" with context "/ws" becomes "/order"; replaceFirst treats the
      // context path as a regular expression.
      requestURI=requestURI.replaceFirst(req.getContextPath(), "");
      profile.setRequestURI(requestURI);
      
      time[0]=System.currentTimeMillis();
      
      /*
       * 1. 根据请求构造请求报文
       */       
      HttpRequestMessage reqMessage=buildRequestMessage(req);
      HttpResponseMessage respMessage=null; 
      
      /*
       * 2， 取得请求的appKey，根据appKey找到对应的service
       */
      String dispatchPolicy = findDispatchPolicy(getKey());
      // A new policy instance is loaded and created for every request, using the class name found
      // for this servlet's key.
      SOAHttpMessageDispatchPolicy policy = (SOAHttpMessageDispatchPolicy)ResLoader.getClassForName(dispatchPolicy).newInstance();
      /*
       * 3，序列化请求报文，调用policy.process(reqKey, appkey, profile)，返回resp的key
       */
      String reqKey=ObjectFunctions.serialized(reqMessage);
      String[] appkey=new String[1];
      appkey[0]=getKey();
      
      time[0]=System.currentTimeMillis()-time[0];
      
      time[1]=System.currentTimeMillis();
      // The profile passed here is read again after the call for its success flag.
      String  respKey=policy.process(reqKey, appkey, profile);
      time[1]=System.currentTimeMillis()-time[1];
      
      /*
       * 4 根据respkey，取出对应的响应报文,并response到client
       */
      time[2]=System.currentTimeMillis();
      respMessage=(HttpResponseMessage)ObjectFunctions.deSerialized(respKey);
      
      resp.setContentLength(respMessage.getContentLongth());
      
      Hashtable htHeaders=respMessage.getHeaders();
      Enumeration enumHeader= htHeaders.keys();
      while (enumHeader.hasMoreElements()){
        String key=(String) enumHeader.nextElement();
        String value=(String)respMessage.getHeaders().get(key);
        // A Transfer-Encoding header is not copied; a content-length equal to the body's byte
        // count is sent instead, because the whole body is written in one piece. When there is no
        // body, neither header is added.
        if("Transfer-Encoding".equalsIgnoreCase(key)){
          if(respMessage.getBody()!=null)
            resp.addHeader("content-length", String.valueOf(respMessage.getBody().length));
        }else{
          resp.addHeader(key, value);
        }
      }
      resp.setCharacterEncoding(respMessage.getCharacterEncoding()); 
      byte[] body=respMessage.getBody();
      if(body!=null){
        resp.getOutputStream().write(body);
        resp.flushBuffer();
      }
      
      time[2]=System.currentTimeMillis()-time[2];
      
      // The success flag passed to endTiming comes from the profile after the policy call, not
      // from the HTTP status.
      statistics.endTiming(requestURI, time, profile.isRequestSucc());
      profile=null;
    }catch(Exception ex){
      ResSystem.getLog().reportException(ex, ex.getLocalizedMessage());
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      statistics.incrementNumTxReject(requestURI);
    }
  }

  private HttpRequestMessage buildRequestMessage(HttpServletRequest req) throws IOException {
    HttpRequestMessage reqMessage=new HttpRequestMessage();
    String reqURI=req.getRequestURI();
    reqURI=reqURI.replaceFirst(req.getContextPath(), "");
    reqMessage.setRequestUri(reqURI);
    
    Enumeration enumReqHeader=req.getHeaderNames();
    while(enumReqHeader.hasMoreElements()){
      String headName=(String)enumReqHeader.nextElement();
      String headValue=req.getHeader(headName);
      reqMessage.getHeaders().put(headName, headValue);
    }
    
    Enumeration enumReqParam=req.getParameterNames();
    while(enumReqParam.hasMoreElements()){
      String paramName=(String)enumReqParam.nextElement();
      // getParameter returns only the first value of a parameter that has several values.
      String paramValue=req.getParameter(paramName);
      reqMessage.getParameters().put(paramName, paramValue);
    }
    
    String charSet=req.getCharacterEncoding();
    if(charSet==null)   //如果没有找到编码字符集，则取GBK作为编码
      charSet="GBK";
    reqMessage.setCharSet(charSet);
    
    // Reads the whole body into memory in 1 KB chunks; an empty body gives a zero-length array.
    // The stored content length comes from the request header and is -1 when the length is
    // unknown.
    InputStream input=req.getInputStream();
    ByteArrayOutputStream out=new ByteArrayOutputStream(); 
    byte[] buffs=new byte[1024];
    int ret=0;
    int offset=0;
    while((ret=input.read(buffs))!=-1){
      out.write(buffs,offset,ret);
    }
    reqMessage.setBody(out.toByteArray());
    reqMessage.setContentLength(req.getContentLength());
    return reqMessage;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    String methodName = "WebServiceServlet::doGet(..) - ";
    if (DebuggingLog.willPrintDetailedInfo())
      DebuggingLog.printDetailedInfo(methodName + "START");
    // In engine mode Axis2 answers only WSDL and listServices GETs; every other GET takes the
    // proxy path or the policy path below.
    if ((isUseWsEngine()) && (isWsdlRequest(req))) {
      super.doGet(req, resp);
    } else {
      String strURI = req.getRequestURI();
      strURI = strURI.replaceFirst(req.getContextPath(), "");
      // The proxy path resolves the WSDL location for the relative URI and rewrites its port
      // address to the URL of this request, so clients are pointed back through this servlet. If
      // any step fails, a plain-text note naming the channel and the URI is written instead.
      if (wsProxyPattern.equals(dispatchPattern)) {
      try{
      String address = req.getRequestURL().toString();
      String wsdlLocation=WSProxyFactory.getInstance().resolveEndpoint(strURI);
      Definition d =WSDLUtil.getWSDLDefinition(wsdlLocation);
      d=WSDLUtil.replacePortAddress(d, address);
      WSDLUtil.printWSDL(resp.getOutputStream(), d);
      }catch(Exception ex){
        resp.getWriter().write("Channel: " + getKey() + " works well, the current request URI is "
            + strURI + ",but source accesspoint is wrong or not works!");
        resp.getWriter().close();
      
      }
      }else{
        processRequest(req, resp);
      }
    }
    if (DebuggingLog.willPrintDetailedInfo()) {
      DebuggingLog.printDetailedInfo(methodName + "END");
    }
  }   
  
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException,ServletException
  {
    String methodName = "WebServiceServlet::doFilter(..) - ";
    String requestURI="unknown";
    
    if (DebuggingLog.willPrintDetailedInfo()) {
      DebuggingLog.printDetailedInfo(methodName + "START.");
    }
    
    // Slot 0 times setting the encoding, slot 1 the rest of the chain and slot 2 the reading of
    // the URI attribute.
    long[] time = new long[6];
    time[0]=System.currentTimeMillis();
    
    HttpServletResponse httpResponse = (HttpServletResponse)response;
    // Set before the chain runs so that writers further down use GBK.
    httpResponse.setCharacterEncoding("GBK");
    
    time[0]=System.currentTimeMillis()-time[0];
    
    time[1]=System.currentTimeMillis();
    chain.doFilter(request, response);  
    time[1]=System.currentTimeMillis()-time[1];
    
    time[2]=System.currentTimeMillis();
    // The URI is taken from the WSURI attribute that later code may set; it stays "unknown" when
    // that attribute is missing or empty.
    if(!StringFunctions.isNullOrEmpty((String)request.getAttribute(wsUriAttribute))){
      requestURI=(String)request.getAttribute(wsUriAttribute);
    }
    time[2]=System.currentTimeMillis()-time[2];
    boolean excucteRight=true;
    int statusCode=1;
    // Timing is recorded only when later code set a statusCode attribute; a value of 0 counts as
    // success and any other number as failure. A value that is not a number makes parseInt throw
    // NumberFormatException out of doFilter.
    if(request.getAttribute(statusCodeAttribute)==null)
      excucteRight=false;
    else
      statusCode=Integer.parseInt(String.valueOf(request.getAttribute(statusCodeAttribute)));

    if(excucteRight){
      statistics.endTiming(requestURI, time, statusCode==statusOk?true:false);
    }
    
    if (DebuggingLog.willPrintDetailedInfo()) {
      DebuggingLog.printDetailedInfo(methodName + "END.");
    }
  }

  public void init(FilterConfig config)
    throws ServletException
  {
    String methodName = "WebServiceServlet::init(FilterConfig) - ";
    
    if (DebuggingLog.willPrintDetailedInfo()) {
      DebuggingLog.printDetailedInfo(methodName + "START.");
    }
    
    // The filter cannot start without a key; a missing or empty key is logged and stops
    // initialization.
    setKey(config.getInitParameter(appRegistryKeyParam));
    if(StringFunctions.isNullOrEmpty(getKey())){
      ResSystem.getLog().note(
          "The initializaion parameter(AppRegistryKey) of Filter is Missing. ");
      throw new ServletException(
          "The initializaion parameter(AppRegistryKey) of Filter is Missing. ");
    }
    
    String container=config.getInitParameter(appContainerParam);
    // Any container value other than "jetty", including a missing one, gets its own statistics
    // named "<key>_Listener" and a daemon thread built from the configured work path.
    if((!"jetty".equalsIgnoreCase(container))){
      statistics=new ListenerStatistics();
      String statsName=getKey()+"_Listener"; 
      statistics.setStatsName(statsName);
      String workPath=ResSystem.getConfig().getProperty("System Environment", "WorkPath");
      shutdownListener=new HttpContainerShutdown(workPath,statistics);
      Thread statisticsContainerThread = new Thread(shutdownListener);  
      statisticsContainerThread.setDaemon(true);  
      statisticsContainerThread.start();
      
      if (DebuggingLog.willPrintDetailedInfo()) {
          DebuggingLog.printDetailedInfo(methodName +  "start statistic listener.");
      }
    }
    
    if (DebuggingLog.willPrintDetailedInfo()) {
      DebuggingLog.printDetailedInfo(methodName + " END.");
    }
  }
  
  
  @Override
  public void init(ServletConfig config)
    throws ServletException
  {
    String methodName = "WebServiceServlet::init(ServletConfig) - ";
    
    if (DebuggingLog.willPrintDetailedInfo()) {
      DebuggingLog.printDetailedInfo(methodName + "START.");
    }
    // The key and statistics are set up only when no key is present yet; an instance already keyed
    // goes straight to reading the engine flag.
    if(StringFunctions.isNullOrEmpty(getKey())){
      setKey(config.getInitParameter(appRegistryKeyParam));
      if(StringFunctions.isNullOrEmpty(getKey())){
        ResSystem.getLog().note(
        "The initializaion parameter(AppRegistryKey) of Servlet is Missing. ");
        throw new ServletException(
        "The initializaion parameter(AppRegistryKey) of Servlet is Missing. ");
      }
      
      String container=config.getInitParameter(appContainerParam);
      if((!"jetty".equalsIgnoreCase(container))){
        statistics=new ListenerStatistics();
        String statsName=getKey()+"_Listener"; 
        statistics.setStatsName(statsName);
        String workPath=ResSystem.getConfig().getProperty("System Environment", "WorkPath");
        shutdownListener=new HttpContainerShutdown(workPath,statistics);
        Thread statisticsContainerThread = new Thread(shutdownListener);  
        statisticsContainerThread.setDaemon(true);  
        statisticsContainerThread.start();

      
        if (DebuggingLog.willPrintDetailedInfo()) {
          DebuggingLog.printDetailedInfo(methodName + "start statistic listener.");
        }
      }
    }
      
    // The flag is read from the section named after the key and defaults to false, which selects
    // the policy path.
    setUseWsEngine(ResSystem.getConfig().getBooleanProperty(getKey(), "UseWSEngine", false));
  
    // Startup fails here when no class entry matches the key, so a misconfigured key is caught
    // before any request arrives.
    String serviceClassName = findDispatchPolicy(getKey());
    if (serviceClassName == null) {
      ResSystem.getLog().note(
      "cannot find dispatch policy according to the AppRegistryKey. Pls check configuration. AppKey: " + getKey());
      throw new ServletException("cannot find dispatch policy according to the AppRegistryKey.");
    }
    if (DebuggingLog.willPrintDetailedInfo()) {
      DebuggingLog.printDetailedInfo(methodName + "current app registry key: " + getKey());
      DebuggingLog.printDetailedInfo(methodName + "find the dispatch policy: " + serviceClassName);
    }
      
    try{
      // Loaded through the repository deployer's class loader, while processRequest loads the
      // policy through ResLoader's default lookup.
      AutomationAppProcessor service = (AutomationAppProcessor)ResLoader.getClassForName(serviceClassName, 
      RepositoryDeployer.getInstance().getClassLoader()).newInstance();
      String keyConfig = ResSystem.getConfig().getProperty(getKey(), "Key1", "");
      if(!StringFunctions.isNullOrEmpty(keyConfig)){
        // The first three entries of "Key1" are dropped and the rest go to service.init, for
        // example "a,b,c,x,y" gives {"x","y"}. With fewer than three entries, the array size is
        // negative; that exception is caught below and reported as a policy initialization
        // failure.
        String[] keyConfigArr = StringFunctions.asArrayOfStrings(keyConfig, ",", false);
        /*
         * 除去前面预置的3个参数
         */
        String[] paramsArr=new String[keyConfigArr.length-3];
        for (int k = 0; k < keyConfigArr.length; k++) {
          if(k>2)
            paramsArr[k-3]=keyConfigArr[k];
        }
        service.init(paramsArr);
      }else{
        throw new Exception("cannot find config parameters of AppRegistryKey: "
        +getKey());
      }
    }catch(Exception ex){
        ResSystem.getLog().reportException(ex,
        "Dispacth policy initialized failure. Reason: "
        + ex.getLocalizedMessage());
        throw new ServletException(
        "Dispacth policy initialized failure.", ex);
    }

    // Axis2 is initialized only in engine mode, so in policy mode super.doPost and super.doGet are
    // never reached.
    if (isUseWsEngine()){
      super.init(config);
    }
    
    if (DebuggingLog.willPrintDetailedInfo()) {
      DebuggingLog.printDetailedInfo(methodName + " END.");
    }
  }




  @Override
  public void destroy(){

    // Runs only when this instance started a statistics thread; after signalling it, destroy waits
    // five seconds so the thread can finish before the references are cleared.
    if(shutdownListener!=null){
      shutdownListener.setShuttingDown(true);
      ResSystem.sleepForMilliseconds(5000);
      statistics=null;
      shutdownListener=null;
      if (DebuggingLog.willPrintDetailedInfo()) {
          DebuggingLog.printDetailedInfo("WebServiceServlet::destroy() - " +  "statistic listener stopped.");
      }
    }
    super.destroy();
  }
}
