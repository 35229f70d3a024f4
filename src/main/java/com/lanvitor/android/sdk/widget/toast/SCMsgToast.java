/*
 * Shows a single notification window with a title and content at the top of the screen; the user
 * can drag it upward to dismiss it, and otherwise it hides itself on a timer. The static makeText
 * reuses one lazily created instance, builds a new ToastView when none is attached or the caller's
 * context differs, then chains setTitle, setContent, setActionListener and show. show adds the
 * view to the WindowManager and queues a delayed hide on the ToastHandler, and touch events cancel
 * or requeue those messages while setPosition moves the window. hideToast removes the view and
 * clears toastView, actionListener and shown, so the next makeText builds a fresh view.
 */
package com.lanvitor.android.sdk.widget.toast;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvitor.android.sdk.widget.R;

/**
 * 顶部消息通知的Toast
 */
public class SCMsgToast {

    /**
     * Shared by every makeText call and built from the application context on first use.
     */
    public static volatile SCMsgToast instance;

    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public ToastView toastView;
    public ActionListener actionListener;

    /**
     * Handler() with no looper argument binds to the looper of the thread that constructs the
     * instance, so the delayed hide messages run on that thread.
     */
    public Handler handler = new ToastHandler();

    /**
     * True from show until hideToast; makeText and show read it to take a view that is still in
     * the window out before adding another.
     */
    public boolean shown = false;
    public int touchSlop;
    /**
     * Window y offsets in pixels: shownY is the resting position and hiddenY lies slideDistance
     * above it, where setPosition starts fading the window.
     */
    public int shownY, hiddenY, slideDistance;

    public SCMsgToast(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 显示时的y坐标
        shownY = 0;
        // 隐藏时要拖动的distance
        slideDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        // For example, at density 3 slideDistance is 60 px, so hiddenY is -60.
        hiddenY = shownY - slideDistance;
        initLayoutParams();
        // Upward drag in pixels past which releasing the finger hides the toast at once.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

    }

    public final SCMsgToast setTitle(String title) {
        toastView.setTitle(title);
        return this;
    }

    /**
     * Uses the fixed default title and no listener, so a release after a touch schedules the
     * three-second hide.
     */
    public static void makeText(final Context context, final String content) {
        makeText(context, "通知消息", content, null);
    }

