/*
 * Spaces and paints dividers for RecyclerView items laid out in a grid. For each item,
 * getItemOffsets reads the span count from the layout manager and estimates the spare horizontal
 * room from the shorter display side and the item width. It splits that room into left and right
 * insets by column, gives a top inset only to the first row, and skips the bottom divider on the
 * last row unless asked not to. onDraw paints a bar below and to the right of every attached child
 * with the shared paint. spanCount is reset on each offset call and read by getItemWidth and
 * getSpanWidth, so those two rely on getItemOffsets having set it first.
 */
package com.lanvitor.android.liveproducer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * 针对 GridView 的item动态显示分割线
 */
@SuppressWarnings("all")
public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Shared fill paint for every divider rect, created in the constructor with anti-aliasing and
     * the chosen color.
     */
    public Paint dividerPaint;
    /**
     * Divider thickness in pixels: the bottom inset, the width or height of each drawn bar, and
     * the outer edge inset when includeEdge is set.
     */
    public int dividerSize;

    public boolean includeEdge = false;
    /**
     * Overwritten from the layout manager on every getItemOffsets call; it is 0 until the first
     * call and -1 if the manager is neither grid type.
     */
    public int spanCount = 0; //瀑布流布局的行列数

    public Context context;
    /**
     * When false, items in the last grid row get no bottom inset.
     */
    public boolean includeLastRowBottom = false;
    /**
     * Top inset given only to first-row items, and only when greater than zero.
     */
    public int topSpacing = 0;

    /**
     * Uses no top spacing, no last-row bottom inset and a white divider.
     */
    public GridDividerItemDecoration(Context context, int dividerSize, boolean includeEdge) {
        this(context, dividerSize, 0, includeEdge, false);
    }

    public GridDividerItemDecoration(Context context, int dividerSize, int topSpacing, boolean includeEdge) {
        this(context, dividerSize, topSpacing, includeEdge, false);
    }

    public GridDividerItemDecoration(Context context, int dividerSize, int topSpacing, boolean includeEdge, boolean includeLastRowBottom) {
        this(context, dividerSize, topSpacing, includeEdge, includeLastRowBottom, Color.WHITE);//默认白色
    }

    /**
     * Every other constructor ends here; dividerColor is an ARGB int, so 0 gives a fully
     * transparent paint.
     */
    public GridDividerItemDecoration(Context context, int dividerSize, int topSpacing, boolean includeEdge,
                                     boolean includeLastRowBottom, @ColorInt int dividerColor) {
        this.dividerSize = dividerSize;
        this.includeEdge = includeEdge;
        this.context = context;
        this.includeLastRowBottom = includeLastRowBottom;
        this.topSpacing = topSpacing;

        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Layout position rather than adapter position, so column and row follow the item's
        // current place in the layout.
        int pos = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        spanCount = getSpanCount2(parent);
        // Total adapter items, used only to work out which row is last.
        int childCount = parent.getAdapter().getItemCount();
        // Spare horizontal room once all spans are filled with this item's width; this call may
        // also rewrite the view's layout width.
        int decorationWidth = getItemWidth(view);
        int edgeGap = includeEdge ? dividerSize : 0;

        // Each item gives up avgBlockWidth in total (left plus right). Example: side 1080, item
        // width 300, 3 spans, no edge: leftover 180, avg 60, gap 30, so the columns get 0/60,
        // 30/30 and 60/0. A single span has no gap between columns.
        int avgBlockWidth = decorationWidth / spanCount;
        int gap = spanCount > 1 ? (decorationWidth - edgeGap * 2) / (spanCount - 1) - avgBlockWidth : 0;
        // The column index assumes every item takes exactly one span.
        int column = pos % spanCount;
        int leftPadding = edgeGap + column * gap;

        // The right inset is whatever remains of avgBlockWidth after the left one, so each item's
        // left and right insets always add up to avgBlockWidth.
        outRect.set(leftPadding,
                topSpacing > 0 && isFirstRow(parent, pos, spanCount, childCount) ? topSpacing : 0,
                avgBlockWidth - leftPadding,
                includeLastRowBottom || !isLastRow(parent, pos, spanCount, childCount) ? dividerSize : 0);
    }

    /**
     * @param decorationWidth decoration宽度
     */
    public void setRecycleViewWidth(int decorationWidth) {
    }

    /**
     * Returns the room left over when spanCount items of this view's width fill the shorter
     * display side, e.g. 1080 - 300 * 3 = 180. If the layout width or height is match_parent or
     * wrap_content (negative), or with includeEdge the leftover is no more than the inner dividers
     * need, it first sets the view's layout width to getSpanWidth() and measures with that. That
     * change takes effect in the item's next layout pass.
     */
    public final int getItemWidth(View view) {
        int itemW;
        int viewW = view.getLayoutParams().width;
        int viewH = view.getLayoutParams().height;
        // The shorter of the two display dimensions, so the result is the same in portrait and
        // landscape.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels > context.getResources().getDisplayMetrics().heightPixels ?
                context.getResources().getDisplayMetrics().heightPixels : context.getResources().getDisplayMetrics().widthPixels;
        //判断View  设置的大小是否有效   如果设置match_parent   或者写死 具体宽度
        if ((viewH < 0 || viewW < 0) || (includeEdge && (screenWidth - viewW * spanCount) <= (spanCount - 1) * dividerSize)) {
            //使用原来的大小 item 无法平分屏幕
            view.getLayoutParams().width = getSpanWidth();
            itemW = screenWidth - view.getLayoutParams().width * spanCount;

        } else {
            itemW = screenWidth - viewW * spanCount;

        }
        return itemW;
    }

    /**
     * Width per span: the shorter display side minus both edge gaps, divided evenly, then 40 px
     * less. Example: 1080, no edge, 3 spans gives 360 - 40 = 320. A span count of 0 throws
     * ArithmeticException, which is caught and gives 0.
     */
    public final int getSpanWidth() {
        try {
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels > context.getResources().getDisplayMetrics().heightPixels ?
                    context.getResources().getDisplayMetrics().heightPixels : context.getResources().getDisplayMetrics().widthPixels;
            int space = (includeEdge ? dividerSize * 2 : 0);
            int itemW;
            itemW = (screenWidth - space) / spanCount - 40;
            return itemW;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // ItemDecoration.onDraw runs before the children are drawn, so the bars end up beneath the
        // item views.
        super.onDraw(c, parent, state);
        //绘制 间隔
        drawDividers(c, parent);
    }

    /**
     * 绘制分割线
     */
    @SuppressWarnings("all")
    public final void drawDividers(Canvas canvas, RecyclerView parent) {
        // Only attached children are walked, and each one gets both a bottom bar and a right bar,
        // including the last row and the last column.
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i += 1) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            //底部 hSpace
            int left = child.getLeft();
            int right = child.getRight();
            // The bottom bar starts below the child's bottom margin and spans the child's own
            // left-to-right extent.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + dividerSize;
            if (dividerPaint != null) {
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }

            //右边 vSpace
            top = child.getTop();
            // The right bar runs from the child's top down past its bottom by dividerSize, so it
            // meets the bottom bar at the corner.
            bottom = child.getBottom() + dividerSize;
            left = child.getRight() + params.rightMargin;
            right = left + dividerSize;
            if (dividerPaint != null) {
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }

    /**
     * For a GridLayoutManager, it rounds the item count up to whole rows and checks whether the
     * position falls in the final one: 7 items in 3 spans gives 3 rows, and position 6 lands in
     * row 3. Staggered and other layout managers always answer false.
     */
    public final boolean isLastRow(RecyclerView parent, int position, int spanCount, int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            int lines = childCount % spanCount != 0 ? childCount / spanCount + 1 : childCount / spanCount;
            return lines == position / spanCount + 1;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            return false;
        }
        return false;
    }

    public final boolean isFirstRow(RecyclerView parent, int pos, int spanCount,
                                    int itemCount) {
        // True only for GridLayoutManager positions below spanCount; any other layout manager gets
        // false.
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        int lines = pos / spanCount + 1;
        if (layoutManager instanceof GridLayoutManager) {
            if (lines == 1)
                return true;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            //先不考虑StaggeredGridLayoutManager中的第一行是什么样子呢，重点关注GridLayoutManager
            return false;
        }
        return false;
    }

    /**
     * Span count of a grid or staggered grid manager, or -1 for any other layout manager.
     */
    public final int getSpanCount2(RecyclerView parent) {
        // 列数
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager)
                    .getSpanCount();
        }
        return spanCount;
    }
}
