/*
 * Runs one configured transform against a business object. It gathers each named parameter from
 * the object's variables or fields, finds a static method on the handler class by name and by
 * those parameter types, calls it reflectively, and writes the return value back to a named
 * variable or field. Field writes go through a FieldValueMap and updateBusinessObject, which push
 * the change into both the request object and the variable map. Reflection and null-pointer
 * failures are rethrown as TransformException with a category code.
 */
package com.zalroren.ua.adapter.framework.base;

import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.ua.adapter.exceptions.BOException;
import com.zalroren.ua.adapter.exceptions.TransformException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class TransformProcessor
{

  /**
   * Invokes the transform method of the handler named by the Transform,
   * with the Variables/Fields given as parameters, and stores the result
   * into the target Field or Variable.
   * @param bo
   * @param transform
   * @throws TransformException
   */
  public static void process(BusinessObject bo, Transform transform)
    throws TransformException, BOException
  {

    try
    {
      FieldValueMap fvm = new FieldValueMap();
      Map variables = bo.getVariables();
      String handlerName = transform.getHandlerName();
      Class handlerClazz = bo.getHandlerClass(handlerName);
      String transMethodName = transform.getTransMethodName();
      List parameters = transform.getParameters();
      Class[] argClazzs = new Class[parameters.size()];
      Object[] args = new Object[parameters.size()];

      // Each parameter name is looked up as a variable first and as a field second, so a name that
      // is both is passed as the variable. argClazzs and args are filled at the same index so they
      // stay aligned for the method lookup and the call.
      for (int i = 0; i < parameters.size(); i++)
      {
        String parameter = (String)parameters.get(i);
        if (bo.isVariable(parameter))
        {
          Variable var = bo.getVariable(parameter);
          // A list variable is declared to the lookup as java.util.List, so the handler method
          // must take List at that position rather than the element class.
          if (var.isList())
          {
            argClazzs[i] = List.class;
          }
          else
          {
            argClazzs[i] = var.getFieldClass();
          }
          args[i] = variables.get(parameter);
        }
        else if (bo.isField(parameter))
        {
          Field field = bo.getField(parameter);
          argClazzs[i] = field.getFieldClass();
          args[i] = bo.getFieldValue(parameter);
        }
        else
        {
          throw new TransformException("trans parameter defined error. the parameter not from variable or field, parameter = " + parameter, TransformException.TRANSFORM_DEFINITION_ERROR);
        }

      }
      // The lookup needs an exact match of declared parameter types on the handler class itself,
      // so a field whose class is int does not match a method taking Integer, and inherited
      // methods are not found. A miss throws NoSuchMethodException, which is reported as
      // TRANSFORM_METHOD_NOT_FOUND.
      Method transMethod = handlerClazz.getDeclaredMethod(transMethodName, argClazzs);
      if (transMethod == null)
      {
        throw new TransformException("Method definition error, handler = " + handlerName + ", method = " + transMethodName, TransformException.TRANSFORM_DEFINITION_ERROR);
      }
      // A null target means the handler method has to be static. An exception thrown inside it
      // arrives as InvocationTargetException and becomes TRANSFORM_RUNTIME_ERROR.
      Object returnValue = transMethod.invoke(null, args);

      String fieldName = transform.getFieldName();
      Variable returnPara = null;
      if (bo.isVariable(fieldName))
      {
        returnPara = bo.getVariable(fieldName);

        // A variable target is written straight into the map returned by getVariables, without
        // running updateBusinessObject, so the request object is left as it was.
        bo.getVariables().put(returnPara.getName(), returnValue);
        return;
      }
      else if (bo.isField(fieldName))
      {
        Field field = bo.getField(fieldName);
        fvm.setValue(field, returnValue);

        //update fields and variables
        updateBusinessObject(bo, fvm);

        return;
      }
      else
      {
        throw new TransformException("trans return  defined error. the return  not to variable or field, return = " + fieldName, TransformException.TRANSFORM_DEFINITION_ERROR);
      }

    }
    catch (NoSuchMethodException e)
    {
      throw new TransformException("Transform method not found: " + e.getMessage(), TransformException.TRANSFORM_METHOD_NOT_FOUND);
    }
    catch (NullPointerException e)
    {
      e.printStackTrace();
      throw new TransformException("TransformProcessor null pointer encountered: " + e.getMessage(), TransformException.TRANSFORM_MISC_ERROR);
    }
    catch (InvocationTargetException e)
    {
      e.printStackTrace();
      throw new TransformException("TransformProcessor runtime error: " + e.getMessage(), TransformException.TRANSFORM_RUNTIME_ERROR);
    }
    catch (IllegalAccessException e)
    {
      throw new TransformException("TransformProcessor runtime error: " + e.getMessage(), TransformException.TRANSFORM_RUNTIME_ERROR);
    }
  }

  /**
   * Applies the collected values in two steps, first to the request object and then to the
   * variable map, and stores both results back on bo even when nothing changed.
   */
  public static void updateBusinessObject(BusinessObject bo, FieldValueMap fvm) throws BOException
  {

    DebuggingLog.printInformation("TransformProcessor::updateBusinessObject(...) -------- START");
    Object reqObject = bo.getReqObject();
    Map variables = bo.getVariables();

    //Update object and variables by FieldValueMap update method
    reqObject = fvm.updateObject(reqObject);
    variables = fvm.updateVariable(variables);

    //set same(changed if have) object into bo
    bo.setReqObject(reqObject);
    //set same(changed if have) Variables into bo
    bo.setVariables(variables);

    DebuggingLog.printInformation("TransformProcessor::updateBusinessObject(...) -------- END");
  }
}
