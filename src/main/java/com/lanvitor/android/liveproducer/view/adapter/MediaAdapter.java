/*
 * An adapter that shows media items in one of two modes. Edit mode (chooseMode) has an add button,
 * delete buttons and an edit dialog; view mode lets a tap toggle a single selection. View type 1
 * is the add button and type 2 a media item; whether the add button shows, and where, depends on
 * addButtonFirst, maxSelect and the list size. Adding goes through openMediaPicker, which starts a
 * system content picker, and onActivityResult, which wraps the returned path in a MediaInfo,
 * appends it and opens the edit dialog. Every add, edit or remove refreshes the whole list and is
 * reported to the edit listener.
 */
package com.lanvitor.android.liveproducer.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lanvitor.android.liveproducer.R;
import com.lanvitor.android.liveproducer.model.LiveMediaInfo;
import com.lanvitor.android.liveproducer.model.MediaInfo;
import com.lanvitor.android.liveproducer.utils.FastDoubleClickUtils;
import com.lanvitor.android.liveproducer.utils.MediaUtils;
import com.lanvitor.android.liveproducer.view.MediaChoose;
import com.lanvitor.android.liveproducer.widget.EditMediaDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * RecycleView Adapter
 * 用于创建图片列表 Item 视图
 * 支持多种展示模式（界面不做限制）：浏览模式、编辑模式、选择模式
 */
