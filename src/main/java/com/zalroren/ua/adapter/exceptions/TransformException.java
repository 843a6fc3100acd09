/*
 * DataException subtype for transformation failures, with codes 230 to 237 kept apart from the
 * parent's 200 to 206 range.
 */
package com.zalroren.ua.adapter.exceptions;

public class TransformException extends DataException {
	
	private static final long serialVersionUID = 6875908856823190139L;
	
	public static final String TRANSFORM_ERROR_PREFIX = "TRANS-";
	public static final int TRANSFORM_MISC_ERROR = 230; 
	public static final int TRANSFORM_DEFINITION_ERROR = 231;
	public static final int TRANSFORM_DATA_FORMAT_ERROR = 232; 
	public static final int TRANSFORM_METHOD_NOT_FOUND = 233;
	public static final int TRANSFORM_HANDLER_NOT_FOUND = 234;
	public static final int TRANSFORM_RUNTIME_ERROR = 235;
	public static final int TRANSFORM_METADATA_NOT_SUPPORT = 236;
	public static final int TRANSFORM_CONVERTOR_MISSED = 237;
	
	/**
	 * The no-argument form leaves the message null and the error code 0.
	 */
	public TransformException(){
		super();
	}
	
	public TransformException(String message, int errorCode){
		super(message, errorCode);
	}
}
