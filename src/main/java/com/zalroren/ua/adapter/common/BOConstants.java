/*
 * Names the elements, attributes and separators of a business object's XML definition, covering
 * its columns, supported verbs, verb actions, transforms, variables and methods, plus the
 * delimiters used to split string values.
 */
package com.zalroren.ua.adapter.common;

/**
 * Constants for the adapter data part
 *
 */
public interface BOConstants {
	// BO XML definition Items.
	public static final String BO_NAME                   = "Name";
    /**
     * Several distinct constants share the same text, for example BO_NAME and BO_VERB_NAME are
     * both Name, and many attributes are name or type. They are told apart only by the element
     * they are read from.
     */
    public static final String BO_DESCRIPTION            = "Description";
    public static final String BO_CLASS_NAME             = "ClassName";
    public static final String BO_PRIMARY_KEY            = "PrimaryKey";
    public static final String BO_COLUMNS                = "Column";
    public static final String BO_COLUMNS_NAME_ATTR      = "name";
    public static final String BO_COLUMNS_TYPE_ATTR      = "type";
    public static final String BO_SUPPORTED_VERBS        = "Supported-Verbs";
    public static final String BO_SUPPORTED_VERB_NAME    = "verb-name";
    public static final String BO_VERB                   = "Verb";
    public static final String BO_VERB_NAME              = "Name";
    public static final String BO_VERB_ACTIONS           = "Actions";
    public static final String BO_VERB_ACTIONS_SESSION   = "session";
    public static final String BO_VERB_ACTIONS_RESULT_TYPE = "result";
    public static final String BO_VERB_TRANSFORM         = "Transform";
    public static final String BO_VERB_TRANSFORM_NAME    = "name";
    public static final String BO_VERB_TRANSFORM_FIELD   = "field";
    public static final String BO_VERB_TRANSFORM_HANDLER = "handler";
    public static final String BO_VERB_TRANSFORM_CALL    = "call";
    public static final String BO_VERB_TRANSFORM_PARAMETER = "Parameter";
    public static final String BO_VERB_TRANSFORM_PARAMETER_VALUE  = "value";
    public static final String BO_CUSTOMIZED_DATAHANDLER  = "Customized-DataHandler";
    public static final String BO_CUSTOMIZED_DATAHANLER_NAME  = "name";
    /**
     * BO_STATEMENT maps to the Variable element, whose name and type attributes follow.
     */
    public static final String BO_STATEMENT                = "Variable";
    public static final String BO_STATEMENT_NAME           = "name";
    public static final String BO_STATEMENT_TYPE           = "type";
    public static final String BO_VERB_METHOD              = "Method";
    public static final String BO_VERB_METHOD_RESULT              = "Result";
    public static final String BO_VERB_METHOD_TYPE         = "type";
    public static final String BO_VERB_METHOD_RESULT_TYPE_ATTR     = "type";
    public static final String BO_VERB_METHOD_BODY         = "Method-Body";
    /**
     * These are literal one-character strings. Because '.', '?' and '|' have special meaning in
     * Java regular expressions, any regex-based split on them needs Pattern.quote.
     */
    public static final String BO_STRING_SEPARATOR         = ",";
    public static final String BO_LAYER_SEPARATOR          = ".";
    public static final String BO_LIST_SEPARATOR          = ":";
    public static final String BO_PARAMETERS_SEPARATOR          = "?";
    public static final String BO_OR_SEPARATOR                  = "|";
}
