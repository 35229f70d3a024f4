/*
 * Draws a white ring that sweeps into a lower half circle and then shows two filled dots above its
 * centre, driven by a ValueAnimator. onMeasure builds the paint and sizes from the measured width.
 * startAnim runs the animator, whose listener sets sweepAngle and the two dot flags and asks for a
 * redraw. onDraw paints from those fields. The view is treated as square, since the width alone
 * sets the arc box and the dot height.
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

public class SuccessToastView extends View{
    public RectF rect = new RectF();
    public Paint paint;
    public float progress = 0;
    public float width = 0;
    public float dotRadius = 0;
    public float dotMargin = 0;
    public float sweepAngle = 0;
    public boolean showLeftDot = false;
    public boolean showRightDot = false;
    public ValueAnimator animator;

    public SuccessToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SuccessToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuccessToastView(Context context) {
        super(context);
    }

    /**
     * Converts a dp value to pixels, rounding to the nearest whole pixel; at density 2.0,
     * dip2px(3) gives (int)(6 + 0.5) = 6.
     */
    public int dip2px(float density) {
        return (int) ((density * getContext().getResources().getDisplayMetrics().density) + 0.5F);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.STROKE);
        // Angle 180 is the left edge, and a negative sweep runs counter-clockwise on screen, so
        // -180 traces the lower half through the bottom to the right edge.
        canvas.drawArc(rect, 180, sweepAngle, false, paint);
        paint.setStyle(Paint.Style.FILL);

        if (showLeftDot) {
            // Dots sit at a third of the width from the top; with width 200, margin 20 and radius
            // 6, the left centre is at x = 20 + 6 + 3 = 29, y ≈ 66.7, and the right one mirrors it
            // at x = 171.
            canvas.drawCircle(dotMargin + dotRadius + dotRadius / 2f, width / 3f, dotRadius, paint);
        }

        if (showRightDot) {
            canvas.drawCircle(width - dotMargin - dotRadius - dotRadius / 2f, width / 3f, dotRadius, paint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // paint and rect are rebuilt on every measure pass, and onDraw depends on this having run,
        // which the framework does before drawing.
        initPaint();

        // 初始化各种尺寸
        width = getMeasuredWidth();
        dotMargin = dip2px(10);
        dotRadius = dip2px(3);
        // initRect must follow the width and margin assignments, because it insets a
        // width-by-width square by dotMargin on every side.
        initRect();
    }

    public void startAnim() {
        stopAnim();
        // Progress runs linearly from 0 to 1 over 1500 ms, so the arc completes its half turn at
        // 750 ms.
        createAnimator(0, 1, 1500);
    }

    public void stopAnim() {
        if (animator != null) {
            // clearAnimation affects view animations only; the ValueAnimator itself is stopped by
            // cancel below.
            clearAnimation();
            showLeftDot = false;
            showRightDot = false;
            progress = 0;
            animator.cancel();
        }
    }

    public final void initRect() {
        rect = new RectF(dotMargin, dotMargin, width - dotMargin, width - dotMargin);
    }

    public final void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(dip2px(2));
    }

    public final ValueAnimator createAnimator(float from, float to, long duration) {
        // Each call replaces the field with a new animator, so stopAnim reaches only the latest
        // one.
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();

                // Below 0.5 the sweep grows to -180 with no dots. Strictly between 0.55 and 0.7
                // only the left dot shows. Every other value, including 0.5 to 0.55, shows both
                // dots.
                if (progress < 0.5f) {
                    showLeftDot = false;
                    showRightDot = false;
                    sweepAngle = -360 * progress;
                } else if (progress > 0.55 && progress < 0.7) {
                    sweepAngle = -180;
                    showLeftDot = true;
                    showRightDot = false;
                } else {
                    sweepAngle = -180;
                    showLeftDot = true;
                    showRightDot = true;
                }

                // postInvalidate queues a redraw from any thread, so onDraw picks up the fields
                // just set.
                postInvalidate();
            }
        });

        if (!animator.isRunning()){
            animator.start();
        }

        return animator;
    }
}
