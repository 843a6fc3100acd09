/*
 * Computes a FieldValueMap for a business object by running each transform of its action through
 * reflection. For every transform it resolves the target field and the handler class. It turns
 * each named parameter into a variable's class (List for list variables) plus its current value,
 * finds the static handler method with exactly that signature, checks that its return type equals
 * the field class, and stores the result. Reflection and null-pointer failures are rethrown as
 * TransformException with a category code.
 */
package com.zalroren.ua.adapter.framework.processor;

import com.zalroren.ua.adapter.exceptions.BOException;
import com.zalroren.ua.adapter.exceptions.TransformException;
import com.zalroren.ua.adapter.framework.base.BusinessObject;
import com.zalroren.ua.adapter.framework.base.Field;
import com.zalroren.ua.adapter.framework.base.FieldValueMap;
import com.zalroren.ua.adapter.framework.base.Transform;
import com.zalroren.ua.adapter.framework.base.Variable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class ActionTransformProcessor {
	
	public ActionTransformProcessor () {
		super();
	}
	
	public static FieldValueMap process (BusinessObject businessObject) throws TransformException, BOException {
		try {
			Map variables = businessObject.getVariables();
			Transform[] transforms = businessObject.getAction().getTransforms();
			// A missing transform array is a definition error, while an empty array simply yields
			// an empty map.
			if (transforms == null) {
				throw new TransformException("Transform is null.", TransformException.TRANSFORM_DEFINITION_ERROR);
			}
			FieldValueMap fieldValues = new FieldValueMap();
			for (int i = 0; i < transforms.length; i ++) {
				Field field = businessObject.getField(transforms[i].getFieldName());
				Class fieldClass = field.getFieldClass();
				String handlerName = transforms[i].getHandlerName();
				Class handlerClass = businessObject.getHandlerClass(handlerName);
				String transMethodName = transforms[i].getTransMethodName();
				
				List parameterNames = transforms[i].getParameters();
				// parameterClasses and parametersValues are index-aligned with parameterNames, so
				// getDeclaredMethod and invoke see the parameters in the same order the transform
				// lists them.
				Class[] parameterClasses = new Class[parameterNames.size()];
				Object[] parametersValues = new Object[parameterNames.size()];
				for (int j = 0; j < parameterNames.size(); j ++) {
					Variable variable = businessObject.getVariable((String)parameterNames.get(j));
					// List variables are looked up as java.util.List, so the handler method must
					// declare List for that parameter and not a concrete list type.
					if (variable.isList()) {
						parameterClasses[j] = java.util.List.class;
					}
					else {
					    parameterClasses[j] = variable.getFieldClass();   
					}
					parametersValues[j] = variables.get(parameterNames.get(j));
				}
                
				// handler transform methods are static and must return the field's type
				Method transMethod = handlerClass.getDeclaredMethod(transMethodName, parameterClasses);
				// Class.equals needs an exact match, so a method returning a subtype of the field
				// class is rejected as a definition error.
				if (! fieldClass.equals(transMethod.getReturnType())) {
					throw new TransformException("Method definition error, handler = " + handlerName + ", method = " + transMethodName, TransformException.TRANSFORM_DEFINITION_ERROR);
				}	
				// A null receiver works only for static methods; an instance method here raises
				// NullPointerException, which ends up reported as a misc error below.
				fieldValues.setValue(field, transMethod.invoke(null, parametersValues));
			}
			return fieldValues;
		}
		catch (NoSuchMethodException nsme) {
			throw new TransformException("Transform method not found: " + nsme.getMessage(), TransformException.TRANSFORM_METHOD_NOT_FOUND);
		}
		catch (NullPointerException npe) {
			throw new TransformException("TransformProcessor null pointer encountered: " + npe.getMessage(), TransformException.TRANSFORM_MISC_ERROR);
		}
		catch (InvocationTargetException itx) {
			itx.printStackTrace();
			throw new TransformException ("TransformProcessor runtime error: " + itx.getMessage(), TransformException.TRANSFORM_RUNTIME_ERROR);
		} catch (IllegalAccessException iae) {
            throw new TransformException ("TransformProcessor runtime error: " + iae.getMessage(), TransformException.TRANSFORM_RUNTIME_ERROR);
        }
	}
	

}
