package com.zalroren.base.collections;

import java.util.Vector;

/**
 * Functions on collections.
 */
public final class CollectionFunctions {
    private CollectionFunctions() {
    }

    /**
     * Returns the elements of <code>v</code> as an array.
     */
    public static Object[] asArray(Vector<?> v) {
        return v.toArray();
    }
}
