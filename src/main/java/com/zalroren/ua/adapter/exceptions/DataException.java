/*
 * Checked exception for adapter data failures, carrying a numeric error code from the 200 range
 * declared here and a fixed DATA- prefix from getPrefix.
 */
package com.zalroren.ua.adapter.exceptions;

public class DataException extends Exception {

	private static final long serialVersionUID = 8499954013303977145L;
	
	public static final String DATA_ERROR_PREFIX = "DATA-";
	public static final int DATA_MISC_ERROR = 200; 
	public static final int DATA_GET_POOL_ERROR = 201;
	public static final int DATA_CREATE_CONNECTOR_ERROR = 202; 
	public static final int DATA_EXECUTION_ERROR = 203;
	public static final int DATA_BO_DEFINITION_ERROR = 204;
	public static final int DATA_GET_CONNECTION_FORM_POOL_MISSED = 205;
	public static final int DATA_GET_BROKER_ERROR = 206;
	
	/**
	 * Protected so that subclasses can set it; it stays 0 when the no-argument constructor is
	 * used, and 0 matches none of the listed codes.
	 */
	protected int errorCode;
	
	protected DataException(){
		super();
	}
	
	public DataException(String message, int errorCode){
		super(message);
		this.errorCode = errorCode;
	}
	
    /**
     * Routine to get the error code.
     *
     * @return int
     */
     public int getErrorCode()
     {
        return errorCode;
     }

    /**
     * Routine to retrieve the exception message.
     *
     * @return String
     */
     public String toString()
     {
        // Adds nothing to Throwable's text, so the error code does not appear in it.
        return super.toString();
     } 
     
     public String getPrefix(){
    	 return DATA_ERROR_PREFIX;
     }

}
