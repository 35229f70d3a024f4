/*
 * Base ResponseCallback that ties an optional Dialog to a request. onBeforeRequest shows the
 * dialog, and onSuccess or onError dismisses it. onError also shows errMsg as a short Toast on the
 * App instance, and its code argument is not read. Subclasses that override these methods should
 * call super to keep this behaviour.
 */
package com.lanvitor.android.liveproducer.net.service;

import android.app.Dialog;
import android.widget.Toast;

import com.lanvitor.android.liveproducer.App;

public class DefaultResponseCallback<T> implements ResponseCallback<T> {
    public Dialog dialog;

    /**
     * Passes null, so no dialog is shown or dismissed and only the error toast remains.
     */
    public DefaultResponseCallback() {
        this(null);
    }

    public DefaultResponseCallback(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onBeforeRequest() {
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    public void onSuccess(T data) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onError(int code, String errMsg) {
        if (dialog != null) {
            dialog.dismiss();
        }
        Toast.makeText(App.getInstance(), errMsg, Toast.LENGTH_SHORT).show();
    }
}
