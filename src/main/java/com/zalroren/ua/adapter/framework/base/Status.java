package com.zalroren.ua.adapter.framework.base;

/**
 * <p>该对象描述了对业务对象操作返回的状态信息。<br>
 * 该对象作为返回结果允许BO中的其它字段组合，可以在适配器实现中作相应扩展。</p>
 * <p>　
 * 该类包括了返回的消息代码、以及消息文本内容，<br>
 * 对应消息的类别，如Success/Error/Warring/Information，<br>
 * 如下面的定义：<br>
 * &lt;STATUS&gt;<br>
 * 　　&lt;RETURN_CODE&gt;200&lt;/RETURN_CODE&gt;<br>
 * 　　&lt;RETURN_MESSAGE&gt;SUCCESS&lt;/RETURN_MESSAGE&lt;<br>
 * &lt;/STATUS&gt;
 * </p>
 */
public class Status extends ResultInstance
{
	protected static final long serialVersionUID = 7288331832126859474L;

	protected String returnCode;
	protected String returnMessage;

	public Status()
	{
		super();
		super.setType("status");
	}

	/**
	 * 获取当前状态代码。
	 *
	 * @return String
	 */
	public String getReturnCode()
	{
		return returnCode;
	}

	/**
	 * 设置当前状态代码。
	 *
	 * @param string 状态代码
	 */
	public void setReturnCode(String string)
	{
		returnCode = string;
	}

	/**
	 * 获取当前状态的消息。
	 *
	 * @return String
	 */
	public String getReturnMessage()
	{
		return returnMessage;
	}

	/**
	 * 设置当前状态的消息。
	 *
	 * @param string 状态消息
	 */
	public void setReturnMessage(String string)
	{
		returnMessage = string;
	}

	/**
	 * 取得对应属性变量信息的字符串,包括返回代码、返回消息；<br>
	 * 该方法主要用于DEBUG调试使用；<br>
	 * 部分字段值为null，例如返回代码、返回消息。
	 *
	 * @return String 对象属性值
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("ReturnCode = " + returnCode + "\n");
		sb.append("ReturnMessage = " + returnMessage + "\n");
		return sb.toString();
	}
}
//end of class
