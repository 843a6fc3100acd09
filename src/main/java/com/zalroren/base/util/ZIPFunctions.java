package com.zalroren.base.util;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses a String payload to GZIP bytes carried as one-line Base64 text,
 * and back. The text has no line breaks, so it survives CDATA handling.
 */
public class ZIPFunctions {

    private static final String CHARSET = "UTF-8";

    private ZIPFunctions() {
    }

    /** @return payload (UTF-8) gzipped and Base64 encoded; null stays null */
    public static String zip(String payload) throws IOException {
        if (payload == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(payload.getBytes(CHARSET));
        out.close();
        return Base64.encodeBase64String(bytes.toByteArray());
    }

    /**
     * Inverse of {@link #zip(String)}.
     *
     * @throws IOException if the text is not zipped data
     */
    public static String unzip(String payload) throws IOException {
        if (payload == null) {
            return null;
        }
        return FileReaderWriterUtil.readFully(
                new GZIPInputStream(new ByteArrayInputStream(Base64.decodeBase64(payload))));
    }
}
