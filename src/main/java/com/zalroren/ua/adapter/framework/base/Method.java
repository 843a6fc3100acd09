package com.zalroren.ua.adapter.framework.base;

import com.zalroren.ua.adapter.exceptions.BOException;

/**
 * <p>方法对象描述。<br>
 * 根据当前适配器所采用的形式（例如XML ），<br>
 * 该类为相应前端对象的方法实现。</p>
 * <p>与此对应的View对象或子对象，从该类的实例化对象中获取参数<br>
 * 和期望结果集信息，并按此定义组织请求信息、解析返回信息</p>
 */
public abstract class Method implements Cloneable
{
	/**方法ID*/
	private String id;

	/**期望结果*/
	private Result result;

	/**方法名称*/
	private String actionName;

	/**获取方法ID*/
	public String getId()
	{
		return id;
	}

	/**设置方法ID*/
	public void setId(String id)
	{
		this.id = id;
	}

	/**获取期望结果*/
	public Result getResult()
	{
		return result;
	}

	/**设置期望结果*/
	public void setResult(Result result)
	{
		this.result = result;
	}

	/**根据xmlschema为方法赋值*/
	public abstract Method construct(BusinessObject bo) throws BOException;

	/**获取方法名称*/
	public String getActionName()
	{
		return actionName;
	}

	/**设置方法名称*/
	public void setActionName(String actionName)
	{
		this.actionName = actionName;
	}
}
//end of class
