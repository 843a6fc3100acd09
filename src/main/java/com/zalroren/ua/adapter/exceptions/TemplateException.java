/*
 * Signals template failures with codes 100 to 102 and passes the message and code on to
 * BOException.
 */
package com.zalroren.ua.adapter.exceptions;

public class TemplateException extends BOException {
	
	private static final long serialVersionUID = -7702357611775283637L;
	
	/** Template Error Codes Enumeration ****/
    public static final String TEMPLATE_ERROR_PREFIX = "TEMPLATE-";
    public static final int TEMPLATE_VALUE_NOT_FOUND = 100;
    public static final int TEMPLATE_DEFINITION_NOT_FOUND = 101;
    public static final int TEMPLATE_BUSINESS_OBJECT_GET_VALUE_ERROR = 102;


	
	/**
	 * Takes the code first, then swaps the order when calling the parent constructor, which
	 * expects the message and then the code.
	 */
	public TemplateException(int errorCode, String message)
     {
        super( message, errorCode );
     }

    /**
     * Routine to retrieve the exception message.
     *
     * @return String
     */
     public String toString()
     {
        return super.toString();
     } 
}
