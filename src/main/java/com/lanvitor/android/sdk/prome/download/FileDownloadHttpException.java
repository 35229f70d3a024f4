/*
 * Checked marker exception, so callers must declare it or catch it.
 */
package com.lanvitor.android.sdk.prome.download;

public class FileDownloadHttpException extends Exception {
}