    /**
     * 提供title，content的实例化
     *
     * @param context  上下文
     * @param title    标题
     * @param content  内容
     * @param listener 点击的监听器
     */
    public static void makeText(final Context context, String title, String content, ActionListener listener) {
        if (instance == null) {
            instance = new SCMsgToast(context.getApplicationContext());
        }
        // A view built for another context is replaced, since ToastView inflates its layout from
        // the context it was created with.
        if (instance.toastView == null || instance.toastView.getContext() != context) {
            if (instance.shown) {
                // The old view leaves the window before the new one takes its place.
                instance.handler.removeCallbacksAndMessages(null);
                instance.hideToast();
            }
            // The click listener reads instance.actionListener at click time, so it follows
            // whichever listener the latest makeText set.
            ToastView toastView = new ToastView(context);
            // 点击事件
            toastView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (instance.actionListener != null) {
                        instance.actionListener.onClick();
                    }
                }
            });
            // 绑定
            instance.attachView(toastView);
        }
        // The setters run after attachView because setTitle and setContent write into toastView.
        instance.setTitle(title)
                .setContent(content)
                .setActionListener(listener)
                .show();
    }


    public final SCMsgToast setContent(String msg) {
        toastView.setContent(msg);
        return this;
    }

    public final SCMsgToast setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }

    public final SCMsgToast attachView(ToastView toastView) {
        this.toastView = toastView;
        injectTouchListener();
        return this;
    }

    /**
     * 头部滑动事件监听
     */
    public final void injectTouchListener() {
        toastView.setOnTouchListener(new View.OnTouchListener() {

            public int lastRawY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int actionMasked = event.getActionMasked();
                // Pressing cancels any pending hide so the toast stays up while it is held.
                if (actionMasked == MotionEvent.ACTION_DOWN) {
                    lastRawY = (int) event.getRawY();
                    handler.removeCallbacksAndMessages(null);
                } else if (actionMasked == MotionEvent.ACTION_MOVE) {
                    // Moves by the change in raw screen y since the last event; a finger going
                    // from 400 to 370 moves the window up 30 px.
                    int dy = (int) (event.getRawY() - lastRawY);
                    lastRawY = (int) event.getRawY();
                    setPosition(layoutParams.y + dy);
                } else if (actionMasked == MotionEvent.ACTION_UP
                        || actionMasked == MotionEvent.ACTION_CANCEL) {

                    // 向上拖动超过阈值时立即隐藏
                    if (shownY - layoutParams.y > touchSlop) {
                        // Returning true keeps the view's own touch handling from seeing this
                        // release, so no click fires after a dismiss drag.
                        handler.sendEmptyMessage(MSG_HIDE);
                        return true;
                    }
                    // 有ActionListener时，300毫秒后直接移除
                    if (actionListener != null) {
                        // MSG_DISMISS_FORCE hides without calling ActionListener.dismiss().
                        handler.sendEmptyMessageDelayed(MSG_DISMISS_FORCE, 300);
                    } else {
                        // 没有ActionListener时，3秒自动隐藏
                        handler.sendEmptyMessageDelayed(MSG_HIDE, 3000);
                    }
                }
                // Returning false lets the view's normal touch handling run, which is what
                // delivers taps to the OnClickListener.
                return false;
            }
        });
    }

    public void show() {
        // Showing again while shown drops the queued hide and removes the current view with its
        // window animation cleared, so it vanishes without an exit animation.
        if (shown) {
            handler.removeCallbacksAndMessages(null);
            layoutParams.windowAnimations = 0;
            windowManager.removeView(toastView);
        }
        // y and alpha are reset because a drag may have left the window moved or faded.
        shown = true;
        layoutParams.y = shownY;
        layoutParams.alpha = 1f;
        layoutParams.windowAnimations = R.style.fcprompt_anim_view;
        windowManager.addView(toastView, layoutParams);
        // 三秒之后自动消失
        handler.sendEmptyMessageDelayed(MSG_HIDE, 3000);
    }

    public final void hideToast() {
        // attached follows the window attach callbacks, so a view that never reached the window is
        // not passed to removeView.
        if (toastView.attached) {
            // Below hiddenY setPosition has already lowered alpha, which is why the exit animation
            // is dropped.
            if (layoutParams.y < hiddenY) {
                // 已经隐藏状态栏，不需要动画，removeView()
                layoutParams.windowAnimations = 0;
            }
            windowManager.removeView(toastView);
        }
        // Clearing toastView makes the next makeText build a new view.
        toastView = null;
        actionListener = null;
        shown = false;
    }

    public final void initLayoutParams() {
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = R.style.fcprompt_anim_view;
        layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        // FLAG_NOT_TOUCH_MODAL lets touches outside the toast reach windows behind it, and
        // FLAG_NOT_FOCUSABLE leaves key input with the app.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER;
        layoutParams.y = shownY;
    }

    /**
     * 上下滑动的手势
     */
    public final void setPosition(int top) {
        // Dragging is clamped so the toast never moves below shownY; between hiddenY and shownY
        // alpha is left as it is.
        if (top > shownY) {
            top = shownY;
            layoutParams.alpha = 1;
        } else if (top < hiddenY) {
            // Alpha drops linearly over one more slideDistance: with slideDistance 60 and hiddenY
            // -60, top -90 gives 1 - 30/60 = 0.5, and top -120 or lower gives 0.
            layoutParams.alpha = (float) Math.max(1 - (float) (hiddenY - top) / slideDistance, 0);
        }
        layoutParams.y = top;
        windowManager.updateViewLayout(toastView, layoutParams);
    }


    /**
     * 点击时的回调接口
     */
    public interface ActionListener {

        void onClick();

        void dismiss();
    }

    public class ToastHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // MSG_HIDE, the timed path, tells the listener through dismiss() before hiding;
            // MSG_DISMISS_FORCE, sent after a release when a listener is set, hides without that
            // call.
            if (msg.what == MSG_HIDE) {
                if (actionListener != null) {
                    actionListener.dismiss();
                }
                hideToast();
            } else if (msg.what == MSG_DISMISS_FORCE) {
                hideToast();
            }
        }
    }

    private static final int MSG_HIDE = 1;
    private static final int MSG_DISMISS_FORCE = 2;

    /**
     * 显示的内容区域
     */
    public static class ToastView extends FrameLayout {
        /**
         * Set and cleared by the attach and detach callbacks below; hideToast reads it before
         * calling removeView.
         */
        public boolean attached = false;
        public TextView contentView;
        public TextView titleView;

        public ToastView(Context context) {
            super(context);
            initViews(context);
        }

        public void setContent(String content) {
            contentView.setText(content);
        }

        public void setTitle(String title) {
            titleView.setText(title);
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            attached = true;
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            attached = false;
        }

        public final void initViews(Context context) {
            LayoutInflater.from(context).inflate(R.layout.widget_toast_msg, this);
            contentView = findViewById(R.id.fcprompt_toast_msg_content);
            titleView = findViewById(R.id.fcprompt_toast_msg_title);
            setBackgroundResource(R.drawable.lanvitor_widget_shadow_bg);
        }
    }
}
