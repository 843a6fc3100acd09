/*
 * Numeric message codes shared by the message library and both bundles; each becomes a lookup key
 * by prefixing MESSAGE_CODE_PREFIX.
 */
package com.zalroren.ua.adapter.framework.processor;

public interface AdapterMessageLibraryConstants
{
  //MESSAGE CODE
  //MESSAGE PAYLOAD BEGIN FROM 100
  
  public static final String MESSAGE_CODE_PREFIX = "ADT-";
  
  /**
   * Codes run from 101 to 115 without gaps, and both the English and Chinese bundles define
   * exactly one row for each.
   */
  public static final int PROCESSING_FAILED = 101;
  public static final int INIT_FAILED = 102;
  public static final int PAYLOAD_BUILD_FAILED = 103;
  public static final int UNSUPPORTED_OPERATION = 104;
  public static final int WRONG_URI = 105;
  public static final int WRONG_PARAMETER_FORMAT = 106;
  public static final int TRANSFORM_FAILED = 107;
  public static final int HANDLER_LOAD_FAILED = 108;
  
  public static final int INSTANCE_FAILED = 109;
  public static final int BROKER_NOT_FOUND = 110;
  public static final int SOA_REQUEST_CLASS_NOT_FOUND = 111;
  public static final int SOA_RESPONSE_CLASS_NOT_FOUND = 112;
  public static final int UNMARSHAL_FAILED = 113;
  public static final int MARSHAL_FAILED = 114;
  public static final int PAYLOAD_SIZE_EXCEEDED = 115;

}
