/*
 * Holds one shared callback and a static finish code. Callers set the code with setFinishCode;
 * executeFinishCallback then delivers it once and drops the callback, while executeUpgradeCallback
 * can fire repeatedly.
 */
package com.lanvitor.android.sdk.prome.finishmanager;

import androidx.annotation.NonNull;

/**
 * 负责处理各种情况的下完成 回调 FinishCode
 */
public class FinishManager implements IFinishExecute {
    public static final FinishManager INSTANCE = new FinishManager();
    public IPromeFinishCallback callback;
    public static FinishCode currentCode = FinishCode.NO_UPGRADE;

    public static  enum FinishCode{
        ERROR,NO_UPGRADE, UPGRADED,CANCEL
    }

    public void setFinishCode(@NonNull FinishCode code){
        currentCode = code;
    }


    @Override
    public void executeFinishCallback() {
        if (callback!=null){
            callback.onFinishCheck(currentCode);
            callback=null;
        }
    }

    @Override
    public void executeUpgradeCallback() {
        if (callback!=null){
            callback.onNeedUpgrade();
        }

    }

    /**
     * Resets the code to NO_UPGRADE on every call. A null argument keeps whatever callback was
     * registered before.
     */
    public void init(IPromeFinishCallback callback) {
        currentCode = FinishCode.NO_UPGRADE;
        if (callback==null){
            return;
        }
        this.callback = callback;
    }
}
