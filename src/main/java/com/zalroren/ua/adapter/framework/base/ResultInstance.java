/*
 * Adds a success flag and a message to a result, as a serializable, cloneable base for concrete
 * result objects.
 */
package com.zalroren.ua.adapter.framework.base;

import java.io.Serializable;

/**
 * 方法返回的执行结果所描述的数据对象实例。<br>
 */
public abstract class ResultInstance extends Result implements Serializable, Cloneable
{
	/**
	 * Defaults to false, so a result whose flag is never set reads as failed.
	 */
	protected boolean success = false;
	protected String message;

	/**返回是否执行成功*/
	public boolean isSuccess()
	{
		return success;
	}

	/**设置是否执行成功*/
	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public String getMessage()
	{
		return message;
	}

	/**设置执行结果的返回信息，错误信息或者成功提示信息*/
	public void setMessage(String message)
	{
		this.message = message;
	}
}
//end of class
