/*
 * Builds Field and Variable descriptors from a name and a type string, and both methods parse the
 * type string in the same way.
 */
package com.zalroren.ua.adapter.framework.base;

public class FieldVariableFactory
{
	public static Field createField(String fieldName, String fieldType)
	{
		Field field = new Field();
		field.setName(fieldName);

		// Text after the first colon is the element type and marks a list, e.g. "list:long" gives
		// list true and type "long".
		int lstBegin = fieldType.indexOf(":");
		if (lstBegin == -1)
		{
			field.setList(false);
			field.setType(fieldType);
		}
		else
		{
			field.setList(true);
			fieldType = fieldType.substring(lstBegin + 1);
			field.setType(fieldType);
		}
		// Checked on the stripped type, so a list of a supported type still counts as a base type.
		field.setBaseType(DataType.isSupportedType(fieldType));
		return field;
	}

	public static Variable createVariable(String fieldName, String fieldType)
	{
		Variable variable = new Variable();
		variable.setName(fieldName);

		int lstBegin = fieldType.indexOf(":");
		if (lstBegin == -1)
		{
			variable.setList(false);
			variable.setType(fieldType);
		}
		else
		{
			variable.setList(true);
			fieldType = fieldType.substring(lstBegin + 1);
			variable.setType(fieldType);
		}
		variable.setBaseType(DataType.isSupportedType(fieldType));
		return variable;
	}
}
