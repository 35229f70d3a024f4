/*
 * Single-method sink that receives each collected entry of type T.
 */
package com.lanvitor.android.sdk.dataupload.upload;

/**
 * Where a triggered plugin hands what it collected.
 */
public interface CollectBehavior<T> {
    void collect(T entry);
}
