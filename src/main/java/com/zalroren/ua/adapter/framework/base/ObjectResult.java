package com.zalroren.ua.adapter.framework.base;

/**
 * <p>自定义类型的对象值信息。<br>
 * 该类对应的字段值类型为自定义结构，包括以下信息：</p>
 * <p>
 * 1、字段值的Java类信息<br>
 * 2、是否为集合标识<br>
 * 3、字段值信息<br>
 * </p>
 * <p>
 * 期望结果集定义规范如下：<br>
 * CLASS_NAME////false：值（单个自定义结构值）<br>
 * CLASS_NAME////true：[]×*（自定义结构值数组）。<p>
 */
public class ObjectResult extends ResultInstance
{
	private static final long serialVersionUID = -4424877702092963631L;

	private Object object;

	private boolean list = false;

	public Object getObject()
	{
		return object;
	}

	/**存放自定义结构值集合或单个自定义结构*/
	public void setObject(Object object)
	{
		this.object = object;
	}

	public boolean isList()
	{
		return list;
	}

	public void setList(boolean list)
	{
		this.list = list;
	}
}
//end of ObjectResult.java
