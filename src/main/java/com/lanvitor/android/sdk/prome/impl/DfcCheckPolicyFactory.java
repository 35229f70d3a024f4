/*
 * Builds the HTTP-based DfcUpgradePolicy around the shared OkHttpClient. Both overloads return the
 * same kind of policy, and the push content given to create(String) does not change the result.
 */
package com.lanvitor.android.sdk.prome.impl;

import com.lanvitor.android.sdk.prome.check.CheckPolicy;
import com.lanvitor.android.sdk.prome.check.CheckPolicyFactory;

import okhttp3.OkHttpClient;

/**
 * 检测策略处理的工厂类。
 */

public class DfcCheckPolicyFactory implements CheckPolicyFactory {

    public OkHttpClient httpClient;

    public DfcCheckPolicyFactory(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public CheckPolicy create() {
        return new DfcUpgradePolicy(httpClient);
    }

    @Override
    public CheckPolicy create(String pushContent) {
        return new DfcUpgradePolicy(httpClient);
    }

}
