package com.zalroren.soa.message;

import com.zalroren.soa.message.castormodels.base.StatusMessage;

/**
 * Exception used on all layers of the SOA message library.
 */
public class SOAException extends Exception implements SOAMessageLibraryConstants{
	
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -6185908788491402158L;
	/**
	 * Both codes are fixed at construction and have no setters.
	 */
	private int errorCode;
	private String soaErrorCode;
	
	/**
	 * mark private 
	 */
	private SOAException(){}
	
	/**
	 * the main for construction
	 * @param message message about the exception
	 */
	public SOAException(String message){
		// A plain message gets ERROR_CODE_100, the same code as forMiscError.
		this(message,ERROR_CODE_100);
	}
	
	public SOAException(String message , int code){
		super( message );
		errorCode = code;
		// The string form is the prefix followed by the decimal digits of the code, computed once
		// here.
		soaErrorCode = SOA_CODE_PREFIX+errorCode;
	}
	
	/**
	 * get marshal error
	 * @param message
	 * @return SOAException
	 */
	public static SOAException forMarshalError(String  message ){
		return new SOAException( message,ERROR_CODE_101);
	}
	
	public static SOAException forBadPayloadError(String  message ){
		return new SOAException( message, ERROR_CODE_102);
	}
	/**
	 * 
	 * @param message
	 * @return
	 */
	public static SOAException forApplicationProcessingError(String  message){
		return new SOAException(message, ERROR_CODE_115);
	}
	
	public static SOAException forInitializationError(String  message){
		return new SOAException(message, ERROR_CODE_110);		
	}
	
	public static SOAException forConfigurationError(String  message){
		return new SOAException(message, ERROR_CODE_111);
	}
	
	public static SOAException forDataProcessingError(String  message){
		return new SOAException( message, ERROR_CODE_116);
		
	}
	
	public static SOAException forBOProcessingError(String  message){
		return new SOAException( message,ERROR_CODE_117);
		
	}
	
	public static SOAException forSecurityError(String  message){
		return new SOAException( message,ERROR_CODE_119);
	}
	
	/**
	 * 
	 * @param message
	 * @return SOAException
	 */
	public static SOAException forMiscError(String  message){
		// This shares ERROR_CODE_100 with the one-argument constructor, so the two cannot be told
		// apart by code.
		return new SOAException( message, ERROR_CODE_100);		
	}
	
	/**
	 * 
	 * @param message
	 * @return SOAException
	 */
	public static SOAException forTimeoutError(String  message){
		return new SOAException( message, ERROR_CODE_118);
	}
	
	/**
	 * 
	 * @param message
	 * @return SOAException
	 */
	public static SOAException forValidationError(String  message ){
		return new SOAException( message, ERROR_CODE_112);
	}
	
	/**
	 * 
	 * @param message
	 * @return SOAException
	 */
	public static SOAException forInstanceError(String  message){
		return new SOAException( message,ERROR_CODE_120);
	}
	
	/**
	 * 
	 * @param message
	 * @return SOAException
	 */
	public static SOAException forFileOperationError(String  message){
	return new SOAException( message,ERROR_CODE_121);
	}
	
	/**
	 * 
	 * @param message
	 * @return SOAException
	 */
	public static SOAException forParsingError(String  message){
		return new SOAException( message,ERROR_CODE_113 );
	}
	
	/**
	 * 
	 * @param message
	 * @return SOAException
	 */
	public static SOAException forAdapterError(String  message ){
		return new SOAException( message,ERROR_CODE_122);
	}
	
	/**
	 * 
	 * @param message
	 * @return SOAException
	 */
	public static SOAException forTransformError(String  message){
		return new SOAException( message, ERROR_CODE_114 );
	}
	/**
	 * 
	 * @param message
	 * @return SOAException
	 */
	public static SOAException forCommunicationError(String message){
		return new SOAException( message, ERROR_CODE_123 );
	}
	/**
	 * Creates an SOAException describing the status code and status text of
	 * a bad status SoaMessage.
	 * 
	 * @return the SOAException carrying the status code and text
	 */
	public static SOAException fromBadStatusSoaMessage(SOAMessage message) {
		// Only the first status message is used. Its status code appears only in the text; the
		// exception itself carries ERROR_CODE_100.
		StatusMessage status = message.getFirstStatusMessage();
		return new SOAException("encountered a bad status SoaMessage with SOAError Code: "
				+ status.getStatusMessageCode() + ", ErrorText: " 
				+ status.getStatusMessageText() + ".");
	}
	
	
	
	public String getSOAErrorCode() {
		return this.soaErrorCode;
	}
	
	
	public int getErrorCode() {
		return errorCode;
	}

}

// End of File
