/*
 * Response whose payload is a KsCaptchaInfo, passed straight to the generic wrapper.
 */
package com.lanvitor.android.liveproducer.login.model;

import com.lanvitor.android.liveproducer.model.KsCaptchaInfo;

public class Gete2Response extends BridgeResponse {
    public Gete2Response(KsCaptchaInfo data) {
        super(data);
    }
}
