/*
 * Minute wheel contract: allowed minute range, picked minute and current minute.
 */
package com.lanvitor.android.sdk.widget.dialog.widget.picker.interfaces;

public interface IWheelMinutePicker {
    int getCurrentMinute();

    int getPickedMinute();

    void setMinuteRange(int minMinute, int maxMinute);

    void setPickedMinute(int minute);
}
