/*
 * Describes one field of a structure: its name, a type name, a list flag and a base-type flag. A
 * type name that DataType recognizes, ignoring case, is mapped to the Java class in its table. Any
 * other name is treated as a class name and loaded through the repository deployer's class loader.
 * getFieldClass also turns list fields into the matching array class, which
 * FieldValueMap.updateObject uses as the setter's parameter type.
 */
package com.zalroren.ua.adapter.framework.base;

import com.zalroren.base.util.ResLoader;
import com.zalroren.soa.deployment.RepositoryDeployer;

import java.io.Serializable;
import java.lang.reflect.Array;

/**
 * <p>字段（域）的定义。<br>
 * 该类用于结构（类似于结构体结构）构造中定义属性，
 * 其中的字段类型指字段值的类型，可以是简单数据类型；<br>
 * 也可以是数组，或者自定义的结构，此时需要在类型字段中指定其名称。</p>
 * <p>XML Schema的定义中，提供了2种不同复杂数据类型：<br>
 * 1、简单数据类型——没有属性，只有值的类型，<br>
 * 2、复杂数据类型——有嵌套结构，或属性的类型。</p>
 */
public class Field implements Serializable
{
	private static final long serialVersionUID = -2590857475616471240L;

	private String fieldName;
	private String fieldType;

	private boolean list = false;
	/**
	 * Only stored and returned here; the class lookups below decide by DataType.isSupportedType,
	 * not by this flag.
	 */
	private boolean baseType = true;

	public boolean isBaseType()
	{
		return baseType;
	}

	public void setBaseType(boolean baseType)
	{
		this.baseType = baseType;
	}

	public Field()
	{
	}

	/**
	 * 返回字段名称。
	 *
	 * @return String
	 */
	public String getName()
	{
		return fieldName;
	}

	/**
	 * 设置字段的名称。
	 *
	 * @param string 字段名称
	 */
	public void setName(String string)
	{
		fieldName = string;
	}

	/**
	 * 返回字段的类型。<br>
	 * 这些类型中不包括附加的单位信息。
	 *
	 * @return String
	 */
	public String getType()
	{
		return fieldType;
	}

	/**
	 * 设置字段的类型。<br>
	 * 字段类型支持的类型，参照数据类型定义.
	 *
	 * @param string 字段类型
	 */
	public void setType(String string)
	{
		fieldType = string;
	}

	public boolean isList()
	{
		return list;
	}

	public void setList(boolean list)
	{
		this.list = list;
	}

	/**
	 * Gives the element type and ignores the list flag. It returns null when the class cannot be
	 * loaded, after printing the error. A null type name fails inside DataType.isSupportedType.
	 */
	public Class getFieldTypeClass()
	{
		Class fieldTypeClass = null;
		if (DataType.isSupportedType(fieldType))
		{
			fieldTypeClass = DataType.getTypeClass(fieldType);
		}
		else
		{
			try
			{
				fieldTypeClass = ResLoader.getClassForName(fieldType, RepositoryDeployer.getInstance().getClassLoader());
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
				System.out.println("Class of field[" + fieldName + "] can not be found. " + fieldType);
			}
		}

		return fieldTypeClass;
	}

	/**
	 * 按照定定类型信息，返回对应的Java类类型。
	 *
	 * @return Java类类型
	 */
	public Class getFieldClass()
	{
		Class fieldValueClass = null;
		if (DataType.isSupportedType(fieldType))
		{
			Class baseClass = DataType.getTypeClass(fieldType);
			if (this.isList())
			{
				// The zero-length array serves only to obtain the array class; a list whose type
				// maps to int.class yields int[].class.
				Object tempArray = java.lang.reflect.Array.newInstance(baseClass, 0);
				fieldValueClass = tempArray.getClass();
			}
			else
			{
				fieldValueClass = baseClass;
			}
		}
		else
		{
			try
			{
				fieldValueClass = ResLoader.getClassForName(fieldType, RepositoryDeployer.getInstance().getClassLoader());
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
				System.out.println("Class of field[" + fieldName + "] can not be found. " + fieldType);
			}

			// The null check avoids passing null to Array.newInstance when the class failed to
			// load; the method then returns null.
			if (this.isList() && fieldValueClass != null)
			{
				Object tempArray = java.lang.reflect.Array.newInstance(fieldValueClass, 0);
				fieldValueClass = tempArray.getClass();
			}
		}

		return fieldValueClass;
	}
}
//end of class
