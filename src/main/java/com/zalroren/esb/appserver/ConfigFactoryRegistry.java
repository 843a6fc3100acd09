package com.zalroren.esb.appserver;

/**
 * <p/>
 * <code>ConfigFactoryRegistry</code> is used for configuration
 * elements.
 */
public class ConfigFactoryRegistry extends XmlRequestDispatcher {

    /**
     * Returns the <code>FactoryRegistrationKey</code> of this registry.
     */
    public String getFactoryRegistrationKey() {
        return "XMLCONFR";
    }
}
