/*
 * Declares the supported data types twice over: as integer codes numbered 0 to 12 without gaps,
 * and as lower-case type name strings, with one of each per type.
 */
package com.zalroren.ua.adapter.framework.base;

/**
 * 数据类型的代码常量和类型定义常量。<br>
 */
public interface DataTypeConstants
{
	//对应于所支持的数据类型
	public static final int STRING_CODE = 0;
	public static final int INTEGER_CODE = 1;
	public static final int FLOAT_CODE = 2;
	public static final int DOUBLE_CODE = 3;
	public static final int DATE_CODE = 4;
	public static final int BIGDECIMAL_CODE = 5;
	public static final int BOOLEAN_CODE = 6;
	public static final int LONG_CODE = 7;
	public static final int BYTES_CODE = 8;
	public static final int TIME_CODE = 9;
	public static final int TIMESTAMP_CODE = 10;
	public static final int BYTE_CODE = 11;
	/**
	 * Short was given the last code, 12, so the code order differs from the order of the names
	 * below; pair codes with names by constant name, not by position.
	 */
	public static final int SHORT_CODE=12;

	//所支持的数据类型映射到设置的Java类型
	public static final String STRING_TYPE = "string";
	public static final String SHORT_TYPE = "short";
	public static final String INTEGER_TYPE = "integer";
	public static final String FLOAT_TYPE = "float";
	public static final String DOUBLE_TYPE = "double";
	public static final String DATE_TYPE = "date";
	/**
	 * The BigDecimal name is "decimal", not "bigdecimal".
	 */
	public static final String BIGDECIMAL_TYPE = "decimal";
	public static final String BOOLEAN_TYPE = "boolean";
	public static final String LONG_TYPE = "long";
	public static final String BYTES_TYPE = "bytes";
	public static final String TIME_TYPE = "time";
	public static final String TIMESTAMP_TYPE = "timestamp";
	public static final String BYTE_TYPE = "byte";
}
