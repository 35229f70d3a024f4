/*
 * Two actions: one that runs the finish callback and one that runs the upgrade callback.
 */
package com.lanvitor.android.sdk.prome.finishmanager;

public interface IFinishExecute {
    void executeFinishCallback();

    void executeUpgradeCallback();
}
