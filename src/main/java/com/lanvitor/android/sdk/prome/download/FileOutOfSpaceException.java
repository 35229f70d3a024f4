/*
 * Marker subclass of IOException, so generic IOException handlers also catch it.
 */
package com.lanvitor.android.sdk.prome.download;

public class FileOutOfSpaceException extends java.io.IOException {
}
