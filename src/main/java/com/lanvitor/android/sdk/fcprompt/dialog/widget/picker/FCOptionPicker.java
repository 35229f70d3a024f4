/*
 * A dialog themed as a bottom sheet that shows one SCWheelPicker filled from a list of
 * IPickerModel. The with methods only store values and return this, so they chain; data must be
 * set before show, which builds a new view, fills the wheel and wires cancel and confirm each time
 * it is called. Confirm reports the picked model's code and name to the listener, then dismisses.
 */
package com.lanvitor.android.sdk.fcprompt.dialog.widget.picker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.lanvitor.android.sdk.fcprompt.R;
import com.lanvitor.android.sdk.fcprompt.dialog.widget.picker.model.IPickerModel;
import com.lanvitor.android.sdk.widget.dialog.widget.picker.impl.SCWheelPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom dialog with one option wheel; confirm reports the option in the middle of the wheel.
 */
public class FCOptionPicker extends Dialog {
    /**
     * Starts as an empty list, so confirming an empty picker only dismisses.
     */
    public List<IPickerModel> data = new ArrayList<>();
    public OnOptionPickedListener onOptionPickedListener;
    /**
     * Null until the first show and replaced on every show.
     */
    public SCWheelPicker wheelPicker;

    public FCOptionPicker(Context context) {
        super(context, R.style.fcprompt_bottom_dialog);
    }

    public FCOptionPicker withData(List<IPickerModel> data) {
        // The caller's list itself is kept, so later changes to it reach the next show and the
        // confirm lookup.
        this.data = data;
        return this;
    }

    public FCOptionPicker withOptionPickedListener(OnOptionPickedListener listener) {
        this.onOptionPickedListener = listener;
        return this;
    }

    @Override
    public void show() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fcprompt_dialog_option_picker, null, false);
        wheelPicker = view.findViewById(R.id.fcprompt_picker_wheel);
        wheelPicker.setData(data);
        view.findViewById(R.id.fcprompt_picker_cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.fcprompt_picker_confirm).setOnClickListener(v -> {
            if (onOptionPickedListener != null && !data.isEmpty()) {
                // The wheel's position indexes straight into data, so the list must not shrink
                // while the dialog is showing.
                IPickerModel picked = data.get(wheelPicker.getCurrentItemPosition());
                onOptionPickedListener.onOptionPicked(picked.getCode(), picked.getName());
            }
            dismiss();
        });
        setContentView(view);
        // Gravity and full width are applied before super.show, so the dialog appears at the
        // bottom spanning the screen.
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        super.show();
    }

    public interface OnOptionPickedListener {
        void onOptionPicked(String code, String name);
    }
}
