/*
 * Wheel that lists whole minutes from minMinute to maxMinute, each item coded as a two-digit
 * string and named with a minute suffix. loadMinutes fills the list through the parent's setData,
 * because this class's own setData throws. selectPickedMinute then turns pickedMinute into a
 * position. A range change keeps the minute shown before the rebuild.
 */
package com.lanvitor.android.sdk.widget.dialog.widget.picker.impl;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvitor.android.sdk.widget.dialog.widget.picker.interfaces.IWheelMinutePicker;
import com.lanvitor.android.sdk.widget.dialog.widget.picker.model.IPickerModel;
import com.lanvitor.android.sdk.widget.dialog.widget.picker.model.PickerModel;

import java.util.ArrayList;
import java.util.List;

public class SCWheelMinutePicker extends SCWheelPicker implements IWheelMinutePicker {

    public int minMinute = 0, maxMinute = 59;
    public int pickedMinute;

    public SCWheelMinutePicker(Context context) {
        this(context, null);
    }

    public SCWheelMinutePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list must exist before selectPickedMinute, which picks a position within it.
        loadMinutes();
        pickedMinute = 0;
        selectPickedMinute();
    }

    @Override
    public int getCurrentMinute() {
        if (getData() != null && getData().size() > 0) {
            // Codes are zero-padded strings, so "05" parses back to 5.
            return Integer.valueOf(String.valueOf(((IPickerModel) getData().get(getCurrentItemPosition())).getCode()));
        }
        return 0;
    }

    @Override
    public int getPickedMinute() {
        return pickedMinute;
    }

    public final void loadMinutes() {
        List<IPickerModel> minuteList = new ArrayList<>();
        // Both bounds are inclusive: the default 0 to 59 gives 60 items.
        for (int i = minMinute; i <= maxMinute; i++) {
            IPickerModel minuteModel = new PickerModel();
            // Unlike the hour wheel, this formats with the default locale rather than a fixed one.
            String minuteStr = String.format("%02d", i);
            minuteModel.setCode(minuteStr);
            minuteModel.setName(minuteStr + "分");
            minuteList.add(minuteModel);
        }
        super.setData(minuteList);
    }

    public final void selectPickedMinute() {
        // Minutes map to positions by subtracting minMinute: with a range of 15 to 45, minute 30
        // is position 15.
        setSelectedItemPosition(pickedMinute - minMinute);
    }

    @Override
    public void setData(List data) {
        throw new UnsupportedOperationException("You can not invoke setData in WheelMinutePicker");
    }

    @Override
    public void setMinuteRange(int minMinute, int maxMinute) {
        this.minMinute = minMinute;
        this.maxMinute = maxMinute;
        // Read before loadMinutes replaces the list, so the minute shown under the old range is
        // kept.
        pickedMinute = getCurrentMinute();
        loadMinutes();
        selectPickedMinute();
    }

    @Override
    public void setPickedMinute(int minute) {
        pickedMinute = minute;
        selectPickedMinute();
    }


}
