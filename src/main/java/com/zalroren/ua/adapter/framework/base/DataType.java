package com.zalroren.ua.adapter.framework.base;

import com.zalroren.ua.adapter.exceptions.DataException;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 在字段支持的数据类型的定义与对应的Java类。<br>
 * <p>为了保持对象方法在描述时，与实际对象操作的一致性，<br>
 * 我们对XML Schema中的基本数据类型进行了扩展。</p>
 * <p>扩展类型名称采用大写形式，其中基本类型都与相应的Java基本类类型对应，<br>
 * 其中String、Date、BigDecimal、byte[]，作为特殊扩展类型，<br>
 * 与XML Schema特殊类型的同名类型可能会有一定差别。</p>
 */
public abstract class DataType implements DataTypeConstants
{
	private static final Object[][] typeTable = {
		{STRING_TYPE, String.class, String.valueOf(STRING_CODE)},
		{INTEGER_TYPE, int.class, String.valueOf(INTEGER_CODE)},
		{FLOAT_TYPE, float.class, String.valueOf(FLOAT_CODE)},
		{DOUBLE_TYPE, double.class, String.valueOf(DOUBLE_CODE)},
		{DATE_TYPE, Date.class, String.valueOf(DATE_CODE)},
		{BIGDECIMAL_TYPE, BigDecimal.class, String.valueOf(BIGDECIMAL_CODE)},
		{BOOLEAN_TYPE, boolean.class, String.valueOf(BOOLEAN_CODE)},
		{LONG_TYPE, long.class, String.valueOf(LONG_CODE)},
		{BYTES_TYPE, byte[].class, String.valueOf(BYTES_CODE)},
		{TIME_TYPE, Date.class, String.valueOf(TIME_CODE)},
		{TIMESTAMP_TYPE, Date.class, String.valueOf(TIMESTAMP_CODE)},
		{BYTE_TYPE, byte.class, String.valueOf(BYTE_CODE)},
		{SHORT_TYPE, short.class, String.valueOf(SHORT_CODE)}
	};

	public static Object[][] getContents()
	{
		return typeTable;
	}

	/**
	 * 判断给定名称是否为Uua系统所支持的数据类型。<br>
	 * 所支持的类型主要包括Native类型（基本类型）,
	 * 以及所定义的一些扩展类型。<br>
	 *
	 * @param typeName 需要判断的类型名称
	 * @return true：给定类型名称为支持的数据类型;false：不支持该种类型
	 * @see #STRING_TYPE
	 * @see #INTEGER_TYPE
	 * @see #FLOAT_TYPE
	 * @see #DOUBLE_TYPE
	 * @see #DATE_TYPE
	 * @see #BIGDECIMAL_TYPE
	 * @see #BOOLEAN_TYPE
	 * @see #LONG_TYPE
	 * @see #BYTES_TYPE
	 * @see #TIME_TYPE
	 * @see #TIMESTAMP_TYPE
	 * @see #BYTE_TYPE
	 * @see #SHORT_TYPE
	 */
	public static boolean isSupportedType(String typeName)
	{
		boolean isSupported = false;
		for (int i = 0; i < getContents().length; i++)
		{
			if (typeName.equalsIgnoreCase((String) getContents()[i][0]))
			{
				isSupported = true;
				break;
			}
		}
		return isSupported;
	}

	public static Class getTypeClass(int typeID)
	{
		for (int i = 0; i < getContents().length; i++)
		{
			if (typeID == Integer.parseInt((String)getContents()[i][2]))
			{
				return (Class)getContents()[i][1];
			}
		}
		return null;
	}

	public static String getTypeName(int typeID)
	{
		for (int i = 0; i < getContents().length; i++)
		{
			if (typeID == Integer.parseInt((String)getContents()[i][2]))
			{
				return (String)getContents()[i][0];
			}
		}
		return null;
	}

	/**
	 * 根据字段支持的类型名，获取数据对应Java类的Class对象。<br>
	 * 所支持的类型主要包括Native类型（基本类型）,
	 * 以及所定义的一些扩展类型。<br>
	 *
	 * @param typeName 支持的字段类型
	 * @return Java类的Class对象；根据参数类型名称没有查到，返回null
	 * @see #STRING_TYPE
	 * @see #INTEGER_TYPE
	 * @see #FLOAT_TYPE
	 * @see #DOUBLE_TYPE
	 * @see #DATE_TYPE
	 * @see #BIGDECIMAL_TYPE
	 * @see #BOOLEAN_TYPE
	 * @see #LONG_TYPE
	 * @see #BYTES_TYPE
	 * @see #TIME_TYPE
	 * @see #TIMESTAMP_TYPE
	 * @see #BYTE_TYPE
	 * @see #SHORT_TYPE
	 */
	public static Class getTypeClass(String typeName)
	{
		for (int i = 0; i < getContents().length; i++)
		{
			if (typeName.equalsIgnoreCase((String)getContents()[i][0]))
			{
				return (Class)getContents()[i][1];
			}
		}
		return null;
	}

	public static int getTypeCode(String typeName)
	{
		for (int i = 0; i < getContents().length; i++)
		{
			if (typeName.equalsIgnoreCase((String)getContents()[i][0]))
			{
				return Integer.parseInt((String)getContents()[i][2]);
			}
		}
		return -1;
	}

	/**
	 * 根据指定的数据，获取其Java对象方式。<br>
	 * 如果数据为简单数据类型，返回相应的Java类对象。
	 * 如果是表达式，则会执行表达式，获取表达式的结果对象。
	 * @return 数据对应的Java对象
	 * @throws DataException 数据转换为Java对象发生错误时，产生此异常
	 */
	public abstract Object getObject() throws DataException;
}
