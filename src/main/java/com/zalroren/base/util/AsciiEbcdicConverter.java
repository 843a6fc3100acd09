/*
 * Each conversion decodes the bytes with one charset and re-encodes them with the other; a
 * character the target charset lacks becomes its replacement byte.
 */
package com.zalroren.base.util;

import java.nio.charset.Charset;

/**
 * Translates single-byte text between ASCII (ISO-8859-1) and EBCDIC (code
 * page 037).
 */
public class AsciiEbcdicConverter {

    private static final Charset ASCII = Charset.forName("ISO-8859-1");
    private static final Charset EBCDIC = Charset.forName("IBM037");

    private AsciiEbcdicConverter() {
    }

    public static byte[] ebcdicToAscii(byte[] data) {
        return new String(data, EBCDIC).getBytes(ASCII);
    }

    public static byte[] asciiToEbcdic(byte[] data) {
        return new String(data, ASCII).getBytes(EBCDIC);
    }
}
