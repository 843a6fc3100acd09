package com.zalroren.soa.message;

import com.zalroren.base.multilingual.MLTable;
import com.zalroren.base.multilingual.Multilingual;
import com.zalroren.base.multilingual.ResListResourceBundle;

import java.util.Locale;
import java.util.ResourceBundle;

public class SOAMessageLibrary implements Multilingual, SOAMessageLibraryConstants {


        /**
         * Finds a ResListResourceBundle given a base bundle name and locale.
         *
         * @param basename  The base name.
         * @param reqLocale  The locale.
         * @return            The correct bundle
         */
        public ResourceBundle findBundle(String basename, Locale reqLocale) {
                return ResListResourceBundle.getBundle(basename, reqLocale);
        }


        /**
         * Look up a message for a particular locale. This method locates the
         * correct ResListResourceBundle using a dummy bundle instance stored
         * in the library class (INSTANCE).
         *
         * @param key           The message key
         * @param locale        The locale
         * @return              The String message.
         */
        public static String get(String key, Locale locale) {
                return MLTable.get(key, locale, INSTANCE);
        }

        /**
         * Gets the message for a given code and locale
         *
         * @param messageCode   The code
         * @param locale        The locale
         * @return              The String message.
         */
        public static String getMessage(String messageCode, Locale locale) {
                return get(messageCode , locale); 
        }
        
        /**
         * Builds the string key for a given numeric code
         *
         * @param code          The code
         * @return              The string 'SOA-' + code
         */
        public static String getStringCode(int code) {
                return SOA_CODE_PREFIX + String.valueOf(code); 
        }

        /**
         * The one and only object of this class, used for message lookups.
         */
        private static final SOAMessageLibrary INSTANCE = new SOAMessageLibrary();

        /**
         * Returns the base name for all resource bundles: the package name of this
         * class followed by "SOAMessageLibrary".
         *
         * @return                  The name of the ResourceBundle
         */
        public String getBaseBundleName() {
                return MLTable.classPackageNameFor(this) + "SOAMessageLibrary";
        }


        public Class [] getBundleClasses() {
                return new Class [] {SOAMessageLibrary_zh.class, SOAMessageLibrary_en.class};
        }


        /**
         * Private constructor
         */
        private SOAMessageLibrary() {
                super();
        }

}
