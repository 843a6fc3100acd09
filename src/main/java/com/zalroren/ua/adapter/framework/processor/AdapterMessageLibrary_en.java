/*
 * English message bundle: a fixed table pairing each "ADT-" code key with its English text, handed
 * to ResListResourceBundle through getContents. It is one of the two classes listed by
 * AdapterMessageLibrary.getBundleClasses.
 */
package com.zalroren.ua.adapter.framework.processor;

import com.zalroren.base.multilingual.MLString;
import com.zalroren.base.multilingual.ResListResourceBundle;

public class AdapterMessageLibrary_en extends ResListResourceBundle implements AdapterMessageLibraryConstants
{
  /**
   * Each row is {key, MLString.define(text, 304)}, with the same second argument on every row.
   * Keys come from getStringCode, so PROCESSING_FAILED yields "ADT-101". Rows are not in numeric
   * order: PAYLOAD_BUILD_FAILED (103) follows TRANSFORM_FAILED (107), and BROKER_NOT_FOUND (110)
   * sits near the end, yet all fifteen codes from 101 to 115 appear once. The table is built when
   * the class initializes, which is when getStringCode runs for every key.
   */
  static final Object[][] messages =
  {
  {
    AdapterMessageLibrary.getStringCode(PROCESSING_FAILED),
    MLString.define(
    "Adapter processing failed, pls contact administrator.", 304)
  },
  {
    AdapterMessageLibrary.getStringCode(INIT_FAILED),
    MLString.define(
    "Adapter initialized failed, pls contact administrator.", 304)
  },
  {
    AdapterMessageLibrary.getStringCode(UNSUPPORTED_OPERATION),
    MLString.define(
    "Unsupport operation to adapter.pls contact administrator.", 304)
  },
  {
    AdapterMessageLibrary.getStringCode(WRONG_URI),
    MLString.define(
    "Wrong URI request to adapter, pls contact administrator.", 304)
  },
  {
    AdapterMessageLibrary.getStringCode(WRONG_PARAMETER_FORMAT),
    MLString.define(
    "Wrong parameter format of BO mapping. pls contact administrator.", 304)
  },
  {
    AdapterMessageLibrary.getStringCode(TRANSFORM_FAILED),
    MLString.define(
    "Transform failed between BO and SOA objects.", 304)
  },
  {
    AdapterMessageLibrary.getStringCode(PAYLOAD_BUILD_FAILED),
    MLString.define(
    "Constuct payload failed from BO.", 304)
  },

  {
    AdapterMessageLibrary.getStringCode(HANDLER_LOAD_FAILED),
    MLString.define(
    "Load data handler failed.", 304)
  },

  {
    AdapterMessageLibrary.getStringCode(INSTANCE_FAILED),
    MLString.define(
    "Instance object failed,not find the class.", 304)
  },

  {
    AdapterMessageLibrary.getStringCode(SOA_REQUEST_CLASS_NOT_FOUND),
    MLString.define(
    "get soa request failed, not find soa request class.", 304)
  },

  {
    AdapterMessageLibrary.getStringCode(SOA_RESPONSE_CLASS_NOT_FOUND),
    MLString.define(
    "get soa response failed, not find soa response class.", 304)
  },
  {
    AdapterMessageLibrary.getStringCode(UNMARSHAL_FAILED),
    MLString.define(
    "Unmarshal soa Request message payload failed.", 304)
  },
  {
    AdapterMessageLibrary.getStringCode(MARSHAL_FAILED),
    MLString.define(
    "Marshal soa Response message object payload failed.", 304)
  },
  {
    AdapterMessageLibrary.getStringCode(BROKER_NOT_FOUND),
    MLString.define(
    "Get technic broker failed，not find the broker in configure", 304)
  },

  {
    AdapterMessageLibrary.getStringCode(PAYLOAD_SIZE_EXCEEDED),
    MLString.define(
    "SoaResponse payload size out of defined.", 304)
  },
  };

  /**
   * Returns the static table itself, so every call sees the same array.
   */
  protected Object[][] getContents()
  {
    return messages;
  }
}
