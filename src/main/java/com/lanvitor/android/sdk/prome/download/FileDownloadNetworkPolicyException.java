/*
 * Unchecked marker exception with no message or fields of its own.
 */
package com.lanvitor.android.sdk.prome.download;

public class FileDownloadNetworkPolicyException extends RuntimeException {
}
