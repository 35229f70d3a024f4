/*
 * Supplies the live platform choices to an Android spinner, building the list once in the
 * constructor and rendering each entry through a view holder kept as the view's tag. The closed
 * view and the drop-down rows use separate layouts. The closed view shows the NONE entry in a
 * lighter text color, and the drop-down marks the row at selectedPosition with a check. Callers
 * set that index through setSelectedPosition, and it refers to positions in the list built here.
 */
package com.lanvitor.android.liveproducer.setting.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvitor.android.liveproducer.R;
import com.lanvitor.android.liveproducer.model.Platform;
import com.lanvitor.android.liveproducer.utils.StorageHelper;

import java.util.ArrayList;
import java.util.List;

public class PlatformAdapter extends BaseAdapter {
    public List<Platform> platforms;
    /**
     * -1 means no row is checked; position 0 is never checked either.
     */
    public int selectedPosition = -1;
    public PlatformAdapter() {
        platforms = new ArrayList<>();
        // NONE is always first, and TAOBAO is added only for non-beta accounts. KUAISHOU therefore
        // sits at index 2 or 1, so callers must look positions up rather than fix them.
        platforms.add(Platform.NONE);
        if (!StorageHelper.getInstance().isBetaAccount()) {
            platforms.add(Platform.TAOBAO);
        }
        platforms.add(Platform.KUAISHOU);

    }

    @Override
    public int getCount() {
        return platforms.size();
    }

    @Override
    public Platform getItem(int position) {
        return platforms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they follow the account-dependent list order.
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_spinner_live_platform_dropdown, null);
            // the holder attaches itself as the view's tag
            new PlatformViewHolder(convertView);
        }


        Platform platform = getItem(position);

        final PlatformViewHolder viewHolder = (PlatformViewHolder) convertView.getTag();
        // Only a non-NONE row at the selected position shows the check; for example,
        // selectedPosition 0 or -1 shows no check on any row.
        if(selectedPosition == position && position != 0) {
            viewHolder.checkView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkView.setVisibility(View.GONE);
        }
        viewHolder.nameView.setText(platform.name);
        // An icon resource of 0 means no icon, so the image view is hidden instead of being given
        // a resource.
        if (platform.iconRes == 0) {
            viewHolder.iconView.setVisibility(View.GONE);
        } else {
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageResource(platform.iconRes);
        }
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_spinner_live_platform, null);
            PlatformViewHolder viewHolder = new PlatformViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        PlatformViewHolder viewHolder = (PlatformViewHolder) convertView.getTag();
        Platform platform = getItem(position);
        // NONE is drawn in the lighter text color with no icon, and every other platform gets the
        // darker text and its icon.
        if (platform == Platform.NONE) {
            viewHolder.nameView.setText(platform.name);
            viewHolder.nameView.setTextColor(Color.parseColor("#B0B1B8"));
            viewHolder.iconView.setVisibility(View.GONE);
        } else {
            viewHolder.nameView.setText(platform.name);
            viewHolder.nameView.setTextColor(Color.parseColor("#5E5E66"));
            viewHolder.iconView.setImageResource(platform.iconRes);
            viewHolder.iconView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Only stores the index; the drop-down shows the check the next time its rows are bound.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }
    public class PlatformViewHolder {
        public TextView nameView;
        public ImageView iconView;
        public ImageView checkView;

        public PlatformViewHolder(View convertView) {
            nameView = convertView.findViewById(R.id.tv_platfrom);
            iconView = convertView.findViewById(R.id.iv_platform);
            checkView = convertView.findViewById(R.id.iv_selected);
            // Storing itself as the tag lets recycled views be rebound without repeating the view
            // lookups.
            convertView.setTag(this);
        }
    }
}
