/*
 * Produces check policies, either without arguments or for a given bizType.
 */
package com.lanvitor.android.sdk.prome.check;

public interface CheckPolicyFactory {
    CheckPolicy create();

    CheckPolicy create(String bizType);
}
