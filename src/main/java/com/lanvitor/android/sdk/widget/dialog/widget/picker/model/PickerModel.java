/*
 * Mutable IPickerModel with public fields. toString returns the name, so code that prints the item
 * with String.valueOf also shows the name.
 */
package com.lanvitor.android.sdk.widget.dialog.widget.picker.model;

public class PickerModel implements IPickerModel {
    public String code;
    public String name;

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
