/*
 * Hour wheel contract: allowed hour range, picked hour and current hour.
 */
package com.lanvitor.android.sdk.widget.dialog.widget.picker.interfaces;

public interface IWheelHourPicker {
    int getCurrentHour();

    int getPickedHour();

    void setHourRange(int minHour, int maxHour);

    void setPickedHour(int hour);
}
