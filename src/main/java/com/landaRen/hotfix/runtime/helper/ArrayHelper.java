/*
 * Shares one empty Object array, so callers need not allocate their own.
 */
package com.landaren.hotfix.runtime.helper;

public final class ArrayHelper {
    public static final Object[] EMPTY = new Object[0];

    /**
     * Private, so no instance is ever made.
     */
    private ArrayHelper() {
    }
}
