package com.zalroren.ua.adapter.framework.base;

/**
 * <p>期望方法执行结果的基类。<br>
 * 该类及其子类并不拥有数据内容，而是方法执行结果的描述。<br>
 * 该对象为方法返回的数据内容对象提供友好数据内容操作方法。</p>
 */

public abstract class Result
{
	private String type;

	/**获取返回结果类型名称，例如集合、自定义结构...*/
	public String getType()
	{
		return type;
	}

	/**设置返回类型*/
	public void setType(String type)
	{
		this.type = type;
	}
}//end of Result.java