public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Request codes for the picker; onActivityResult treats TYPE_SELECT_IMAGE as an image and any
     * other code as a video.
     */
    public static final int TYPE_SELECT_IMAGE = 20000;
    public static final int TYPE_SELECT_VIDEO = 20001;

    public Context context;
    /**
     * Edit-mode flag; set it before views are created, since onCreateViewHolder picks the item
     * layout from it.
     */
    public boolean chooseMode = false;
    /**
     * Puts the add button at position 0 instead of last, which shifts media indices by one when
     * binding.
     */
    public boolean addButtonFirst = false;
    public boolean videoSelect = false;

    public MediaChoose.OnSelectMediaListener selectListener;
    public MediaChoose.OnEditMediaListener editListener;

    /**
     * The adapter's own list, built as a new ArrayList, so adding or removing items here leaves
     * the caller's list unchanged.
     */
    public List<MediaInfo> mediaList;

    public MediaAdapter(Context context, List<MediaInfo> mediaList, LiveMediaInfo liveMediaInfo) {
        this.context = context;

        // The ArrayList copy constructor throws NullPointerException for a null list.
        this.mediaList = new ArrayList<>(mediaList);
        if (liveMediaInfo != null) {
            // The live cover goes first, so it is index 0 in the list and, in view mode, row 0.
            this.mediaList.add(0, liveMediaInfo);
        }
    }

    public void addMediaInfo(MediaInfo mediaInfo) {
        // Always appended at the end whatever addButtonFirst says; the full refresh also moves the
        // add row.
        mediaList.add(mediaInfo);
        notifyDataSetChanged();
        if (editListener != null) editListener.onAddMedia(mediaInfo);
    }

    public MediaAdapter enableImageSelect() {
        this.videoSelect = false;
        return this;
    }

    public MediaAdapter enableVideoSelect() {
        this.videoSelect = true;
        return this;
    }

    @Override
    public int getItemCount() {
        // 编辑模式（含图片添加按钮）
        if (chooseMode) {
            // 在图片数量达到限制的情况下不再显示图片添加按钮
            if (maxSelect != -1 && mediaList.size() == maxSelect)
                return maxSelect;
            // 在原图片数量的基础上增加添加按钮的数量
            return mediaList.size() + 1;
        }
        // 浏览模式（含图片选择按钮）
        else return mediaList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 添加按钮只能出现在编辑模式，且图片数量不能超过限制
        if (chooseMode) {

            // A full list turns every row into a media item, matching getItemCount, which drops
            // the add row in that case.
            if (maxSelect != -1 && mediaList.size() == maxSelect)
                return 2;

            // 添加按钮显示在列表前端还是末尾，该属性用于适应不同的布局效果
            if (addButtonFirst && position == 0) return 1;
            else if (!addButtonFirst && position == getItemCount() - 1)
                return 1;
        }

        return 2;
    }

    public void onActivityResult(int requestCode, Intent data) {
        // A null result intent is ignored and nothing is added.
        if (data == null) {
            return;
        }

        // 选择图片，返回图片路径
        Uri mediaUri = data.getData();
        boolean isImage = requestCode == TYPE_SELECT_IMAGE;
        // The resolved path, not the Uri, is stored and later loaded as the thumbnail; if no path
        // can be resolved, a toast is shown and nothing is added.
        String mediaPath = MediaUtils.handleMediaOnKitKat(context, data, isImage);
        Log.i("Live.Media", "MediaChoose() | Uri = " + mediaUri + ", Path = " + mediaPath);

        if (TextUtils.isEmpty(mediaPath)) {
            Toast.makeText(context, "操作失败，无法获取图片路径", Toast.LENGTH_SHORT).show();
            return;
        }

        File file = new File(mediaPath);
        // 将图片封装为 MediaInfo 类型对象添加至图片列表中
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.mediaPath = mediaPath;
        // The title is the file name up to its first dot, cut to six characters:
        // "holiday_photo.jpg" gives "holiday_photo" and then "holida".
        mediaInfo.title = file.getName().contains(".") ?
                file.getName().split("\\.")[0] : file.getName();
        // 标题内容长度不得超过 6 位
        if (mediaInfo.title.length() > 6) {
            mediaInfo.title = mediaInfo.title.substring(0, 6);
        }
        mediaInfo.isImage = isImage;
        addMediaInfo(mediaInfo);
        // The dialog opens after the add has been reported, so onAddMedia sees the item before the
        // user edits it.
        onShowEditDialog(mediaInfo);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // 显示添加按钮
        if (holder instanceof AddViewHolder) {

            // 监听添加按钮的点击事件
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickAddMedia();
                }
            });
        }
        // 显示图片列表项
        else {
            MediaViewHolder viewHolder = (MediaViewHolder) holder;

            MediaInfo mediaInfo;
            // 由于图片添加按钮的存在可能导致图片数量与 Adapter 图片数据数量不一致，需要进行一次索引校正
            if (addButtonFirst && getItemViewType(0) == 1) mediaInfo = mediaList.get(position - 1);
            else mediaInfo = mediaList.get(position);
            final MediaInfo currentMedia = mediaInfo;

            // 监听图片列表项的点击事件：点击预览图，在编辑模式下弹出对话框，点击选择按钮时，添加所选择图片
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 展示当前图片详细信息
                    if (chooseMode) {
                        onShowEditDialog(currentMedia);
                    }
                    // 选择/取消选择当前图片，并将选择事件通知外界
                    else {
                        // Drops taps that FastDoubleClickUtils judges too close to the previous
                        // one.
                        if (FastDoubleClickUtils.isFastDoubleClick()) return;

                        MediaInfo selectMedia = null;
                        // Tapping the selected row clears the selection and sends null; tapping
                        // another row moves the selection there, so at most one item is selected.
                        if (selectedPosition == position) {
                            selectedPosition = -1;
                        } else {
                            selectedPosition = position;
                            selectMedia = currentMedia;
                        }

                        if (selectListener != null) {
                            selectListener.onChooseMedia(selectMedia);
                        }

                        // A full refresh, so both the old and the new row redraw their check
                        // icons.
                        notifyDataSetChanged();
                    }
                }
            });

            // 监听删除按钮的点击事件
            if (chooseMode) {
                viewHolder.closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeMediaInfo(currentMedia);
                    }
                });
            }
            // 显示图片选择框（非编辑模式）
            else {
                // 直播间封面状态
                if (mediaInfo instanceof LiveMediaInfo) {
                    viewHolder.statusView.setVisibility(View.VISIBLE);
                    if (((LiveMediaInfo) mediaInfo).status == LiveMediaInfo.STATUS_0) {
                        viewHolder.statusView.setImageResource(R.drawable.icon_live_status0);
                    }
                } else {
                    viewHolder.statusView.setVisibility(View.GONE);
                }
                // 选中状态
                if (selectedPosition == position)
                    viewHolder.checkView.setImageResource(R.drawable.icon_choose);
                else viewHolder.checkView.setImageResource(R.drawable.icon_unchoose);
            }

            // 显示标题
            viewHolder.titleView.setText(mediaInfo.title);
            // 加载预览图
            if (!TextUtils.isEmpty(mediaInfo.mediaPath)) {
                // Glide loads the path asynchronously into the thumbnail.
                Glide.with(context)
                        .load(mediaInfo.mediaPath)
                        .into(viewHolder.thumbView);
            }
        }
    }

    public void onClickAddMedia() {
        openMediaPicker();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // Type 1 is the add button; otherwise the item layout depends on chooseMode as it stands
        // when the holder is created.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_media_add, parent, false);
            viewHolder = new AddViewHolder(itemView);
        } else {
            View itemView;
            // 编辑模式（含图片添加按钮）
            if (chooseMode) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_media_item_edit_mode, parent, false);
                viewHolder = new MediaViewHolder(itemView);
            }
            // 浏览模式（含图片选择按钮）
            else {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_media_item_view_mode, parent, false);
                viewHolder = new MediaViewHolder(itemView);
            }
        }

        return viewHolder;
    }

    public void onShowEditDialog(MediaInfo info) {
        EditMediaDialog dialog = new EditMediaDialog(context);
        // The dialog is handed this same object; when the dialog is dismissed, updateMediaInfo
        // refreshes the list and reports the item to the edit listener.
        dialog.setMediaInfo(info);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                updateMediaInfo(info);
                notifyDataSetChanged();
            }
        });
        dialog.show();
    }

    public void removeMediaInfo(MediaInfo mediaInfo) {
        // Removes the first element equal to mediaInfo; the listener is still told even when
        // nothing matched.
        mediaList.remove(mediaInfo);
        notifyDataSetChanged();

        if (editListener != null) editListener.onRemoveMedia(mediaInfo);
    }

    public MediaAdapter setAddButtonFirst() {
        addButtonFirst = true;
        return this;
    }

    public MediaAdapter setChooseMode() {
        chooseMode = true;
        return this;
    }

    /**
     * Row position of the selected item in view mode, or -1 for none.
     */
    public int selectedPosition = -1;

    /**
     * -1 means no limit; any other value hides the add button once the list size equals it.
     */
    public int maxSelect = -1;

    /**
     * 如果只能选择一个，传入 1
     * 支持多选，传入 -1
     *
     * @param maxSelect 选择限制
     */
    public void setMaxSelect(int maxSelect) {
        this.maxSelect = maxSelect;
    }

    public void setOnEditMediaListener(MediaChoose.OnEditMediaListener listener) {
        this.editListener = listener;
    }

    public void setOnSelectMediaListener(MediaChoose.OnSelectMediaListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setSelectMediaInfo(MediaInfo mediaInfo) {
        // indexOf gives a list index, which equals the row position in view mode because there is
        // no add row there; an item not in the list gives -1 and clears the selection.
        this.selectedPosition = mediaList.indexOf(mediaInfo);
        notifyDataSetChanged();
    }

    public void updateMediaInfo(MediaInfo info) {
        notifyDataSetChanged();
        if (editListener != null) {
            editListener.onUpdateMedia(info);
        }
    }

    /**
     * Starts an ACTION_GET_CONTENT picker for video or image MIME types. The result reaches the
     * activity under TYPE_SELECT_VIDEO or TYPE_SELECT_IMAGE and has to be passed on to
     * onActivityResult. If the context is not an Activity, nothing is started.
     */
    public final void openMediaPicker() {
        Intent chooseIntent = new Intent(Intent.ACTION_GET_CONTENT);
        if (videoSelect) {
            chooseIntent.setType("video/*");
        } else {
            chooseIntent.setType("image/*");
        }
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(chooseIntent, videoSelect ? TYPE_SELECT_VIDEO : TYPE_SELECT_IMAGE);
        }
    }

    public static class AddViewHolder extends RecyclerView.ViewHolder {

        public AddViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public static class MediaViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbView;
        public ImageView checkView;
        public ImageView closeView;
        public ImageView statusView;
        public TextView titleView;

        public MediaViewHolder(@NonNull View itemView) {
            super(itemView);
            // findViewById returns null for an id missing from the inflated layout; binding
            // touches closeView only in edit mode, and checkView and statusView only in view mode.
            thumbView = itemView.findViewById(R.id.iv_media_thumb);
            checkView = itemView.findViewById(R.id.iv_media_check);
            closeView = itemView.findViewById(R.id.iv_close);
            statusView = itemView.findViewById(R.id.iv_live_status);
            titleView = itemView.findViewById(R.id.tv_media_title);
        }
    }
}
