/*
 * Mutable holder describing one transformation: its name, a handler name, a method name, an
 * ordered list of parameter names and the field or variable that receives the result. It has no
 * logic beyond getters and setters.
 */
package com.zalroren.ua.adapter.framework.base;

import java.util.ArrayList;
import java.util.List;

public class Transform
{
  public static final String DEFAULT_TRANSFORM_METHOD = "transform";

  private String name;

  private String handlerName;

  // parameter names (String)
  private List parameters;

  private String transMethodName;

  // name of the Field or Variable receiving the result
  private String fieldName;

  public Transform()
  {
    // Starts from DEFAULT_TRANSFORM_METHOD, so a Transform whose method name is never set still
    // names "transform".
    transMethodName = DEFAULT_TRANSFORM_METHOD;
    parameters = new ArrayList();
  }

  public String getFieldName()
  {
    return fieldName;
  }

  public void setFieldName(String fieldName)
  {
    this.fieldName = fieldName;
  }

  public String getHandlerName()
  {
    return handlerName;
  }

  public void setHandlerName(String handlerName)
  {
    this.handlerName = handlerName;
  }

  /**
   * Returns the live list, not a copy, so adding to it changes this Transform.
   */
  public List getParameters()
  {
    return parameters;
  }

  public void setParameters(List parameters)
  {
    this.parameters = parameters;
  }

  public String getTransMethodName()
  {
    return transMethodName;
  }

  public void setTransMethodName(String transMethodName)
  {
    this.transMethodName = transMethodName;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }
}
