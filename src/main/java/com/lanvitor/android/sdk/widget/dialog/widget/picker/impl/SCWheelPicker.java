/*
 * Draws a list as a vertical wheel whose middle row is the current item, and moves it with finger
 * drags. A drag adds up a pixel offset that onDraw splits into a whole-item shift plus a sub-item
 * remainder. On release the offset is rounded to whole items, the position is clamped into the
 * data, the offset is reset, and onItemSelected reports the result for subclasses to handle.
 */
package com.lanvitor.android.sdk.widget.dialog.widget.picker.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.lanvitor.android.sdk.widget.dialog.widget.picker.model.IPickerModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of items: the item in the middle row is the selected one. Dragging moves the
 * wheel and it settles on the nearest item when released. Items show IPickerModel's name, or
 * their string value.
 */
public class SCWheelPicker extends View {
    /**
     * Rows in the measured height; onDraw paints one extra row above and below so items sliding in
     * during a drag show.
     */
    public static final int VISIBLE_ITEMS = 5;

    /**
     * The caller's list is held as given, so changes to it appear on the next draw.
     */
    public List data = new ArrayList();
    public int currentItemPosition;
    public float itemHeight;
    /**
     * Pixels dragged since the last settle, positive when the finger moved down.
     */
    public float dragOffset;
    public float lastY;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SCWheelPicker(Context context) {
        this(context, null);
    }

    public SCWheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
        itemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
    }

    public List getData() {
        return data;
    }

    /**
     * Keeps the current position where the new data allows it.
     */
    public void setData(List data) {
        // Null becomes an empty list. The current position is clamped, so shrinking the data moves
        // it to the last item.
        this.data = data == null ? new ArrayList() : data;
        currentItemPosition = clamp(currentItemPosition);
        invalidate();
    }

    public int getCurrentItemPosition() {
        return currentItemPosition;
    }

    /**
     * Positions outside the data are clamped to its ends.
     */
    public void setSelectedItemPosition(int position) {
        currentItemPosition = clamp(position);
        dragOffset = 0;
        invalidate();
        onItemSelected(currentItemPosition);
    }

    /**
     * Called whenever the wheel settles on an item, by a drag or a call.
     */
    protected void onItemSelected(int position) {
    }

    public String getItemText(int position) {
        Object item = data.get(position);
        return item instanceof IPickerModel ? ((IPickerModel) item).getName() : String.valueOf(item);
    }

    /**
     * On empty data the inner min gives -1 and the outer max gives 0, so the position is 0 even
     * with no items.
     */
    private int clamp(int position) {
        return Math.max(0, Math.min(position, data.size() - 1));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for five item heights, 200 dp at the default 40 dp, unless the parent's spec limits
        // it.
        int height = resolveSize((int) (itemHeight * VISIBLE_ITEMS), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        // With itemHeight 40 and dragOffset 50, shift is round(1.25) = 1, so the item before the
        // current one sits in the middle row, drawn 10 px below the centre.
        int shift = Math.round(dragOffset / itemHeight);
        // Rows -3 to 3 for five visible items; rows outside the data are skipped, which leaves
        // blank rows at the wheel's ends.
        for (int row = -VISIBLE_ITEMS / 2 - 1; row <= VISIBLE_ITEMS / 2 + 1; row++) {
            int position = currentItemPosition + row - shift;
            if (position < 0 || position >= data.size()) {
                continue;
            }
            float y = centerY + (row * itemHeight) + (dragOffset - shift * itemHeight);
            paint.setColor(row == 0 ? Color.BLACK : Color.GRAY);
            // drawText takes a baseline, so subtracting half of ascent plus descent centres the
            // glyphs on y.
            canvas.drawText(getItemText(position), getWidth() / 2f, y - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the last y is kept; each move adds the difference, so the offset follows
                // the finger across events.
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                invalidate();
                return true;
            // Up and cancel both settle: an offset of 50 at height 40 rounds to 1, so the position
            // drops by one before clamping.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Dragging down brings earlier items to the middle.
                setSelectedItemPosition(currentItemPosition - Math.round(dragOffset / itemHeight));
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
