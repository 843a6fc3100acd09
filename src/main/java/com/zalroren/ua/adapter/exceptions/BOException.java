/*
 * Defines the exception raised for business-object definition and handling failures, built on
 * DataException. It carries a message and an integer error code chosen from the constants declared
 * here, which run from 300 to 342, and it reports the fixed prefix "BO-". The constructor,
 * toString and getPrefix all either pass work to DataException or return constants, so the class
 * holds no state of its own.
 */
package com.zalroren.ua.adapter.exceptions;

public class BOException extends DataException {
	
	/**
	 * A fixed serialVersionUID keeps Java serialization treating earlier serialized instances as
	 * the same class version; changing it makes deserializing them fail with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 4516551286190707694L;

	/** Business Object Definition Error Codes Enumeration ****/
    public static final String BO_ERROR_PREFIX = "BO-";
    /**
     * Codes are plain ints rather than an enum, so the compiler will not catch a repeated value;
     * the range 300 to 342 is contiguous, and a new code placed after 342 avoids a clash.
     */
    public static final int BO_MISC_ERROR = 300;
    public static final int BO_DEFINED_FILE_MISSED = 301; 
    public static final int BO_DEFINED_FILE_CORRUPTED = 302;
    public static final int BO_CONFIGURATION_ERROR = 303;
    public static final int BO_INSTANCE_ERROR = 304;
    public static final int BO_DEFINITION_ERROR = 305;
    public static final int BO_GET_FIELD_FAILURE = 306;
    public static final int BO_GET_FIELD_VALUE_FAILURE = 307;
    public static final int BO_SET_FIELD_VALUE_FAILURE = 308;
    public static final int BO_RECOGNIZED_FAILURE = 309;
    public static final int BO_VERB_METHOD_OBJECT_RESULT_FIELD_NOT_FOUND = 310;
    public static final int BO_VERB_METHOD_RESULT_TYPE_NOT_SUPPORTED = 311;
    public static final int BO_NAME_NOT_DEFINED = 312;
    public static final int BO_NAME_DEFINED_MISSED = 313;
    public static final int BO_CLASS_NAME_NOT_DEFINED = 314;
    public static final int BO_CLASS_NAME_DEFINED_MISSED = 315;
    public static final int BO_DESCRIPTION_NOT_DEFINED = 316;
    public static final int BO_DESCRIPTION_DEFINED_MISSED = 317;
    public static final int BO_PRIMARY_KEY_NOT_DEFINED = 318;
    public static final int BO_PRIMARY_KEY_DEFINED_MISSED = 319;
    public static final int BO_COLUMNS_NOT_DEFINED = 320;
    public static final int BO_SUPPORTED_VERBS_NOT_DEFINED = 321;
    public static final int BO_VERB_NOT_DEFINED = 322;
    public static final int BO_RESOURCE_DIR_NOT_DEFINED = 323;
    public static final int BO_DEFINITION_PARSE_ERROR = 324;
    public static final int BO_VERB_METHOD_NOT_SUPPORTED = 325;
    public static final int BO_CONSTRUCT_OBJECT_ERROR = 326;
    public static final int BO_VERB_DUPLICATED_VARIABLE_WITH_FIELD = 327;
    public static final int BO_GET_VARIABLE_VALUE_FAILURE = 328;
    public static final int BO_METHOD_CONSTRUCT_ERROR = 329;
    public static final int BO_RESULT_CONSTRUCT_ERROR = 330;
    public static final int BO_METHOD_OUT_OF_BOUND = 331;
    public static final int BO_CUSTOMIZED_HANDLER_MISSED = 332;
    public static final int BO_VERB_TRANSFORM_NO_PARAMETER_DEFINED = 333;
    public static final int BO_VERB_TRANSFORM_NO_FIELD_DEFINED = 334;
    public static final int BO_VERB_TRANSFORM_NO_HANDLER_DEFINED = 335;
    public static final int BO_VERB_TRANSFORM_PARAMETER_VALUE_ERROR = 336;
    public static final int BO_DATAHANDLER_NOT_DEFINED = 337;
    public static final int BO_DATAHANDLER_CLASS_NOT_FOUND = 338;
    public static final int BO_VERB_VARIABLE_NOT_FOUND = 339;
    public static final int BO_CLONE_NOT_SUPPORTED = 340;
    public static final int BO_VERB_TRANSFORM_NOT_FOUND = 341;
    public static final int BO_AUTOMATIC_LOAD_LIBRAYR_ERROR = 342;

	
	/**
	 * The message and code go to DataException unchanged, and the code is not checked against the
	 * constants, so any int is accepted.
	 */
	public BOException(String message, int errorCode)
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
        // This gives exactly the DataException text, since nothing is added here.
        return super.toString();
     } 
     
     /**
      * The result is the same constant whatever error code the instance holds.
      */
     public String getPrefix(){
    	 return BO_ERROR_PREFIX;
     }
}
