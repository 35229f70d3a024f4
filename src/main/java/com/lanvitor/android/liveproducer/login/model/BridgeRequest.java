/*
 * Base for request bodies that carry a callback name string.
 */
package com.lanvitor.android.liveproducer.login.model;

/**
 * Description: Request
 */
public class BridgeRequest {
    public String callback;
}
