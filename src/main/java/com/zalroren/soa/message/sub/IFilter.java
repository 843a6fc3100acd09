package com.zalroren.soa.message.sub;

/**
 * 对SOA即时消息传输服务层接收到的消息进行过滤的接口
 * 
 */
public interface IFilter {
	/**
	 * 对SOA即时消息传输服务层接收到的消息进行过滤的方法
	 * @param anObject
	 * @return
	 */
	boolean doFilter(Object anObject);
	
	/**
	 * 当消息过滤失败时，调用本方法，再次处理从SOA即时消息传输服务层接受到的消息对象。
	 * @param anObject
	 * @return
	 */
	Object doBuildResponseMessage(Object anObject);
}
