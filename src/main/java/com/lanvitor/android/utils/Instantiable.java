/*
 * Single-method supplier of new instances, implemented by TypeFactory.
 */
package com.lanvitor.android.utils;

public interface Instantiable<T> {
    T newInstance();
}
