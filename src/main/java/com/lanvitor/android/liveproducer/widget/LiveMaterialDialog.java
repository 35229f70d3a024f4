package com.lanvitor.android.liveproducer.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvitor.android.liveproducer.R;
import com.lanvitor.android.liveproducer.live.adapter.ImageAdapter;
import com.lanvitor.android.liveproducer.model.MediaInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 直播中切换素材：选中一个视频或图片推流，再点一次取消（回调null）；同一时间只有一个素材
 */
public class LiveMaterialDialog extends Dialog {
    public final ImageAdapter videoAdapter = new ImageAdapter();
    public final ImageAdapter imageAdapter = new ImageAdapter();
    public OnMaterialSelectedListener listener;

    public LiveMaterialDialog(Context context) {
        super(context);
        videoAdapter.setData(new ArrayList<>());
        imageAdapter.setData(new ArrayList<>());
        videoAdapter.setOnItemClickListener((position, mediaInfo) -> select(mediaInfo, imageAdapter));
        imageAdapter.setOnItemClickListener((position, mediaInfo) -> select(mediaInfo, videoAdapter));
    }

    public void setOnSelectedListener(OnMaterialSelectedListener listener) {
        this.listener = listener;
    }

    public void setVideoList(List<MediaInfo> videos) {
        videoAdapter.setData(videos);
        videoAdapter.notifyDataSetChanged();
    }

    public void setImageList(List<MediaInfo> images) {
        imageAdapter.setData(images);
        imageAdapter.notifyDataSetChanged();
    }

    private void select(MediaInfo mediaInfo, ImageAdapter other) {
        if (mediaInfo != null && other.mSelectedPosition != RecyclerView.NO_POSITION) {
            other.clearSelected();
        }
        if (listener != null) {
            listener.onMaterialSelectedListener(mediaInfo);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_live_material);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        bind(findViewById(R.id.rv_videos), videoAdapter);
        bind(findViewById(R.id.rv_images), imageAdapter);
    }

    private void bind(RecyclerView list, ImageAdapter adapter) {
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
    }

    public interface OnMaterialSelectedListener {
        void onMaterialSelectedListener(MediaInfo mediaInfo);
    }
}
