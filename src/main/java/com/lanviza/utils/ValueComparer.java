package com.lanviza.utils;

public class ValueComparer {

    /**
     * True when exactly one is null, or both are set and not equal.
     */
    public static boolean differs(Object a, Object b) {
        // Both null gives false; otherwise a's equals decides.
        return a == null ? b != null : !a.equals(b);
    }
}
