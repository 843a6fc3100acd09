/*
 * Filter that accepts every object and builds no response message, returning null.
 */
package com.zalroren.soa.message.sub;

/**
 * 订阅请求的默认过滤器，当过滤失败时，本过滤器不构建响应消息。
 * 
 */
public class DefaultFilter implements IFilter {

	public DefaultFilter() {
		super();
	}

	public boolean doFilter(Object anObject) {
		return true;
	}

	public Object doBuildResponseMessage(Object anObject) {
		return null;
	}

}
