/*
 * Message table for the zh locale, holding the same eleven keys as the English bundle. Lookups
 * reach it through SOAMessageLibrary.get, which passes the key, the locale and the library's
 * single INSTANCE to MLTable.get. Its texts match the English ones word for word, and each
 * MLString here is defined with 305 where the English table uses 304.
 */
package com.zalroren.soa.message;

import com.zalroren.base.multilingual.MLString;
import com.zalroren.base.multilingual.ResListResourceBundle;

/**
 * The zh (Chinese) resource bundle
 */
public class SOAMessageLibrary_zh extends ResListResourceBundle implements SOAMessageLibraryConstants {

        /**
         * Each row maps SOA_CODE_PREFIX plus a code's digits to its text; adding an error code
         * means adding a row here and in the English table, so that the two tables keep matching
         * key for key.
         */
        private static final Object [] [] MESSAGES = new Object[][] {
                        {SOAMessageLibrary.getStringCode(ERROR_CODE_100), MLString.define("A miscellaneous SOA transaction error has occurred. [SOA-100]", 305)},
                        {SOAMessageLibrary.getStringCode(ERROR_CODE_101), MLString.define("A SOA Castor/XML marshal error has occurred. [SOA-101]", 305)},
                        {SOAMessageLibrary.getStringCode(ERROR_CODE_102), MLString.define("A SOA transaction returned a bad payload. [SOA-102]", 305)},
                        {SOAMessageLibrary.getStringCode(ERROR_CODE_110), MLString.define("An Initialization error has occured. [SOA-110]", 305)},
                        {SOAMessageLibrary.getStringCode(ERROR_CODE_111), MLString.define("A Configuration error has occured. [SOA-111]", 305)},
                        {SOAMessageLibrary.getStringCode(ERROR_CODE_112), MLString.define("A SOA validation error has occurred. [SOA-112]", 305)},
                        {SOAMessageLibrary.getStringCode(ERROR_CODE_113), MLString.define("A SOA parsing error has occurred. [SOA-113]", 305)},
                        {SOAMessageLibrary.getStringCode(ERROR_CODE_115), MLString.define("A SOA application error has occurred. [SOA-115]", 305)},
                        {SOAMessageLibrary.getStringCode(ERROR_CODE_116), MLString.define("A SOA data error has occurred. [SOA-116]", 305)},
                        {SOAMessageLibrary.getStringCode(ERROR_CODE_114), MLString.define("A SOA XSL transformation error has occurred. [SOA-114]", 305)},
                        {SOAMessageLibrary.getStringCode(ERROR_CODE_118), MLString.define("A SOA transaction has timed-out. [SOA-118]", 305)}
        };

        /**
         * Required implementation method for parent class ResListResourceBundle
         * @return an array of resources
         */
        public final Object[][] getContents() {
                // The array is shared rather than copied, so callers must not modify it.
                return MESSAGES;
        }
}
