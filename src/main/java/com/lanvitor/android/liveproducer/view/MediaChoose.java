/*
 * A RecyclerView that lists media items through a MediaAdapter and switches between a horizontal
 * strip and a three-column grid. The constructor reads the mode attribute and calls
 * applyLayoutMode, which replaces the layout manager and the single item decoration this view
 * owns; setMode repeats that at runtime. initData must run before the listener and selection
 * setters, because they forward to the adapter it creates.
 */
package com.lanvitor.android.liveproducer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvitor.android.liveproducer.R;
import com.lanvitor.android.liveproducer.model.LiveMediaInfo;
import com.lanvitor.android.liveproducer.model.MediaInfo;
import com.lanvitor.android.liveproducer.view.adapter.MediaAdapter;

import java.util.List;
import java.util.Objects;

/**
 * 封面视频选择布局
 * 该控件内部通过 RecyclerView 显示数据
 * 纵向模式使用三列网格布局，横向模式使用线性布局并设置分割线
 * 支持两种布局模式：横向模式和纵向模式
 * 布局模式可在 XML 中通过 mode 属性指定
 */
public class MediaChoose extends RecyclerView {

    /**
     * 横向显示
     */
    public static final String MODE_HORIZONTAL = "horizontal";
    /**
     * 纵向显示（默认值）
     */
    public static final String MODE_VERTICAL = "vertical";

    /**
     * The decoration this view added last, kept so applyLayoutMode can remove it before adding
     * another and decorations don't pile up across mode changes.
     */
    public ItemDecoration itemDecoration;
    /**
     * Only compared with MODE_HORIZONTAL; any other non-null value selects the grid.
     */
    public String mode = MODE_VERTICAL;
    /**
     * Null until initData runs; getAdapter returns this field, so it is null before then too.
     */
    public MediaAdapter mediaAdapter;

    public MediaChoose(@NonNull Context context) {
        this(context, null);
    }

    public MediaChoose(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaChoose(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs during construction, so a layout mode is already applied before any data is set.
        readAttributes(attrs);
    }

    public final void applyLayoutMode() {
        if (this.itemDecoration != null) removeItemDecoration(itemDecoration);

        // mode must be non-null here; readAttributes supplies a default, but setMode passes its
        // argument straight through.
        if (this.mode.equals(MODE_HORIZONTAL)) {
            // 设置 回收视图 布局管理器（LinearLayout横向排列）
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            setLayoutManager(linearLayoutManager);

            // 设置分割线 Item Decoration
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.HORIZONTAL);

            // requireNonNull makes a missing divider drawable fail at once with
            // NullPointerException rather than later during drawing.
            Drawable divider = Objects.requireNonNull(getContext().getDrawable(R.drawable.shape_recycle_view_divider));
            dividerItemDecoration.setDrawable(divider);
            addItemDecoration(dividerItemDecoration);

            this.itemDecoration = dividerItemDecoration;
        } else {
            // 设置 回收视图 布局管理器（3列布局）
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
            setLayoutManager(gridLayoutManager);

            int mediaItemDivider = getContext().getResources().getDimensionPixelSize(R.dimen.dp9);
            // The dp9 divider size, no top spacing, no outer edge, no bottom inset on the last
            // row, and color 0, which as an ARGB int is fully transparent, so the grid gets
            // spacing but no visible lines.
            GridDividerItemDecoration dividerItemDecoration = new GridDividerItemDecoration(getContext(), mediaItemDivider, 0, false, false, 0);
            addItemDecoration(dividerItemDecoration);

            this.itemDecoration = dividerItemDecoration;
        }
    }

    public final void readAttributes(AttributeSet attrs) {
        // 读取 XML 布局属性
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, new int[]{R.attr.mode});
            // getString returns null when the attribute is absent; the check below turns that into
            // the vertical default.
            mode = typedArray.getString(0);
            typedArray.recycle();
        }

        // 如果没有设置 mode 则使用默认布局模式
        if (mode == null) mode = MODE_VERTICAL;

        applyLayoutMode();
    }

    /**
     * 初始化数据
     *
     * @param dataList      数据列表
     * @param liveMediaInfo 直播间封面
     * @param chooseMode    是否为编辑模式
     * @param enableVideo   是否允许选择视频
     */
    public void initData(List<MediaInfo> dataList, LiveMediaInfo liveMediaInfo, boolean chooseMode, boolean enableVideo) {
        // Each call replaces any previous adapter; the adapter keeps its own copy of the list,
        // with liveMediaInfo, if given, placed first.
        mediaAdapter = new MediaAdapter(getContext(), dataList, liveMediaInfo);
        if (chooseMode) mediaAdapter.setChooseMode();
        if (enableVideo) mediaAdapter.enableVideoSelect();
        else mediaAdapter.enableImageSelect();
        // Caps the list at 20 items; once the list reaches 20, the adapter hides its add button.
        mediaAdapter.setMaxSelect(20);
        setAdapter(mediaAdapter);
    }

    /**
     * 初始化数据
     *
     * @param dataList      数据列表
     * @param chooseMode    是否为编辑模式
     * @param enableVideo   是否允许选择视频
     */
    public void initData(List<MediaInfo> dataList, boolean chooseMode, boolean enableVideo) {
        initData(dataList, null, chooseMode, enableVideo);
    }

    /**
     * 设置 MediaChoose 的布局模式
     *
     * @param mode 布局模式
     * @see #MODE_HORIZONTAL
     * @see #MODE_VERTICAL
     */
    public void setMode(String mode) {
        this.mode = mode;
        applyLayoutMode();
    }

    public void setOnEditMediaListener(OnEditMediaListener listener) {
        // Throws NullPointerException if called before initData, since mediaAdapter is still null.
        this.mediaAdapter.setOnEditMediaListener(listener);
    }

    public void setOnSelectMediaListener(OnSelectMediaListener listener) {
        this.mediaAdapter.setOnSelectMediaListener(listener);
    }

    public void setSelectMediaInfo(MediaInfo mediaInfo) {
        mediaAdapter.setSelectMediaInfo(mediaInfo);
    }

    @Override
    public MediaAdapter getAdapter() {
        // Returns the typed field instead of the base class's adapter, so callers get MediaAdapter
        // methods without a cast.
        return mediaAdapter;
    }

    /**
     * Receives the tapped item, or null when the tap cleared the current selection.
     */
    public interface OnSelectMediaListener {
        void onChooseMedia(MediaInfo mediaInfo);
    }

    /**
     * Called by the adapter after an item is added, edited through its dialog, or removed.
     */
    public interface OnEditMediaListener {

        void onAddMedia(MediaInfo mediaInfo);

        void onUpdateMedia(MediaInfo mediaInfo);

        void onRemoveMedia(MediaInfo info);
    }
}
