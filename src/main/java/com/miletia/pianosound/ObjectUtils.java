/*
 * Treats two nulls as equal; otherwise defers to a.equals(b).
 */
package com.miletia.pianosound;

/**
 * Null-safe equality.
 */
final class ObjectUtils {

    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
