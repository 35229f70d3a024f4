/*
 * Shows MediaInfo items as a title plus an image decoded from each item's file path, and keeps at
 * most one item selected. The selected position and the holder that currently shows it are shared
 * by the click handler, by binding and by clearSelected. A click on an unselected item moves the
 * highlight to it and reports that item to the listener. A click on the selected item removes the
 * highlight and reports the position with null, so the listener can treat null as a deselection.
 */
package com.lanvitor.android.liveproducer.live.adapter;

import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvitor.android.liveproducer.R;
import com.lanvitor.android.liveproducer.model.MediaInfo;

import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

    public List<MediaInfo> mList;
    public OnItemClickListener mItemClickListener;

    /**
     * NO_POSITION (-1) means nothing is selected. The holder is kept alongside it so a click can
     * turn off the highlight on the view showing the old selection without rebinding that view.
     */
    public int mSelectedPosition = RecyclerView.NO_POSITION;
    public ImageViewHolder mSelectedHolder;

    /**
     * Resets the selection state before notifying, so the rebind of the old position finds no
     * match and draws it unselected.
     */
    public void clearSelected() {
        int position = mSelectedPosition;
        mSelectedPosition = RecyclerView.NO_POSITION;
        mSelectedHolder = null;
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    public void setData(List<MediaInfo> mList) {
        this.mList = mList;
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }


    @Override
    public void onBindViewHolder(@NonNull final ImageViewHolder holder, int position) {
        MediaInfo mediaInfo = mList.get(position);
        holder.titleView.setText(mediaInfo.title);
        // decodeFile returns null when the file cannot be decoded, which leaves the image view
        // empty.
        holder.imageView.setImageBitmap(BitmapFactory.decodeFile(mediaInfo.mediaPath));

        holder.itemView.setOnClickListener(view -> {
            if (position == mSelectedPosition) {
                if (mSelectedHolder != null) {
                    mSelectedHolder.itemView.setSelected(false);
                }
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(position, null);
                }
                mSelectedPosition = RecyclerView.NO_POSITION;
            } else {
                if (mSelectedHolder != null) {
                    mSelectedHolder.itemView.setSelected(false);
                }
                holder.itemView.setSelected(true);
                mSelectedPosition = position;
                mSelectedHolder = holder;

                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(position, mediaInfo);
                }

            }
        });

        //处理选中
        holder.itemView.setSelected(position == mSelectedPosition);
        // Holders are recycled, so the holder now bound to the selected position replaces the
        // stored one.
        if (position == mSelectedPosition) {
            mSelectedHolder = holder;
        }
    }

    @NonNull
    @Override
    public ImageAdapter.ImageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_image_marterial, viewGroup, false);
        return new ImageViewHolder(view);
    }

    public interface OnItemClickListener {
        void onItemClick(int position, MediaInfo mediaInfo);
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView titleView;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_image);
            titleView = itemView.findViewById(R.id.tv_title);
        }
    }
}
