/*
 * Runs a Runnable on the shared IOTBase thread pool and reports the outcome to an AsyncCallback,
 * on the main thread when the callback asks for it. Success is reported with the fixed value
 * "success", and a thrown Exception becomes error code -1 with its message.
 */
package com.lanvitor.android.sdk.libbase.utils;

import android.os.Looper;
import android.os.Message;

import com.lanvitor.android.sdk.libbase.IOTBase;
import com.lanvitor.android.sdk.libbase.callback.AsyncCallback;

public class AsyncExecuteUtils {

    public static void asyncExecute(Runnable runnable, AsyncCallback<String> callback){
        IOTBase.getThreadPool().execute(()->{
            int errorCode;
            String message ;
            try{
                runnable.run();
                message = "";
                errorCode = 0;
            }catch (Exception e){
                message = e.getMessage();
                errorCode = -1;
            }

            dispatchResult(callback, errorCode, message);
        });
    }

    public static void dispatchResult(AsyncCallback<String> callback, int errorCode, String message){
        // Delivers on the current thread when the callback does not need the main thread or is
        // already on it; otherwise the same logic is posted to the main Handler. callback must be
        // non-null.
        if ((callback.isCallOnMainThread() &&
                Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId())
                || !callback.isCallOnMainThread()) {
            try {
                if (errorCode < 0) {
                    callback.onError(errorCode, message);
                }
                else {
                    callback.onSuccess("success");
                }
            } catch (Exception e) {
                e.printStackTrace();
                callback.onError(-4, e.getMessage());
            }
        } else {
            Message msg = Message.obtain(IOTBase.getMainHandler(),
                    ()-> {
                        try {
                            if (errorCode < 0) {
                                callback.onError(errorCode, message);
                            }else {
                                callback.onSuccess("success");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onError(-4, e.getMessage());
                        }
                    });

            IOTBase.getMainHandler().sendMessage(msg);

        }
    }

}
