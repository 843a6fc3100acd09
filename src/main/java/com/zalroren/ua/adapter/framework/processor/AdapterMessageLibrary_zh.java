/*
 * Chinese message bundle pairing each "ADT-" code key with Chinese text, exposed through
 * getContents. It is the other class listed by AdapterMessageLibrary.getBundleClasses, beside the
 * English bundle.
 */
package com.zalroren.ua.adapter.framework.processor;

import com.zalroren.base.multilingual.MLString;
import com.zalroren.base.multilingual.ResListResourceBundle;

public class AdapterMessageLibrary_zh extends ResListResourceBundle implements AdapterMessageLibraryConstants
{
  /**
   * Covers the same fifteen codes as the English table, 101 to 115 once each, but in another
   * order: HANDLER_LOAD_FAILED (108) precedes PAYLOAD_BUILD_FAILED (103), and BROKER_NOT_FOUND
   * (110) comes before the SOA class codes. A newly added code gets Chinese text only through a
   * row added here.
   */
  static final Object[][] messages =
  {
  {
    AdapterMessageLibrary.getStringCode(PROCESSING_FAILED),
    MLString.define(
    "处理器处理失败,请联系管理员", 304)
  },
  {
    AdapterMessageLibrary.getStringCode(INIT_FAILED),
    MLString.define(
    "初始化处理器失败", 304)
  },
  {
    AdapterMessageLibrary.getStringCode(UNSUPPORTED_OPERATION),
    MLString.define(
    "处理器不能处理不支持的动作", 304)
  },
  {
    AdapterMessageLibrary.getStringCode(WRONG_URI),
    MLString.define(
    "处理器不能处理该URI请求,请确认URI映射", 304)
  },
  {
    AdapterMessageLibrary.getStringCode(WRONG_PARAMETER_FORMAT),
    MLString.define(
    "通过请求URI获得的BO映射格式错误", 304)
  },
  {
    AdapterMessageLibrary.getStringCode(TRANSFORM_FAILED),
    MLString.define(
    "BO对象和SOA对象转换失败", 304)
  },
  {
    AdapterMessageLibrary.getStringCode(HANDLER_LOAD_FAILED),
    MLString.define(
    "查找数据处理类失败", 304)
  },

  {
    AdapterMessageLibrary.getStringCode(PAYLOAD_BUILD_FAILED),
    MLString.define(
    "响应内容为Object时，业务对象转化为SOA消息payload失败", 304)
  },

  {
    AdapterMessageLibrary.getStringCode(INSTANCE_FAILED),
    MLString.define(
    "创建对象实例失败，没有找到相应的class", 304)
  },

  {
    AdapterMessageLibrary.getStringCode(BROKER_NOT_FOUND),
    MLString.define(
    "获得broker失败，没有找到相应的Technic broker", 304)
  },

  {
    AdapterMessageLibrary.getStringCode(SOA_REQUEST_CLASS_NOT_FOUND),
    MLString.define(
    "获得Soa Request Class失败, 没有找到相应的 soa request 类.", 304)
  },

  {
    AdapterMessageLibrary.getStringCode(SOA_RESPONSE_CLASS_NOT_FOUND),
    MLString.define(
    "获得Soa Response Class失败, 没有找到相应的 soa response 类.", 304)
  },

  {
    AdapterMessageLibrary.getStringCode(UNMARSHAL_FAILED),
    MLString.define(
    "Unmarshal soaRequest 消息 payload 失败.", 304)
  },
  {
    AdapterMessageLibrary.getStringCode(MARSHAL_FAILED),
    MLString.define(
    "Marshal soaResponse 消息对象失败.", 304)
  },

  {
    AdapterMessageLibrary.getStringCode(PAYLOAD_SIZE_EXCEEDED),
    MLString.define(
    "SoaResponse payload 长度超出设定范围.", 304)
  },
  };

  /**
   * Hands back the static table built once when this class initializes, so no key is rebuilt per
   * lookup.
   */
  protected Object[][] getContents()
  {
    return messages;
  }
}
