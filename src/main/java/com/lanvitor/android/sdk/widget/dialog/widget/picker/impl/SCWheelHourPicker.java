/*
 * Wheel that lists whole hours from minHour to maxHour, each item coded as a two-digit string and
 * named with an hour suffix. The list is built only by loadHours through the parent's setData,
 * since this class's own setData throws. selectPickedHour then moves the wheel to pickedHour,
 * offset by minHour. Changing the range keeps the hour the wheel currently shows.
 */
package com.lanvitor.android.sdk.widget.dialog.widget.picker.impl;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvitor.android.sdk.widget.dialog.widget.picker.interfaces.IWheelHourPicker;
import com.lanvitor.android.sdk.widget.dialog.widget.picker.model.IPickerModel;
import com.lanvitor.android.sdk.widget.dialog.widget.picker.model.PickerModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SCWheelHourPicker extends SCWheelPicker implements IWheelHourPicker {

    public int minHour = 0, maxHour = 23;
    public int pickedHour;

    public SCWheelHourPicker(Context context) {
        this(context, null);
    }

    public SCWheelHourPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Data is loaded before selecting because the selection is a position into that list.
        loadHours();
        pickedHour = 0;
        selectPickedHour();
    }

    @Override
    public int getCurrentHour() {
        if (getData() != null && getData().size() > 0) {
            // Codes are stored as zero-padded text, so "07" parses back to 7.
            return Integer.valueOf(String.valueOf(((IPickerModel) getData().get(getCurrentItemPosition())).getCode()));
        }
        return 0;
    }

    @Override
    public int getPickedHour() {
        return pickedHour;
    }

    public final void loadHours() {
        List<IPickerModel> hourList = new ArrayList<>();
        // Both bounds are inclusive: the default 0 to 23 gives 24 items.
        for (int i = minHour; i <= maxHour; i++) {
            IPickerModel hourModel = new PickerModel();
            String hourStr = String.format(Locale.CHINA,"%02d", i);
            hourModel.setCode(hourStr);
            hourModel.setName(hourStr + "时");
            hourList.add(hourModel);
        }
        super.setData(hourList);
    }

    public final void selectPickedHour() {
        // Hours map to positions by subtracting minHour: with a range of 8 to 20, hour 10 is
        // position 2.
        setSelectedItemPosition(pickedHour - minHour);
    }

    @Override
    public void setData(List data) {
        throw new UnsupportedOperationException("You can not invoke setData in WheelHourPicker");
    }

    @Override
    public void setHourRange(int minHour, int maxHour) {
        this.minHour = minHour;
        this.maxHour = maxHour;
        // Read before loadHours replaces the list, so the hour shown under the old range is
        // carried into the new one.
        pickedHour = getCurrentHour();
        loadHours();
        selectPickedHour();
    }

    @Override
    public void setPickedHour(int hour) {
        pickedHour = hour;
        selectPickedHour();
    }


}
