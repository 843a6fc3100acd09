/*
 * Carries one request through a business object definition: the request object, the operation
 * whose Action it runs, runtime variable values and a cursor over that Action's methods. A caller
 * checks hasNextMethod, takes the lazily built getCurrentMethod, then calls moveToNextMethod;
 * resetMethods starts over. Field values are read reflectively from the request object, using the
 * model class named by the definition. Transforms and data handlers are also resolved through the
 * definition. Most methods look up the Action by operation, so operation must name a verb the
 * definition holds.
 */
package com.zalroren.ua.adapter.framework.base;

import com.zalroren.base.util.ResLoader;
import com.zalroren.soa.deployment.RepositoryDeployer;
import com.zalroren.ua.adapter.exceptions.BOException;
import com.zalroren.ua.adapter.exceptions.TransformException;

import java.io.Serializable;
import java.util.Map;

public class BusinessObject implements Serializable, Cloneable {

    private static final long serialVersionUID = 6715048907705901270L;

    private BusinessObjectDefinition definition;
    private String objectType;
    private Object reqObject;
    private String operation;
    private int sequence = 0;
    /**
     * Caches the method built for the current sequence. Null means getCurrentMethod must construct
     * it again.
     */
    private Method currentMethod = null;
    /**
     * Runtime variable values keyed by name. These are separate from the Action's declared
     * Variables, which supply their types.
     */
    private Map variables;
    private String requestId;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public boolean isSession() {
        return definition.getAction(operation).isSession();
    }

