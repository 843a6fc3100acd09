package com.zalroren.ua.adapter.framework.base;

import java.util.ArrayList;

/**
 * <p>该对象描述复合业务对象操作返回的状态信息。<br>
 * 主要用于封装多个状态信息<br>
 * 该对象作为返回结果允许BO中的其它字段组合，可以在适配器实现中作相应扩展。</p>
 */
public class Statuses extends ResultInstance
{
	/**
	 * 状态携带对象。
	 */
	private ArrayList statusList;

	public Statuses()
	{
		super();
		statusList = new ArrayList();
	}

	/**
	 * 在状态信息中，添加一条新的状态信息。
	 * 状态信息入栈顺序，与调用该方法的顺序一致。
	 *
	 * @param status 状态对象
	 * @return boolean
	 */
	public boolean addStatus(Status status)
	{
		return statusList.add(status);
	}

	/**
	 * 返回当前包含全部状态信息的数组对象。
	 *
	 * @return Status[]
	 */
	public Status[] getAllStatus()
	{
		Status[] statuses = new Status[statusList.size()];
		statusList.toArray(statuses);
		return statuses;
	}
}
//end of class
