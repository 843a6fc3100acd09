package com.zalroren.base.multilingual;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Looks up message texts in the bundles of a {@link Multilingual} library.
 */
public class MLTable {

    private MLTable() {
    }

    /**
     * @return the text stored under key for locale, or key itself if there
     * is none
     */
    public static String get(String key, Locale locale, Multilingual library) {
        try {
            Object value = library.findBundle(library.getBaseBundleName(), locale).getObject(key);
            return value instanceof MLString ? ((MLString) value).getText() : String.valueOf(value);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /** @return the package name of o's class with a trailing ".", or "" */
    public static String classPackageNameFor(Object o) {
        String name = o.getClass().getName();
        return name.substring(0, name.lastIndexOf('.') + 1);
    }
}
