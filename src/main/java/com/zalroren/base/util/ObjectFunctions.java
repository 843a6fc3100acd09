package com.zalroren.base.util;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Object to String and back: Java serialization encoded as Base64 text.
 */
public class ObjectFunctions {

    private ObjectFunctions() {
    }

    /** @return o serialized and Base64 encoded (o must be Serializable) */
    public static String serialized(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        return Base64.encodeBase64String(bytes.toByteArray());
    }

    /** Same as {@link #serialized(Object)}; the loader plays no part in writing. */
    public static String serialized(Object o, ClassLoader loader) throws IOException {
        return serialized(o);
    }

    /** Inverse of {@link #serialized(Object)}, resolving classes the default way. */
    public static Object deSerialized(String s) throws IOException, ClassNotFoundException {
        return deSerialized(s, null);
    }

    /** Inverse of {@link #serialized(Object)}, resolving classes through loader. */
    public static Object deSerialized(String s, final ClassLoader loader) throws IOException, ClassNotFoundException {
        InputStream bytes = new ByteArrayInputStream(Base64.decodeBase64(s));
        ObjectInputStream in = new ObjectInputStream(bytes) {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    return ResLoader.getClassForName(desc.getName(), loader);
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        };
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
