/*
 * Holds the configuration of one verb of a business object: its ordered methods, its result type,
 * its session flag, its declared variables and its transforms, with lookups by name.
 * BusinessObjectDefinition creates one per supported verb and fills it while parsing.
 * BusinessObject reads it to step through the methods and to resolve variables and transforms.
 */
package com.zalroren.ua.adapter.framework.base;

public class Action {

    /**
     * These are the canonical result-type values. setResultType stores one of these three
     * instances, so getResultType can be compared against them directly.
     */
    public static final String OBJECT_RESULT = "object";
    public static final String STATUS_RESULT = "status";
    public static final String OBJECTS_RESULT = "objects";

    private String name = null;
    private String resultType = null;
    private Method[] methods = null;
    private boolean session = false;
    private Variable[] variables = null;
    private Transform[] transforms = null;

    /**
     * Matches names exactly, with case. Returns false when no variables were declared or var is
     * null.
     */
    public boolean isSupportedVariable(String var) {
        if (getVariables() == null || var == null) {
            return false;
        }

        for (int i = 0; i < variables.length; i++) {
            if (var.equals(variables[i].getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first exact match, so with duplicate variable names the later ones are never
     * returned. Returns null for a null name or when no variables exist.
     */
    public Variable getVariable(String var) {
        if (variables == null || var == null) {
            return null;
        }

        for (int i = 0; i < variables.length; i++) {
            Variable v = variables[i];

            if (var.equals(v.getName())) {
                return v;
            }
        }

        return null;
    }

    public Variable[] getVariables() {
        return variables;
    }

    public void setVariables(Variable[] variables) {
        this.variables = variables;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Method[] getALLMethods() {
        return methods;
    }

    public void setMethods(Method[] methods) {
        this.methods = methods;
    }

    /**
     * Ids match ignoring case, unlike variable and transform lookups. The methods must be set
     * first, because a null array throws NullPointerException.
     */
    public Method getMethod(String id) {
        Method method = null;
        for (int i = 0; i < methods.length; i++) {
            method = methods[i];
            if (id.equalsIgnoreCase(method.getId())) {
                return method;
            }
        }

        return null;
    }

    public boolean isSession() {
        return session;
    }

    public void setSession(boolean session) {
        this.session = session;
    }

    public String getResultType() {
        return this.resultType;
    }

    /**
     * Maps the input case-insensitively onto a canonical constant. Anything else, including null,
     * becomes status: "Objects" gives OBJECTS_RESULT, and "list" gives STATUS_RESULT.
     */
    public void setResultType(String resultType) {
        if (OBJECT_RESULT.equalsIgnoreCase(resultType)) {
            this.resultType = OBJECT_RESULT;
        } else if (STATUS_RESULT.equalsIgnoreCase(resultType)) {
            this.resultType = STATUS_RESULT;
        } else if (OBJECTS_RESULT.equalsIgnoreCase(resultType)) {
            this.resultType = OBJECTS_RESULT;
        } else {
            this.resultType = STATUS_RESULT;
        }
    }

    /**
     * @return the transforms
     */
    public Transform[] getTransforms() {
        return transforms;
    }

    /**
     * @param transforms the transforms to set
     */
    public void setTransforms(Transform[] transforms) {
        this.transforms = transforms;
    }

    /**
     * Matches transform names exactly. Returns null when no transforms were set.
     */
    public Transform getTransform(String name) {
        if (transforms == null) {
            return null;
        }

        for (int i = 0; i < transforms.length; i++) {
            if (transforms[i].getName().equals(name)) {
                return transforms[i];
            }
        }

        return null;
    }
}
