/*
 * An empty marker interface for input engine parameter objects.
 */
package com.lanvitor.android.sdk.sclive.filter.base;

public interface IMartletInputParam {
}
