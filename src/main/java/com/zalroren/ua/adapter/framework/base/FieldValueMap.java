/*
 * Holds values keyed by Field objects, some of which are Variables. Field defines no equals or
 * hashCode, so plain Field keys match only the same instance. updateVariable copies the Variable
 * entries into a map keyed by name. updateObject calls a public set<Name> method on a target by
 * reflection for each non-Variable entry, converting List values to arrays of the field's element
 * type.
 */
package com.zalroren.ua.adapter.framework.base;

import com.zalroren.ua.adapter.exceptions.BOException;
import com.zalroren.ua.adapter.exceptions.TransformException;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>描述字段信息和值信息的集合。<br>
 * 该集合的主要功能是通过定义字段信息，为全部字段赋值，获取其中特定字段的值。</p>
 */
public class FieldValueMap extends ResultInstance
{
	private static final long serialVersionUID = -8858423512441395849L;

	/**
	 * Both Field and Variable keys share this map. Iteration order is a HashMap's, but keySet and
	 * values of an unchanged map iterate in matching order.
	 */
	protected HashMap valueMap = new HashMap();

	public FieldValueMap()
	{
		super();
		// Marks this result instance as type "object".
		super.setType("object");
	}

	/**
	 * 删除当前字段值对集合对象中，指定字段的信息。<br>
	 * 如果该字段信息在当前集合中存在，返回被删除字段的信息；<br>
	 * 不存在，则返回null。
	 *
	 * @param field 字段变量对象
	 * @return Object
	 */
	public Object removeField(Field field)
	{
		return valueMap.remove(field);
	}

	/**
	 * 以数组方式，返回当前对象所引用的全部字段变量信息。
	 *
	 * @return Field[] 字段（变量）信息的数组
	 */
	public Field[] getAllKeys()
	{
		// An array of exact size is filled in place by toArray.
		Field[] fields = new Field[valueMap.size()];
		valueMap.keySet().toArray(fields);
		return fields;
	}

	/**
	 * 以数组方式，返回当前对象所引用的全部字段值信息。<br>
	 * 值数组中的字段，与getAllKeys方法返回值的字段信息顺序一致。<br>
	 * 如果没有，返回空数组。
	 *
	 * @return Object[] 字段值信息的集合
	 */
	public Object[] getAllValues()
	{
		// Pairs index by index with getAllKeys only while the map is not changed between the two
		// calls.
		Object[] values = new Object[valueMap.size()];
		valueMap.values().toArray(values);
		return values;
	}

	/**
	 * 获取指定字段信息所对应的值信息。<br>
	 * 如果字段信息存在，但没有赋值，返回null；<br>
	 * 如果字段信息不存在，返回null。
	 *
	 * @param field 字段对象信息
	 * @return Object 字段对象值
	 */
	public Object getValue(Field field)
	{
		return valueMap.get(field);
	}

	/**
	 * 获取指定变量信息所对应标识符的属性变量值信息。<br>
	 * 如果属性变量标识存在，但没有赋值，返回null；<br>
	 * 如果属性变量标识不存在，返回null。
	 *
	 * @param variable 属性变量类型
	 * @return Object 属性变量对象的值
	 */
	public Object getValue(Variable variable)
	{
		return valueMap.get(variable);
	}

	/**
	 * 设置指定字段信息所对应的值信息。<br>
	 * 该方法中不对定义字段信息与元数据描述之间的一致性进行判断。
	 *
	 * @param field 定义值的字段信息
	 * @param value 字段值
	 */
	public void setValue(Field field, Object value)
	{
		valueMap.put(field, value);
	}

	/**
	 * 设置指定变量类型所对应的变量值信息。<br>
	 * 该方法中不对定义变量类型信息与元数据描述之间的一致性进行判断。
	 *
	 * @param variable 定义值的变量类型
	 * @param value    变量类型对应的值
	 */
	public void setValue(Variable variable, Object value)
	{
		valueMap.put(variable, value);
	}

	/**
	 * 用当前值对象中，属性变量信息和值信息，更新方法变量信息对象。<br>
	 * 当前值对象集合中，变量信息也包括方法的入出参数内容集合。
	 *
	 * @param varMap 变量信息对象
	 * @return Map 返回变量内容更正的变量对象
	 */
	//将值对象中的出参变量更新到方法中
	public Map updateVariable(Map varMap)
	{
		// Variable entries are stored under their names, overwriting any existing entry. The same
		// map is returned after being changed, and a null map fails once a Variable entry is
		// reached.
		Field[] fields = this.getAllKeys();

		for (int i = 0; i < fields.length; i++)
		{
			if (fields[i] instanceof Variable)
			{
				varMap.put(fields[i].getName(), getValue((Variable) fields[i]));
			}
		}

		return varMap;
	}

