package com.zalroren.soa.message.sub;

/**
 * 订阅请求的过滤、路由接口 
 *
 */
public interface ISubscribeRequestBroker {
	/**
	 * 成功状态码
	 */
	public static int successStatusCode = 0;
	/**
	 * 失败状态码
	 */
	public static int failureStatusCode = 1;
	/**
	 * 处理请求消息
	 * @throws Exception
	 */
	void handleRequest() throws Exception;
	/**
	 * 取得过滤器对象
	 * @return
	 * @throws Exception
	 */
	 IFilter getFilter() throws Exception;
	 /**
	  * 取得路由器对象
	  * @return
	  * @throws Exception
	  */
	 public IRouteFinder getRouter() throws Exception;
	 /**
	  * 取得转换器对象
	  * @return
	  * @throws Exception
	  */
	 public ITransform getTransform() throws Exception;
}
