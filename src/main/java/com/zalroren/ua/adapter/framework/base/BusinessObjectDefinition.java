/*
 * Loads a business object definition from an XML file. It keeps the name, the model class name,
 * the primary key, the columns as Fields, the customized data handler classes and one Action per
 * supported verb. The constructor reads the file, and parseDocument fills everything in a fixed
 * order. Subclasses supply parseAction, which turns each verb's Actions element into its Method
 * array. Load errors surface as BOException with a code naming the cause; BusinessObject then
 * reads the result through getAction, getField and getCustomizedDataHandler.
 */
package com.zalroren.ua.adapter.framework.base;

import com.ibm.xml.parser.TXDocument;
import com.ibm.xml.parser.TXElement;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.base.xml.XMLGet;
import com.zalroren.ua.adapter.common.BOConstants;
import com.zalroren.ua.adapter.exceptions.BOException;
import com.zalroren.xml.common.XMLDocumentHandler;
import com.zalroren.xml.common.XMLParsingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class BusinessObjectDefinition implements BOConstants, Serializable {

	private static final long serialVersionUID = -4820052125990644705L;

	/**
	 * Actions keyed by verb name. They are created from the supported verbs and later completed
	 * from the Verb elements.
	 */
	private Hashtable actions = new Hashtable();
	private Hashtable fields = new Hashtable();
	private String name;
	private String description;
	private String className;
	private String primaryKey;

	/**
	 * Maps each data handler name to a class name, read from Customized-DataHandler elements.
	 */
	private Hashtable customizedDataHandlers = new Hashtable();

	/**
	 * The shared message for most definition errors thrown here. The BOException code tells which
	 * part failed.
	 */
	public static final String errorMessage = "BO unmarshalling error.";

	/**
	 * parseAction is reached from here, during superclass construction, so a subclass's own field
	 * initializers have not yet run when it executes.
	 */
	public BusinessObjectDefinition(String xmlSchemaFile)
			throws com.zalroren.ua.adapter.exceptions.BOException {
		loadDefinition(xmlSchemaFile);
	}

	public String getCustomizedDataHandler(String name) {
		return (String) customizedDataHandlers.get(name);
	}

	/**
	 * Returns true only when every name is a column. An empty array gives true; a null array
	 * throws.
	 */
	public boolean verifyFields(String[] lists) {
		for (int i = 0; i < lists.length; i++) {
			if (!fields.containsKey(lists[i])) {
				return false;
			}
		}

		return true;
	}

	public boolean verifyVerbs(String[] lists) {
		for (int i = 0; i < lists.length; i++) {
			if (!actions.containsKey(lists[i])) {
				return false;
			}
		}

		return true;
	}

	public String getClassName() {
		return className;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public String getPrimaryKey() {
		return this.primaryKey;
	}

	/**
	 * Returns the Hashtable values, in no defined order.
	 */
	public Object[] getAllVerbs() {
		return actions.values().toArray();
	}

	public Object[] getAllFileds() {
		return fields.values().toArray();
	}

	private void addField(String fieldName, Field field) {
		fields.put(fieldName, field);
	}

	public Action getAction(String verb) {
		return (Action) actions.get(verb);
	}

	private void addAction(String verb, Action action) {
		actions.put(verb, action);
	}

	public boolean validateVerbs(String action) {
		return actions.containsKey(action);
	}

	public boolean validateField(String field) {
		return fields.containsKey(field);
	}

	public Field getField(String field) {
		return (Field) fields.get(field);
	}

	/**
	 * The whole file is parsed before parseDocument runs. A missing file and malformed XML are
	 * each logged and mapped to their own code, while BOExceptions from the unmarshall steps
	 * propagate as thrown.
	 */
	private void loadDefinition(String xmlSchemaFile)
			throws com.zalroren.ua.adapter.exceptions.BOException {

		String _location_ = "BusinessObjectDefinition::PreloadBusinessObjectDefinition(.. ) - ";
		StringBuilder sb = new StringBuilder(_location_);
		TXDocument doc = null;

		try {

			File file = new File(xmlSchemaFile);
			doc = XMLDocumentHandler.createFromStream(
					new FileInputStream(file)).getDocument();
			parseDocument(doc);

		} catch (FileNotFoundException fnfe) {
			ResSystem.getLog().reportException(fnfe,
					sb.append("couldn\'t find BO Defined file.").toString());
			throw new BOException(errorMessage, BOException.BO_DEFINED_FILE_MISSED);
		} catch (XMLParsingException xe) {
			ResSystem.getLog().reportException(xe,
					sb.append("parsing BO Defined file error.").toString());
			throw new BOException(errorMessage, BOException.BO_DEFINED_FILE_CORRUPTED);
		}

	}

	/**
	 * The order matters. Columns come before verbs because variables and transform parameters are
	 * checked against fields. Supported verbs come before Verb elements because unmarshallVerbs
	 * only completes Actions created from that list.
	 */
	private void parseDocument(TXDocument doc) throws BOException {
		Element ele = doc.getDocumentElement();
		unmarshallName(ele);
		unmarshallClassName(ele);
		unmarshallDescription(ele);
		unmarshallPrimaryKey(ele);
		unmarshallColumns(ele);
		unmarshallCustomizedHandlers(ele);
		unmarshallSupportedVerbs(ele);
		unmarshallVerbs(ele);
	}

	/**
	 * This section is optional. Each entry needs a name attribute and non-empty text holding the
	 * class name, and a repeated name keeps the last class.
	 */
	private void unmarshallCustomizedHandlers(Element ele) throws BOException {

		String _location_ = "BusinessObjectDefinition::unmarshallCustomizedHandler(..) - ";
		StringBuilder sb = new StringBuilder(_location_);

		if (XMLGet.hasElement(ele, "Customized-DataHandler")) {
			Enumeration children = XMLGet.getNamedChildren(ele, "Customized-DataHandler");
			TXElement tmpele;
			while (children.hasMoreElements()) {
				tmpele = (TXElement) children.nextElement();

				String name = tmpele.getAttribute("name");
				String value = tmpele.getText();

				if (StringFunctions.isNullOrEmpty(name)
						|| StringFunctions.isNullOrEmpty(value)) {
					ResSystem.getLog().note(
							sb.append("Customized handler name or class missed....").toString());
					throw new BOException(errorMessage, BOException.BO_CUSTOMIZED_HANDLER_MISSED);
				}

				customizedDataHandlers.put(name, value);
			}

		}
	}

	/**
	 * Name is required and must be non-empty. A missing element and an empty value are reported
	 * with different codes.
	 */
	private void unmarshallName(Element ele) throws BOException {

		String _location_ = "BusinessObjectDefinition::unmarshallBOName(..) - ";
		StringBuilder sb = new StringBuilder(_location_);

		if (XMLGet.hasElement(ele, "Name")) {
			this.name = XMLGet.getString(ele, "Name");
			if (StringFunctions.isNullOrEmpty(name)) {
				ResSystem.getLog().note(
						sb.append("BO name missed in curreut BO defined file...").toString());
				throw new BOException(errorMessage, BOException.BO_NAME_DEFINED_MISSED);
			}

		} else {
			ResSystem.getLog().note(
					sb.append("couldn\'t found BO name defined in BO defined file...").toString());
			throw new BOException(errorMessage, BOException.BO_NAME_NOT_DEFINED);
		}

	}

	/**
	 * Optional; primaryKey stays null when the element is absent.
	 */
	private void unmarshallPrimaryKey(Element ele) throws BOException {
		if (XMLGet.hasElement(ele, "PrimaryKey")) {
			primaryKey = XMLGet.getString(ele, "PrimaryKey");
		}
	}

	private void unmarshallDescription(Element ele) throws BOException {
		if (XMLGet.hasElement(ele, "Description")) {
			this.description = XMLGet.getString(ele, "Description");
		}
	}

	/**
	 * At least one Column element is required, yet columns missing a name or type are skipped
	 * silently, so fields may end up empty. The key is the factory-built field's own name, and a
	 * repeated name keeps the last field.
	 */
	private void unmarshallColumns(Element ele) throws BOException {

		String _location_ = "BusinessObjectDefinition::unmarshallBODescription(..) - ";
		StringBuilder sb = new StringBuilder(_location_);

		if (XMLGet.hasElement(ele, "Column")) {
			Enumeration children = XMLGet.getNamedChildren(ele, "Column");
			TXElement tmpele;
			while (children.hasMoreElements()) {
				tmpele = (TXElement) children.nextElement();

				String name = tmpele.getAttribute("name");
				String type = tmpele.getAttribute("type");

				if (StringFunctions.isNullOrEmpty(name)
						|| StringFunctions.isNullOrEmpty(type)) {
					continue;
				}

				Field field = FieldVariableFactory.createField(name, type);
				this.addField(field.getName(), field);
			}

		} else {
			ResSystem.getLog().note(
					sb.append("couldn\'t found BO Columns defined in BO defined file...").toString());
			throw new BOException(errorMessage, BOException.BO_COLUMNS_NOT_DEFINED);
		}

	}

	/**
	 * Each non-empty verb-name gets an empty Action, and blank ones are skipped. If none remain,
	 * the final check fails with the same code as a missing section. Repeated names leave a single
	 * Action.
	 */
	private void unmarshallSupportedVerbs(Element ele) throws BOException {

		String _location_ = "BusinessObjectDefinition::unmarshallBOSupportedVerbs(..) - ";
		StringBuilder sb = new StringBuilder(_location_);

		if (XMLGet.hasElement(ele, "Supported-Verbs")) {
			Element allverb = XMLGet.getNamedChild(ele, "Supported-Verbs");
			if (XMLGet.hasElement(allverb, "verb-name")) {

				Enumeration children = XMLGet.getNamedChildren(allverb, "verb-name");
				TXElement tmpele;

				while (children.hasMoreElements()) {
					tmpele = (TXElement) children.nextElement();

					String verb = tmpele.getText();
					if (StringFunctions.isNullOrEmpty(verb)) {
						continue;
					}

					Action action = new Action();
					action.setName(verb);
					this.addAction(verb, action);
				}

			} else {
				ResSystem.getLog().note(
						sb.append("business object (").append(getName()).append(") no supported verb defined.").toString());
				throw new BOException(errorMessage, BOException.BO_SUPPORTED_VERBS_NOT_DEFINED);
			}
		} else {
			ResSystem.getLog().note(
					sb.append("business object (").append(getName()).append(") no supported verb defined.").toString());
			throw new BOException(errorMessage, BOException.BO_SUPPORTED_VERBS_NOT_DEFINED);
		}

		if (getAllVerbs() == null || getAllVerbs().length == 0) {
			ResSystem.getLog().note(
					sb.append("business object (").append(getName()).append(") no supported verb defined.").toString());
			throw new BOException(errorMessage, BOException.BO_SUPPORTED_VERBS_NOT_DEFINED);
		}

	}

	private void unmarshallClassName(Element ele) throws BOException {

		String _location_ = "BusinessObjectDefinition::unmarshallClassName(..) - ";
		StringBuilder sb = new StringBuilder(_location_);

		if (XMLGet.hasElement(ele, "ClassName")) {

			this.className = XMLGet.getString(ele, "ClassName");

			if (StringFunctions.isNullOrEmpty(className)) {
				ResSystem.getLog().note(
						sb.append("BO class name in BO defined file...").toString());
				throw new BOException(errorMessage, BOException.BO_CLASS_NAME_DEFINED_MISSED);
			}

		} else {
			ResSystem.getLog().note(
					sb.append("couldn\'t found BO class name defined in BO defined file...").toString());
			throw new BOException(errorMessage, BOException.BO_CLASS_NAME_NOT_DEFINED);
		}

	}

	/**
	 * At least one Verb element is required. A Verb is skipped silently when it lacks Name or
	 * Actions, when its name is empty, or when the name is not a supported verb. A supported verb
	 * with no usable Verb element keeps an Action whose methods stay null.
	 */
	private void unmarshallVerbs(Element ele) throws BOException {

		String _location_ = "BusinessObjectDefinitionFactory::unmarshallVerbs(..) - ";
		StringBuilder sb = new StringBuilder(_location_);

		if (XMLGet.hasElement(ele, "Verb")) {

			Enumeration verbs = XMLGet.getNamedChildren(ele, "Verb");
			Element veb;
			while (verbs.hasMoreElements()) {
				veb = (Element) verbs.nextElement();

				if (!XMLGet.hasElement(veb, "Name")) {
					continue;
				}

				if (!XMLGet.hasElement(veb, "Actions")) {
					continue;
				}

				String verbName = XMLGet.getString(veb, "Name");
				if (StringFunctions.isNullOrEmpty(verbName)) {
					continue;
				}

				if (!validateVerbs(verbName)) {
					continue;
				}

				Action action = getAction(verbName);

				// Variables are read before transforms because transform parameters are validated
				// against this action's variables.
				unmarshallVariables(veb, action);
				unmarshallAction((TXElement) XMLGet.getNamedChild(veb, "Actions"), action);
				if (XMLGet.hasElement(veb, "Transform")) {
					unmarshallTransforms(veb, action);
				}

			}

		} else {
			ResSystem.getLog().note(
					sb.append("couldn\'t found BO verb defined in BO defined file...").toString());
			throw new BOException(errorMessage, BOException.BO_VERB_NOT_DEFINED);
		}

	}

	/**
	 * Every Transform needs field and handler attributes and at least one Parameter. The call and
	 * name attributes are optional, so name may be null. Each parameter value must name a variable
	 * of this action or a column, and values are kept in document order: "amount" passes only if
	 * it is one or the other.
	 */
	private void unmarshallTransforms(Element ele, Action action) throws BOException {
		String msg = "Transform definition error.";
		Enumeration children = XMLGet.getNamedChildren(ele, "Transform");
		TXElement tmpele;

		ArrayList transList = new ArrayList();

		while (children.hasMoreElements()) {
			tmpele = (TXElement) children.nextElement();
			String fieldName = tmpele.getAttribute("field");
			String handlerName = tmpele.getAttribute("handler");
			String method = tmpele.getAttribute("call");
			String name = tmpele.getAttribute("name");

			if (StringFunctions.isNullOrEmpty(fieldName)) {
				throw new BOException(msg, BOException.BO_VERB_TRANSFORM_NO_FIELD_DEFINED);
			} else if (StringFunctions.isNullOrEmpty(handlerName)) {
				throw new BOException(msg, BOException.BO_VERB_TRANSFORM_NO_HANDLER_DEFINED);
			}

			Transform tf = new Transform();
			tf.setFieldName(fieldName);
			tf.setHandlerName(handlerName);
			tf.setName(name);

			if (!StringFunctions.isNullOrEmpty(method)) {
				tf.setTransMethodName(method);
			}

			if (!XMLGet.hasElement(tmpele, "Parameter")) {
				throw new BOException(msg, BOException.BO_VERB_TRANSFORM_NO_PARAMETER_DEFINED);
			}

			ArrayList list = new ArrayList();
			Enumeration params = XMLGet.getNamedChildren(tmpele, "Parameter");
			while (params.hasMoreElements()) {
				TXElement e2 = (TXElement) params.nextElement();
				String pname = e2.getAttribute("value");
				if (StringFunctions.isNullOrEmpty(pname)) {
					throw new BOException(msg, BOException.BO_VERB_TRANSFORM_PARAMETER_VALUE_ERROR);
				} else if (action.isSupportedVariable(pname) || fields.containsKey(pname)) {
					//condition: verify parameter from either input/output fields or variables
					list.add(pname);
				} else {
					throw new BOException(msg, BOException.BO_VERB_TRANSFORM_PARAMETER_VALUE_ERROR);
				}
			}

			tf.setParameters(list);

			transList.add(tf);
		}

		// Replaces the action's whole transforms array with the ones read here.
		Transform[] trans = new Transform[transList.size()];
		transList.toArray(trans);

		action.setTransforms(trans);
	}

	/**
	 * session is true only for "true" or "yes", in any case; a missing attribute gives false. The
	 * result attribute is normalized by Action.setResultType, and the Method array comes from the
	 * subclass parser.
	 */
	private void unmarshallAction(Element ele, Action action) throws BOException {

		String resultType = ele.getAttribute("result");
		String inSession = ele.getAttribute("session");
		if ("true".equalsIgnoreCase(inSession) || "yes".equalsIgnoreCase(inSession)) {
			action.setSession(true);
		} else {
			action.setSession(false);
		}

		action.setResultType(resultType);
		action.setMethods(parseAction(ele));

		this.addAction(action.getName(), action);
	}

	/**
	 * This section is optional. Entries missing a name or type are skipped, a name equal to a
	 * column throws, and duplicate variable names are both kept. If Variable elements exist but
	 * all are skipped, the action gets an empty array rather than null.
	 */
	private void unmarshallVariables(Element ele, Action action) throws BOException {
		if (XMLGet.hasElement(ele, "Variable")) {
			Enumeration clds = XMLGet.getNamedChildren(ele, "Variable");
			Element cld;
			ArrayList list = new ArrayList();
			while (clds.hasMoreElements()) {
				cld = (Element) clds.nextElement();
				String name = cld.getAttribute("name");
				String type = cld.getAttribute("type");
				if (StringFunctions.isNullOrEmpty(name)
						|| StringFunctions.isNullOrEmpty(type)) {
					continue;
				} else if (fields.get(name) != null) {
					String msg = "Variable[" + name + "] is duplicated with BO field.";
					throw new BOException(msg, BOException.BO_VERB_DUPLICATED_VARIABLE_WITH_FIELD);
				} else {
					Variable var = FieldVariableFactory.createVariable(name, type);
					list.add(var);
				}
			}

			Variable[] vars = new Variable[list.size()];
			list.toArray(vars);
			action.setVariables(vars);
		}
	}

	/**
	 *
	 * This is abstract method to allow extended class to plugin their own action parser
	 *
	 *
	 */
	public abstract Method[] parseAction(Node action) throws BOException;

	/**
	 * The operation must be a defined verb whose methods were set; otherwise this throws
	 * NullPointerException.
	 */
	public int getNumberOfMethods(String operation) {
		return getAction(operation).getALLMethods().length;

	}

	public boolean isField(String fieldName) {
		Field f = getField(fieldName);
		return f != null ? true : false;
	}

	/**
	 * Returns false when the operation is unknown. Variable names are compared exactly.
	 */
	public boolean isVariable(String operation, String fieldName) {
		Action o = getAction(operation);
		if (o != null) {
			return o.getVariable(fieldName) != null;
		} else {
			return false;
		}

	}

}
