package com.zalroren.base.multilingual;

import java.util.ListResourceBundle;

/**
 * Resource bundle whose values are {@link MLString}s. Subclasses supply
 * getContents(); bundles are found with the inherited
 * ResourceBundle.getBundle(baseName, locale).
 */
public abstract class ResListResourceBundle extends ListResourceBundle {

    public ResListResourceBundle() {
        super();
    }
}
