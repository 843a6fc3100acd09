package com.zalroren.base.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads or writes the whole of one file as UTF-8 text.
 */
public class FileReaderWriterUtil {

    private static final String CHARSET = "UTF-8";

    private final String fileName;

    public FileReaderWriterUtil(String fileName) {
        this.fileName = fileName;
    }

    /** @return the whole file as text */
    public String readFully() throws IOException {
        return readFully(new FileInputStream(fileName));
    }

    /** @return the whole stream as text; the stream is closed */
    static String readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), CHARSET);
        } finally {
            in.close();
        }
    }

    /** Replaces the file's contents with contents. */
    public void writeFully(String contents) throws IOException {
        OutputStream out = new FileOutputStream(fileName);
        try {
            out.write(contents.getBytes(CHARSET));
        } finally {
            out.close();
        }
    }
}
