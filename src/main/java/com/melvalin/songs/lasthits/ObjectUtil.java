package com.melvalin.songs.lasthits;

/**
 * Null-safe object comparison (java.util.Objects needs API 19).
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * True when both are null or a.equals(b).
     */
    public static boolean equal(final Object a, final Object b) {
        // a == b covers two nulls and the same object without calling equals().
        return a == b || (a != null && a.equals(b));
    }
}
