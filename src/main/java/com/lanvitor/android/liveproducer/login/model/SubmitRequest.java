/*
 * Request that carries a type string and a nested text-and-token payload, plus the inherited
 * callback.
 */
package com.lanvitor.android.liveproducer.login.model;

/**
 * Description: 提交登录参数
 */
public class SubmitRequest extends BridgeRequest {
    public String type;
    public SubmitData data;

    public static class SubmitData {
        public String text;
        public String token;
    }
}
