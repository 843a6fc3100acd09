/*
 * Replaces ${name} placeholders in a template with values from a business object, where fields are
 * checked before variables, or from a map. Null values become empty text and names that cannot be
 * resolved throw TemplateException. Both overloads scan the same way. They copy the text between
 * the last consumed "}" and the next "${", resolve the name up to the next "}", and continue after
 * it. An unclosed "${" leaves the rest of the template as literal text.
 */
package com.zalroren.ua.adapter.framework.base;

import com.zalroren.ua.adapter.exceptions.BOException;
import com.zalroren.ua.adapter.exceptions.TemplateException;

import java.util.Map;

/**
 * 变量墓板的转换方法。<br>
 * 该方法只负责一般变量赋值操作，{@code ${变量名}}的使用方式,其中变量包括MAP中的内容和Field、Variable内容。<br>
 * 并根据每个Field中的值映射为字符串。返回新的字符串。
 */
public class SimpleVariableTemplater
{
	public static final String VAR_START = "${";
	public static final String VAR_END = "}";

	/**
	 * 针对给定模板以及提供的BO实例对象信息内容，将模板中定义的变量替换为具体的值。<br>
	 * @param templetsString 模板内容
	 * @param bo 业务对象BO
	 * @return 已经替换后内容，并符合要求的字符串
	 * @throws TemplateException 转换失败
	 */
	public static String translate(String templetsString, BusinessObject bo) throws TemplateException
	{
		// Only this overload accepts a null template; the map overload fails on one.
		if (templetsString == null)
		{
			return null;
		}
		//对需要替换到字符串进行替换
		int startPos = templetsString.indexOf(VAR_START);
		// Index of the last consumed "}"; starting at -1 makes the first copy begin at 0.
		int varEnd = -1;
		//第一次检查到字符串需要全部拷贝
		String retString = "";
		if (startPos == -1)
		{
			return templetsString;
		}
		else
		{
			if (bo == null)
			{
				throw new TemplateException(TemplateException.TEMPLATE_VALUE_NOT_FOUND, "Business object is null.");
			}
			//业务对象不为空，存在变量定义，进行处理
			while (startPos >= 0 && startPos < templetsString.length())
			{
				// For "a${x}b" with x=1: "a" is copied, varEnd becomes 4, "1" is appended, no
				// further "${" is found, and the tail copy gives "a1b".
				retString += templetsString.substring(varEnd + 1, startPos);
				//找到结束字符的位置
				varEnd = templetsString.indexOf(VAR_END, startPos);
				//没有结束字符，其余内容原样保留
				if (varEnd < 0)
				{
					// Setting varEnd just before startPos makes the varEnd > startPos test fail
					// and makes the tail copy begin at the "${", so the unclosed text is kept.
					varEnd = startPos - 1;
				}
				//变量名称正常，进行变量处理
				try
				{
					if (varEnd > startPos)
					{
						String varname = templetsString.substring(startPos + VAR_START.length(), varEnd);
						//字段处理，在字段中查找相关定义
						Object varValue = null;
						// When a field and a variable share a name, the field's value is used.
						if (bo.isField(varname))
						{
							varValue = bo.getFieldValue(varname);
						}
						else if (bo.hasVariable() && bo.isVariable(varname))
						{
							varValue = bo.getVariableValue(varname);
						}
						else
						{
							throw new TemplateException(TemplateException.TEMPLATE_DEFINITION_NOT_FOUND,
								"Variable or Field [" + varname + "] definition is NOT found in BO " + bo.getObjectType());
						}
						//字段定义对象存在
						retString += (varValue == null) ? "" : varValue.toString();
					}
				}
				catch (BOException ex)
				{
					// A BOException from the value getters becomes a TemplateException carrying
					// its message.
					throw new TemplateException(TemplateException.TEMPLATE_BUSINESS_OBJECT_GET_VALUE_ERROR, ex.getMessage());
				}
				//查找下一循环起始点的位置
				startPos = templetsString.indexOf(VAR_START, Math.max(varEnd + VAR_END.length(), startPos + 1));
			}
			retString += templetsString.substring(varEnd + 1);
			return retString;
		}
	}

	/**
	 * 将提供的变量MAP中的值映射到模板中所定义的位置上。<br>
	 * @param templetsString 模板内容
	 * @param variables 变量值集合
	 * @return 已经替换后内容，并符合要求的字符串
	 * @throws TemplateException 转换失败
	 */
	public static String translate(String templetsString, Map variables) throws TemplateException
	{
		//对需要替换到字符串进行替换
		int startPos = templetsString.indexOf(VAR_START);
		int varEnd = -1;
		//第一次检查到字符串需要全部拷贝
		String retString = "";
		if (startPos == -1)
		{
			return templetsString;
		}
		else
		{
			// The map is checked only once the template is known to contain a placeholder.
			if (variables == null)
			{
				throw new TemplateException(TemplateException.TEMPLATE_VALUE_NOT_FOUND, "Variable map is null.");
			}
			//变量集合不为空，存在变量定义，进行处理
			while (startPos >= 0 && startPos < templetsString.length())
			{
				retString += templetsString.substring(varEnd + 1, startPos);

				//找到结束字符的位置
				varEnd = templetsString.indexOf(VAR_END, startPos);
				//没有结束字符，其余内容原样保留
				if (varEnd < 0)
				{
					varEnd = startPos - 1;
				}
				//变量名称正常，进行变量处理
				if (varEnd > startPos)
				{
					String varname = templetsString.substring(startPos + VAR_START.length(), varEnd);
					// containsKey separates a key mapped to null, which becomes empty text, from
					// an absent key, which throws.
					if (variables.containsKey(varname))
					{
						Object varValue = variables.get(varname);
						//变量处理，在变量中查找相关定义
						retString += (varValue == null) ? "" : varValue.toString();
					}
					else
					{
						throw new TemplateException(TemplateException.TEMPLATE_VALUE_NOT_FOUND, "Variable [" + varname + "] not found in variable map.");
					}
				}
				//查找下一循环起始点的位置
				startPos = templetsString.indexOf(VAR_START, Math.max(varEnd + VAR_END.length(), startPos + 1));
			}
			retString += templetsString.substring(varEnd + 1);
			return retString;
		}
	}
}