    /**
     * Loads the definition's class name through the repository deployer's class loader. On any
     * failure it prints the stack trace and returns null.
     */
    public Class getCastorModelClass() {
        Class clazz = null;
        try {
            clazz = ResLoader.getClassForName(definition.getClassName(), RepositoryDeployer.getInstance().getClassLoader());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clazz;
    }

    public BusinessObject() {
    }

    public BusinessObject(BusinessObjectDefinition xmlschema,
            String oType,
            Object reqObject,
            String operation) {
        super();
        this.definition = xmlschema;
        this.objectType = oType;
        this.reqObject = reqObject;
        this.operation = operation;
        sequence = 0;
    }

    public void setVariables(Map v) {
        this.variables = v;
    }

    /**
     * The sequence may reach the method count, one past the last index. After the final step
     * hasNextMethod is false and getCurrentMethod must not be called. With 2 methods the sequence
     * goes 0, 1, 2, and a further call throws BOException.
     */
    public void moveToNextMethod()
            throws BOException {
        if (sequence < getAllMethods().length) {
            sequence++;
            currentMethod = null; //so that getCurrentMethod() will spring action
        } else {
            throw new BOException("Business object method cursor out of bound.", BOException.BO_METHOD_OUT_OF_BOUND);
        }
    }

    public void resetMethods() {
        sequence = 0;
        currentMethod = null;
    }

    public Map getVariables() {
        return variables;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * Returns true while the sequence is below the method count, for example sequence 1 of 2.
     * Returns false when the action has no methods array.
     */
    public boolean hasNextMethod() {
        Method[] methods = getAllMethods();
        if (methods == null) {
            return false;
        }

        int total = methods.length;
        if (total > getSequence()) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Builds the Method at the current sequence by calling construct with this object. The result
     * stays cached until the cursor moves or resets.
     */
    public Method getCurrentMethod()
            throws BOException {
        if (currentMethod == null) {
            currentMethod = definition.getAction(operation).getALLMethods()[sequence].construct(this);
        }

        return currentMethod;
    }

    public Method[] getAllMethods() {
        return definition.getAction(operation).getALLMethods();
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Object getReqObject() {
        return reqObject;
    }

    public void setReqObject(Object object) {
        reqObject = object;
    }

    public BusinessObjectDefinition getXmlschema() {
        return definition;
    }

    public void setXmlschema(BusinessObjectDefinition xmlschema) {
        this.definition = xmlschema;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    /**
     * Creates a shallow copy of this business object.
     */
    public synchronized BusinessObject cloneBO()
            throws BOException {
        // The copy shares the definition, the request object and the variables map with this one.
        // It gets its own cursor, starting from the same sequence and the same cached method.
        try {
            return (BusinessObject) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new BOException("Business object clone is not supported.", BOException.BO_CLONE_NOT_SUPPORTED);
        }
    }

    public boolean isVariable(String var) {
        if (variables != null) {
            return variables.containsKey(var);
        }
        return false;
    }

    /**
     * check if a field is defined in the business object definition
     */
    public boolean isField(String var) {
        return definition.isField(var);
    }

    /**
     * The getter name is "get" plus fieldName verbatim, so field "Name" calls getName() with no
     * arguments on the request object. Any reflection failure, including a null model class,
     * becomes BOException.
     */
    public Object getFieldValue(String fieldName)
            throws BOException {
        if (isField(fieldName)) {
            String methodName = "get" + fieldName;
            Object o = null;
            try {
                o = getCastorModelClass().getMethod(methodName, new Class[0]).invoke(reqObject, new Object[0]);
            } catch (Exception ex) {
                throw new BOException(ex.getMessage(), BOException.BO_GET_FIELD_VALUE_FAILURE);
            }
            return o;
        } else {
            throw new BOException("No field defined for name [" + fieldName + "]", BOException.BO_GET_FIELD_VALUE_FAILURE);
        }
    }

    public Object getVariableValue(String var)
            throws BOException {
        if (isVariable(var)) {
            return variables.get(var);
        } else {
            throw new BOException("No variable defined for name [" + var + "]", BOException.BO_GET_VARIABLE_VALUE_FAILURE);
        }
    }

    public Action getAction() {
        return definition.getAction(operation);
    }

    public boolean hasTransform() {
        return getAction().getTransforms() == null ? false : true;
    }

    /**
     * Looks up the handler name among the definition's customized data handlers. The class name
     * found there is loaded through the repository deployer's class loader.
     */
    public Class getHandlerClass(String dataHandler)
            throws BOException {
        String handlerClass = definition.getCustomizedDataHandler(dataHandler);
        if (handlerClass == null) {
            throw new BOException("Customized Datahandler [" + dataHandler + "] is NOT defined.", BOException.BO_DATAHANDLER_NOT_DEFINED);
        } else {
            try {
                return ResLoader.getClassForName(handlerClass, RepositoryDeployer.getInstance().getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new BOException("DataHandler [" + dataHandler + "] class not found. " + handlerClass, BOException.BO_DATAHANDLER_CLASS_NOT_FOUND);
            }
        }
    }

    public Field getField(String fname) {
        return definition.getField(fname);
    }

    /**
     * Field types come from the definition's columns. getVariableClass below takes its types from
     * the current Action's declared variables instead.
     */
    public Class getFieldClass(String fn)
            throws BOException {
        Field fld = definition.getField(fn);
        if (fld != null) {
            return fld.getFieldClass();
        } else {
            throw new BOException("Field [" + fn + "] not found.", 320);
        }
    }

    public Class getVariableClass(String var)
            throws BOException {
        Variable v = getAction().getVariable(var);
        if (v != null) {
            return v.getFieldClass();
        } else {
            throw new BOException("Variable [" + var + "] not found.", BOException.BO_VERB_VARIABLE_NOT_FOUND);
        }
    }

    public Variable getVariable(String var) {
        return getAction().getVariable(var);
    }

    public boolean hasVariable() {
        return variables == null || variables.size() == 0 ? false : true;
    }

    /**
     * Transform names are matched exactly, within the current Action only. The work is delegated
     * to TransformProcessor with this object.
     */
    public void callTransform(String transformName)
            throws BOException, TransformException {
        Transform transform = getAction().getTransform(transformName);

        if (transform == null) {
            throw new BOException("Transform [" + transformName + "] is not found in business object definition.", BOException.BO_VERB_TRANSFORM_NOT_FOUND);
        }

        TransformProcessor.process(this, transform);
    }
}
