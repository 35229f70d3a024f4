/*
 * Holds the status code that makes onError stop the connection.
 */
package com.kuaishou.live.biz;

public class ErrorCode {
    public static final int ERROR_LIVE_STOP = 601;     //  直播被停止
}
