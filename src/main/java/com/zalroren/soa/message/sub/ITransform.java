package com.zalroren.soa.message.sub;

/**
 * 消息服务转换接口
 *
 */
public interface ITransform {
	/**
	 * 设置参与本次消息转换的转换描述文件或转换器的名称。
	 * @param aTransformName
	 */
	public void setTransName(String aTransformName);
	/**
	 * 在消息事件未解析之前，进行转换 
	 * @param anObject
	 * @return
	 */
	public String transformBeforeMarshal(String anObject);
	/**
	 * 在消息过滤通过之后，进行转换 
	 * @param anObject
	 * @return
	 */
	public Object transformAfterFilter(Object anObject);
	
}
