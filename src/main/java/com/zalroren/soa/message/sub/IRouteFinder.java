package com.zalroren.soa.message.sub;

/**
 * SOA消息服务的路由针工厂接口
 * 
 */
public interface IRouteFinder {
	/**
	 * 根据提供的channel注册名获取其对应的路由地址
	 * @param appRegistryName
	 * @return
	 */
	public String[] getRouters(String appRegistryName);
}
