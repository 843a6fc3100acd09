/*
 * Zips 200 rows of XML text with escaped Unicode characters and expects an encoded form without
 * line breaks that ZIPFunctions.unzip turns back into the identical string.
 */
package com.zalroren.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * ZIPFunctions round trip.
 */
public class ZIPFunctionsTest {

    @Test
    public void zipThenUnzipGivesThePayloadBack() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            sb.append("<Row id=\"").append(i).append("\">\u6570\u636e</Row>\n");
        }
        String zipped = ZIPFunctions.zip(sb.toString());
        assertFalse(zipped.contains("\n"));
        assertEquals(sb.toString(), ZIPFunctions.unzip(zipped));
    }
}
