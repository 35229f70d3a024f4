/*
 * Draws a white stroked arc that grows to the lower half of a circle, followed by two small filled
 * dots above it. onMeasure builds the paint and sizes everything from the measured width, so
 * drawing depends on a measure pass having run first. startAnim drives a 1.5-second linear
 * ValueAnimator whose update listener sets sweepAngle and the dot flags and then requests a
 * redraw, and onDraw paints from those fields.
 */
package com.lanvitor.android.sdk.widget.toast;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class SuccessToastView extends View {

    public Paint paint;
    public ValueAnimator animator;
    public float animFraction = 0;
    public float viewWidth = 0;
    public float dotRadius = 0;
    public float dotMargin = 0;
    /**
     * Negative values sweep counterclockwise from the 180-degree start, so -180 covers the lower
     * half of the circle.
     */
    public float sweepAngle = 0;
    public boolean leftDotVisible = false, rightDotVisible = false;

    public RectF arcBounds = new RectF();

    public SuccessToastView(Context context) {
        super(context);
    }

    public SuccessToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuccessToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int dip2px(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 3 dp at density 2.75 gives 8.25 + 0.5,
        // so 8 px.
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制外层圆弧
        paint.setStyle(Paint.Style.STROKE);
        // Canvas angles run clockwise from 3 o'clock, so 180 starts at the left edge of arcBounds.
        canvas.drawArc(arcBounds, 180, sweepAngle, false, paint);

        // 绘制小圆点
        paint.setStyle(Paint.Style.FILL);
        if (leftDotVisible) {
            // Both dots sit one third of the width down from the top, each one and a half radii in
            // from its margin.
            canvas.drawCircle(dotMargin + dotRadius + dotRadius / 2, viewWidth / 3, dotRadius, paint);
        }
        if (rightDotVisible) {
            canvas.drawCircle(viewWidth - dotMargin - dotRadius - dotRadius / 2, viewWidth / 3, dotRadius, paint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Paint and sizes are rebuilt on each measure pass; the height is never read, so arcBounds
        // is a square based on the width.
        initPaint();
        viewWidth = getMeasuredWidth();
        dotMargin = dip2px(10);
        dotRadius = dip2px(3);
        updateArcBounds();
    }

    public void startAnim() {
        // Cancelling any previous run first hides the dots and resets the fraction before the new
        // animator starts.
        stopAnim();
        createAnimator(0, 1, 1500);
    }

    public void stopAnim() {
        if (null != animator) {
            clearAnimation();
            leftDotVisible = rightDotVisible = false;
            animFraction = 0;
            animator.cancel();
        }
    }

    public final void updateArcBounds() {
        arcBounds = new RectF(dotMargin, dotMargin, viewWidth - dotMargin, viewWidth - dotMargin);
    }

    public final void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(dip2px(2));
    }

    public final ValueAnimator createAnimator(float start, float end, long during) {
        animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(during);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animFraction = (float) animation.getAnimatedValue();
                // 圆弧动画缓慢增大
                if (animFraction < 0.50) {
                    leftDotVisible = false;
                    rightDotVisible = false;
                    sweepAngle = animFraction * -360;
                } else if (animFraction > 0.55 && animFraction < 0.7) {
                    // 左侧小圆点动画进场
                    sweepAngle = -180;// 角度
                    leftDotVisible = true; // 左边圆点
                    rightDotVisible = false;
                } else {
                    // 右侧圆点动画进场
                    sweepAngle = -180;// 角度
                    leftDotVisible = true; // 左边圆点
                    rightDotVisible = true;// 右边圆点
                }
                // postInvalidate queues a redraw through the view's handler, so onDraw picks up
                // the fields set above.
                postInvalidate();
            }
        });
        if (!animator.isRunning())
            animator.start();
        return animator;
    }
}