	/**
	 * 根据当前对象中存在的值信息，构造或更新指定对象的引用信息和值信息。<br>
	 * 如果构造或更新成功，返回被构造或更新后的对象；<br>
	 * 否则，抛出异常。
	 *
	 * @param object 需要被构造的对象
	 * @return Object
	 * @throws BOException 当无法更新指定的对象时，抛出该异常
	 */
	public Object updateObject(Object object) throws BOException
	{
		// The setter name is "set" plus the field name as it stands. A field "Amount" needs
		// setAmount, while "amount" looks for setamount, because getMethod matches names
		// case-sensitively.
		String methodPrefixStr = "set";

		Class objectclass = object.getClass();
		try
		{
			// Keys and values come from the same unchanged map, so values[i] belongs to fields[i].
			Field[] fields = new Field[valueMap.size()];
			valueMap.keySet().toArray(fields);
			Object[] values = new Object[valueMap.size()];
			valueMap.values().toArray(values);

			for (int i = 0; i < fields.length; i++)
			{
				//对于VARIABLE，不赋值
				if (fields[i] instanceof Variable)
				{
					continue;
				}

				String methodName = methodPrefixStr + fields[i].getName();
				//如果值类型为集合并且值为null，则表明该字段并没有给定相应的数组，不需要添加
				if (fields[i].isList() && values[i] == null)
				{
					continue;
				}

				// The parameter type must equal getFieldClass exactly, for example int[] for a
				// list field typed as int.
				java.lang.reflect.Method method = objectclass.getMethod(methodName, new Class[]{fields[i].getFieldClass()});

				Object methodParam[] = new Object[1];
				if (values[i] instanceof List)
				{
					// The array's component type, for example int for int[], sets the element type
					// and the length matches the list.
					Class typeINarray = fields[i].getFieldClass().getComponentType();
					methodParam[0] = java.lang.reflect.Array.newInstance(typeINarray, ((List) values[i]).size());

					//检查元素类型是否一致
					List list = (List) values[i];
					if (list.size() != 0)
					{
						// Only the first element's class is compared. A List of Integer for an
						// int[] field differs from int.class, so each element is unboxed through
						// Array.setInt. An empty list skips both branches and passes a zero-length
						// array.
						if (!typeINarray.equals(list.get(0).getClass()))
						{
							//对元素的数据类型进行转换
							for (int index = 0; index < ((List) values[i]).size(); index++)
							{
								if (java.lang.Integer.TYPE.equals(typeINarray))
								{
									java.lang.reflect.Array.setInt(methodParam[0], index, ((java.lang.Integer) list.get(index)).intValue());
									continue;
								}
								if (java.lang.Float.TYPE.equals(typeINarray))
								{
									java.lang.reflect.Array.setFloat(methodParam[0], index, ((java.lang.Float) list.get(index)).floatValue());
									continue;
								}
								if (java.lang.Double.TYPE.equals(typeINarray))
								{
									java.lang.reflect.Array.setDouble(methodParam[0], index, ((java.lang.Double) list.get(index)).doubleValue());
									continue;
								}
								if (java.lang.Long.TYPE.equals(typeINarray))
								{
									java.lang.reflect.Array.setLong(methodParam[0], index, ((java.lang.Long) list.get(index)).longValue());
									continue;
								}
								if (java.lang.Boolean.TYPE.equals(typeINarray))
								{
									java.lang.reflect.Array.setBoolean(methodParam[0], index, ((java.lang.Boolean) list.get(index)).booleanValue());
									continue;
								}
								if (java.lang.Byte.TYPE.equals(typeINarray))
								{
									java.lang.reflect.Array.setByte(methodParam[0], index, ((java.lang.Byte) list.get(index)).byteValue());
									continue;
								}
								if (java.lang.Character.TYPE.equals(typeINarray))
								{
									java.lang.reflect.Array.setChar(methodParam[0], index, ((java.lang.Character) list.get(index)).charValue());
									continue;
								}
								if (java.lang.Short.TYPE.equals(typeINarray))
								{
									java.lang.reflect.Array.setShort(methodParam[0], index, ((Short) list.get(index)).shortValue());
									continue;
								}
								// Reached when the component is not a primitive handled above, for
								// example a String[] field holding Long values. The exception is
								// caught below and turned into a BOException.
								throw new TransformException("when list transform to array ,not supported transform from " + list.get(index).getClass().getName() + " in list to " + typeINarray.getName() + ".", TransformException.TRANSFORM_DATA_FORMAT_ERROR);
							} //end for
						}
						else
						{
							//元素类型一致，直接转换
							list.toArray((Object[]) methodParam[0]);
						}
					}
				} //end if
				else
				{
					// Values that are not lists, including null for non-list fields, are passed to
					// the setter unchanged.
					methodParam[0] = values[i];
				}

				method.invoke(object, methodParam);
			} //end for
			return object;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Any reflection failure, conversion error or setter exception ends the update with
			// the construct-object code; setters already invoked keep their effect on the target.
			throw new BOException("Can not construct object(" + objectclass.getName() + ").", BOException.BO_CONSTRUCT_OBJECT_ERROR);
		}
	}

	//将BO内容对象中的内容显示成字符串
	public String toString()
	{
		// Each entry yields one line of the form "Name = n<TAB>Value = v".
		StringBuffer sb = new StringBuffer();
		Field[] fields = getAllKeys();
		for (int i = 0; i < fields.length; i++)
		{
			sb.append("Name = ");
			sb.append(fields[i].getName());
			sb.append("\t");
			sb.append("Value = ");
			sb.append(getValue(fields[i]));
			sb.append("\n");
		}
		return sb.toString();
	}
}
//end of class
