/*
 * Shows a list of date labels in a RecyclerView, one text view per item, and reports taps to a
 * listener. The caller supplies the list, the picked label and the listener through public fields
 * or setters. The setters only store values and ask for no redraw. Binding reads all three. An
 * item shows as selected when its label code equals the picked label's code. A tap hands that
 * item's label to the listener and leaves the picked label unchanged.
 */
package com.lanvitor.android.sdk.widget.dialog.widget.picker.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvitor.android.sdk.widget.R;
import com.lanvitor.android.sdk.widget.dialog.widget.picker.interfaces.OnLabelPickListener;
import com.lanvitor.android.sdk.widget.dialog.widget.picker.model.DateLabel;

import java.util.List;

public class DateLabelAdapter extends RecyclerView.Adapter<DateLabelAdapter.LabelViewHolder> {

    public DateLabel pickedLabel;
    public List<DateLabel> data;
    public OnLabelPickListener onLabelPickListener;

    public List<DateLabel> getData() {
        return data;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound until data is set.
        return data == null ? 0 : data.size();
    }

    public OnLabelPickListener getOnLabelPickListener() {
        return onLabelPickListener;
    }

    public DateLabel getPickedLabel() {
        return pickedLabel;
    }

    public void setData(List<DateLabel> data) {
        this.data = data;
    }

    public void setOnLabelPickListener(OnLabelPickListener onLabelPickListener) {
        this.onLabelPickListener = onLabelPickListener;
    }

    public void setPickedLabel(DateLabel pickedLabel) {
        this.pickedLabel = pickedLabel;
    }

    @Override
    public void onBindViewHolder(final LabelViewHolder holder, int position) {
        if (data == null) return;
        holder.labelView.setText(data.get(holder.getAdapterPosition()).getLabelName());
        if (pickedLabel != null) {
            // TextUtils.equals is null-safe, so two labels with null codes also match; when no
            // label is picked, the view's selected state is not touched here.
            holder.labelView.setSelected(TextUtils.equals(data.get(holder.getAdapterPosition()).getLabelCode(), pickedLabel.getLabelCode()));
        }
        holder.labelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onLabelPickListener != null) {
                    // The position is read again when the click happens, so the label passed is
                    // the one the holder shows at that moment, not at bind time.
                    onLabelPickListener.onLabelPicked(data.get(holder.getAdapterPosition()));
                }
            }
        });
    }

    @Override
    public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the item view itself.
        View itemView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.widget_dialog_date_picker_label, parent, false);
        return new LabelViewHolder(itemView);
    }

    /**
     * Holds the label text view of one item.
     */
    public static class LabelViewHolder extends RecyclerView.ViewHolder {

        public TextView labelView;

        public LabelViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.tv_label);
        }
    }
}
