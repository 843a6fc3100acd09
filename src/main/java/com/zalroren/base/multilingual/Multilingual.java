package com.zalroren.base.multilingual;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A message library that {@link MLTable} can query.
 */
public interface Multilingual {

    /** Finds the bundle for baseName and locale. */
    ResourceBundle findBundle(String baseName, Locale locale);

    /** @return the fully qualified base name of the library's bundles */
    String getBaseBundleName();

    /** @return the bundle classes of the library */
    Class[] getBundleClasses();
}
