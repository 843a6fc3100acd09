package com.zalroren.esb.appserver;

/**
 * <p/>
 * <code>BusinessFactoryRegistry</code> is used for business configuration
 * elements.
 */
public class BusinessFactoryRegistry extends XmlRequestDispatcher {

    /**
     * Returns the <code>FactoryRegistrationKey</code> of this registry.
     */
    public String getFactoryRegistrationKey() {
        return "XMLBUSFR";
    }
}
