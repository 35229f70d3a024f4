/*
 * Draws an animated figure on a canvas in a white anti-aliased paint: an arc along the top of a
 * circle, two dots and two small hooked arcs. onMeasure builds the paint and the drawing
 * rectangles from the measured width. startAnim runs a 1.5 s linear animator whose updates set
 * sweep, showDots and showMark, and onDraw reads those fields on each invalidation. onMeasure has
 * to run before onDraw, because onDraw uses the paint it creates.
 */
package com.lanvitor.android.sdk.fcprompt.toast;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class ErrorToastView extends View {

    public Paint paint;
    public RectF arcBounds = new RectF();
    public RectF leftHookBounds = new RectF();
    public RectF rightHookBounds = new RectF();
    public ValueAnimator animator;//属性动画
    public float animValue = 0;//动画值
    public float width = 0;//控件宽度
    public float dotRadius = 0;//两个点的半径
    public float margin = 0;//控件距离左右的距离
    public float sweep = 0;
    public boolean showDots = false;//显示圆点
    public boolean showMark = false;//显示痕迹

    public ErrorToastView(Context context) {
        super(context);
    }

    public ErrorToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ErrorToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Converts dp to pixels and rounds to nearest by adding 0.5 before the int cast; with density
     * 2.0, 10 dp gives 20.5, which casts to 20.
     */
    public int dip2px(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The arc starts at 210 degrees, measured clockwise from three o'clock, and spans sweep
        // degrees, so the full 120 ends at 330 and the arc is centred on the top of the circle in
        // arcBounds.
        paint.setStyle(Paint.Style.STROKE);
        //绘制大圆环
        canvas.drawArc(arcBounds, 210, sweep, false, paint);
        paint.setStyle(Paint.Style.FILL);
        //绘制两个点
        if (showDots) {
            // Dot centres sit 1.5 radii in from each margin, at a third of the width; with width
            // 200, margin 20 and radius 6, x is 29 and 171 and y is about 66.7.
            canvas.drawCircle(margin + dotRadius + dotRadius / 2, width / 3, dotRadius, paint);
            canvas.drawCircle(width - margin - dotRadius - dotRadius / 2, width / 3, dotRadius, paint);
        }
        //绘制勾
        if (showMark) {
            // The left hook sweeps 220 degrees counterclockwise from 160 and the right one 220
            // degrees clockwise from 20, so the two mirror each other.
            canvas.drawArc(leftHookBounds, 160, -220, false, paint);
            canvas.drawArc(rightHookBounds, 20, 220, false, paint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Paint and bounds are rebuilt on every measure pass; updateBounds must come after the
        // three assignments because it reads width, margin and dotRadius.
        initPaint();
        width = getMeasuredWidth();
        margin = dip2px(10);
        dotRadius = dip2px(3);
        //尺寸确定后计算绘制区域
        updateBounds();
    }

    public void startAnim() {
        // Resets the drawing state and cancels any earlier animator first, so a restart begins
        // from an empty arc.
        stopAnim();
        animateValue(0, 1, 1500);
    }

    public void stopAnim() {
        // Before the first startAnim the animator is null, so nothing is reset.
        if (animator != null) {
            clearAnimation();
            showMark = false;
            sweep = 0;
            showDots = false;
            animValue = 0;
            animator.cancel();
        }
    }

    public final void updateBounds() {
        // A square of side width minus margin whose top sits at half the width, so the drawn top
        // arc runs across the lower half of the view.
        arcBounds = new RectF(margin / 2, width / 2, width - margin / 2, width * 3 / 2);
        leftHookBounds = new RectF(margin + dotRadius - dotRadius, width / 3 - dotRadius, margin + dotRadius + dotRadius, width / 3 + dotRadius);
        // The right hook box is two radii wide and centred where the right dot's centre is, at
        // width - margin - 1.5 radii.
        rightHookBounds = new RectF(width - margin - dotRadius * 5 / 2, width / 3 - dotRadius, width - margin - dotRadius / 2, width / 3 + dotRadius);
    }

    public final void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(dip2px(2));
    }

    public final ValueAnimator animateValue(float start, float end, long mills) {//数值动画
        animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(mills);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Over 1500 ms: below 0.5 (0–750 ms) the arc grows 240 degrees per unit and
                // reaches 120 at 0.5, with dots shown; strictly between 0.55 and 0.7 it is the
                // full arc with dots; every other value, including 0.5–0.55 and 0.7 onward, gives
                // the full arc with hooks and no dots.
                animValue = (float) animation.getAnimatedValue();
                if (animValue < 0.5) {
                    showMark = false;
                    showDots = false;
                    sweep = 240 * animValue;
                    showDots = true;
                } else if (animValue > 0.55 && animValue < 0.7) {
                    sweep = 120;
                    showMark = false;
                    showDots = true;
                } else {
                    sweep = 120;
                    showMark = true;
                    showDots = false;
                }
                // postInvalidate queues onDraw from whatever thread runs the update listener.
                postInvalidate();
            }
        });
        if (!animator.isRunning()) {
            animator.start();
        }
        return animator;
    }
}
