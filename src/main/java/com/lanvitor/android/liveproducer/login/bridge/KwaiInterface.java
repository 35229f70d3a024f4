/*
 * Receives data submitted from a page, with the script callback name to answer, and receives
 * bridge events.
 */
package com.lanvitor.android.liveproducer.login.bridge;

import com.lanvitor.android.liveproducer.login.event.KwaiEvent;
import com.lanvitor.android.liveproducer.login.model.SubmitRequest;

public interface KwaiInterface {

    void onSubmitData(String callbackName, SubmitRequest.SubmitData submitData);

    void onEvent(KwaiEvent event);
}
