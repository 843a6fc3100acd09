package com.zalroren.esb.appserver;

import com.zalroren.base.collections.ConfigurationProperties;
import com.zalroren.base.core.InstanceFactory;
import com.zalroren.base.core.InstanceFactoryRegistrant;
import com.zalroren.base.core.OperationalContext;
import com.zalroren.base.core.OperationalContexts;
import com.zalroren.base.core.SystemInitializationTask;
import com.zalroren.base.exceptions.ErrorStatus;
import com.zalroren.base.multilingual.ResListResourceBundle;
import com.zalroren.base.xml.XMLGet;
import com.zalroren.base.xml.XMLMod;
import com.zalroren.xml.common.XMLDocumentHandler;
import com.zalroren.xml.common.XMLElementHandler;

import java.util.Locale;
import java.util.ResourceBundle;

import org.w3c.dom.Element;

/**
 * <p/>
 * <code>XmlProcessingTask</code> is an abstract class to define a task to
 * be used for processing incoming XML requests.
 */
public abstract class XmlProcessingTask implements InstanceFactoryRegistrant,
        SystemInitializationTask {

    private XMLElementHandler elementHandler;
    private XMLElementHandler secondaryHandler;

    private ErrorStatus errorStatus = null;
    private XMLDocumentHandler documentHandler;

    private Object extraData;

    protected XmlProcessingTask() {

    }

    public void reportStatusLocalized(ErrorStatus errStatus,
                                      Locale clientLocale, boolean doRollback) {
        XMLDocumentHandler errorHandler = getDocumentHandler();
        reportStatusToDocumentLocalized(
                errorHandler, errStatus, clientLocale, doRollback);
    }

    public void reportStatus(ErrorStatus errorStatus, boolean doRollback) {
        reportStatusLocalized(
                errorStatus, getDefaultLocale(), doRollback);
    }

    public void reportStatusToDocumentLocalized(
            XMLDocumentHandler docHandler, ErrorStatus errStatus,
            Locale clientLocale, boolean doRollback) {
        ErrorXml.addApplicationError(
                docHandler, errStatus, this.getClass().getName(), clientLocale, doRollback);
    }

    public void reportError(ErrorStatus errStatus) {
        reportErrorStatus(errStatus, false);
    }

    public void reportErrorStatus(ErrorStatus errStatus, boolean doRollback) {
        XMLDocumentHandler errorHandler = getDocumentHandler();
        reportStatusToDocument(errorHandler, errStatus, doRollback);
    }

    public void reportStatusToDocument(
            XMLDocumentHandler docHandler, ErrorStatus errStatus, boolean doRollback) {
        ErrorXml.addSystemError(
                docHandler, errStatus, this.getClass().getName(), doRollback);
    }

    /**
     * Implement this method to provide your execution code.
     */
    public abstract void execute();

    protected String getRootValue(String elementName) {
        return XMLGet.getString(getElementHandler().getRootElement(), elementName);
    }

    protected String getNestedValue(String grandparentName, String elementName) {
        if (grandparentName == null) {
            return getRootValue(elementName);
        }

        Element grandparent = XMLGet.getElement(getElementHandler().getRootElement(), grandparentName);
        if (grandparent == null) {
            return null;
        }

        return XMLGet.getString(grandparent, elementName);
    }

    public ResourceBundle getBundle(String baseName, Locale locale) {
        return ResListResourceBundle.getBundle(baseName, locale);
    }

    /**
     * Returns the default client locale from the
     * <code>OperationalContext</code>.
     */
    protected static Locale getClientLocale() {
        return getContextLocale("ClientLanguage");
    }

    protected static Locale getContextLocale(String localeType) {

        OperationalContext context = OperationalContexts.getCurrentContext();
        if (context == null)
            return null;

        return (Locale) context.registeredAt(localeType);
    }

    /**
     * Returns the <code>ErrorStatus</code>, if any, that was set.  A null is
     * returned if no error status has been set.
     */
    protected ErrorStatus getErrorStatus() {
        return errorStatus;
    }

    public static Locale getDefaultLocale() {

        Locale defaultLocale = getClientLocale();
        if (defaultLocale == null)
            defaultLocale = Locale.CHINA;
        return defaultLocale;
    }

    // **************** Method to get data and objects ************** //

    /**
     * Returns the primary <code>XMLElementHandler</code> that was supplied
     * in the <code>initializeHandlers()</code> method.
     */
    public XMLElementHandler getElementHandler() {
        return elementHandler;
    }

    /**
     * Returns the secondary <code>XMLElementHandler</code> that was set by
     * the <code>setSecondaryHandler()</code> method.
     */
    public XMLElementHandler getSecondaryHandler() {
        return secondaryHandler;
    }

    /**
     * Returns the <code>XMLDocumentHandler</code> that was supplied in the
     * <code>initializeHandlers()</code> method.
     */
    protected XMLDocumentHandler getDocumentHandler() {
        return this.documentHandler;
    }

    /**
     * Returns the extra data object that was set using the
     * <code>setExtraData()</code> method.
     */
    protected Object getExtraData() {
        return extraData;
    }

    // **************** Generic Tasks for Running Transaction **************** //

    public void initializeHandlers(XMLElementHandler primaryHandler,
                                   XMLDocumentHandler documentHandler) {
        setElementHandler(primaryHandler);
        setDocumentHandler(documentHandler);
        if (canProceed()) {
            execute();
        }
        XMLElementHandler toReturnHandler = getSecondaryHandler();
        if (toReturnHandler != null) {
            getDocumentHandler().addElement(toReturnHandler.getRootElement());
        }
    }

    protected boolean canProceed() {

        if (!isValid())
            return false;

        if (!isPrepared())
            return false;

        afterValidation();
        return true;
    }

    public boolean hasErrorStatus() {
        if (getErrorStatus() != null) {
            return true;
        }
        return false;
    }

    /**
     * Checks to make sure that a specified element name for the element
     * handler was set or not.
     *
     * @param subElement the specified element name whose emtpiness
     *                   will be checked
     */
    protected boolean isElementEmpty(String subElement) {
        return XMLGet.isEmpty(getElementHandler().getRootElement(), subElement);
    }


    protected boolean isNestedElementEmpty(String grandparentName, String elementName) {

        if (grandparentName == null) {
            return isElementEmpty(elementName);
        }
        Element grandparent = XMLGet.getElement(getElementHandler().getRootElement(), grandparentName);
        if (grandparent == null) {
            return true;
        }
        return XMLGet.isEmpty(grandparent, elementName);
    }


    /**
     * Checks to make sure the request is valid.  The call returns true if
     * it is valid.  The subclass can override this to provide specific
     * validation.
     */
    protected boolean isValid() {
        return true;
    }

    /**
     * Implementation of the interface defined in base package. Registers
     * this task with the broker factory.
     */
    public boolean performSystemInitializationTask(ConfigurationProperties config) {

        InstanceFactory factory = BusinessFactoryRegistry.getBrokerFactory();
        factory.registerObject(this);
        return true;
    }

    /**
     * Used for timing after validation and right before actual execute().
     * Default is no-op.
     */
    protected void afterValidation() {
    }

    // *********************** Methods to set data and objects *******************

    /**
     * Use this method to set an <code>ErrorStatus</code>.
     */
    protected void setErrorStatus(ErrorStatus entry) {
        errorStatus = entry;
    }

    /**
     * Sets the primary <code>XMLElementHandler</code> to use.
     *
     * @param elementHandler the new element handler to install
     */
    protected void setElementHandler(XMLElementHandler elementHandler) {
        this.elementHandler = elementHandler;
    }

    /**
     * Sets the secondary <code>XMLElementHandler</code>, whose root element
     * is added to the document after execution.
     */
    protected void setSecondaryHandler(XMLElementHandler toReturn) {
        secondaryHandler = toReturn;
    }

    /**
     * Sets the <code>XMLDocumentHandler</code> that was supplied in the
     * <code>initializeHandlers()</code> method.
     */
    private void setDocumentHandler(XMLDocumentHandler documentHandler) {
        this.documentHandler = documentHandler;
    }

    /**
     * Outputs value to the secondary element handler.
     */
    protected void setValue(String aKey, String value) {
        XMLMod.set(getSecondaryHandler().getRootElement(), aKey, value);
    }

    protected void setExtraData(Object extraData1) {
        extraData = extraData1;
    }

    /**
     * Check to set the task to be executed.  This is called after the
     * task validity is confirmed.  Classes may overhide this for last second
     * checks.
     */
    protected boolean isPrepared() {
        return true;
    }

    public boolean hasErrorElement() {
        return XMLGet.hasElement(getDocumentHandler().getRootElement(), "ERROR");
    }
}
