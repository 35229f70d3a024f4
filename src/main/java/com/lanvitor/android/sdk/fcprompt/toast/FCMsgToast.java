/*
 * Shows a message card as an overlay window at the top of the screen, with a title, an optional
 * subtitle and content. makeText builds a ToastLayout, fills in its text and passes it to the
 * shared singleton's show. Every show, removal and dismiss step is a Runnable posted to one
 * Handler, and some are tagged with the layout as token so that touches and later toasts can
 * cancel them. A newer toast hurries the previous card's dismissal and starts at least 50 ms after
 * it. A card otherwise leaves after 3 s, on an upward swipe, or 300 ms after release when a
 * listener is set.
 */
package com.lanvitor.android.sdk.fcprompt.toast;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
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

import com.lanvitor.android.sdk.fcprompt.R;

import java.lang.ref.WeakReference;

public class FCMsgToast {

    //静态变量
    public static volatile FCMsgToast instance;
    public WeakReference<ToastLayout> currentToast;
    /**
     * new Handler() binds to the Looper of the thread that creates the singleton, so the first
     * makeText call must come from a Looper thread, and every runnable then runs on it.
     */
    public Handler handler = new Handler();

    /**
     * Show toast.
     *
     * @param context toast is attached to context
     * @param content toast message content
     */
    public static void makeText(Context context, String content) {
        // Uses a fixed default title and no listener.
        makeText(context, "通知消息", content, null);
    }

    /**
     * Show toast with title and content.
     *
     * @param context toast is attached to context
     * @param title   toast message title
     * @param content toast message content
     */
    public static void makeText(Context context, String title, String content, ActionListener listener) {
        // The empty subtitle makes setSubtitle hide the subtitle view.
        makeText(context, title, "", content, listener);
    }


    /**
     * Show toast.
     *
     * @param context  toast is attached to context
     * @param title    toast message title
     * @param subtitle toast message subtitle
     * @param content  toast message content
     * @param listener 点击监听
     */
    public static void makeText(Context context, String title, String subtitle, String content, ActionListener listener) {
        // The singleton is created on first use and then reused; its handler and currentToast are
        // shared by all toasts.
        if (instance == null) {
            instance = new FCMsgToast();
        }
        ToastLayout layout = new ToastLayout(context, instance.handler);
        layout.setTitle(title).setSubtitle(subtitle).setContent(content).setActionListener(listener);
        instance.show(layout);
    }

    /**
     * show toast
     *
     * @param layout
     */
    public final void show(final ToastLayout layout) {
        long delayMills = 0;
        WeakReference<ToastLayout> currentLayout = currentToast;
        //留出动画时间
        if (currentLayout != null && currentLayout.get() != null) {
            ToastLayout current = currentLayout.get();
            current.rescheduleDismiss();//前一个消失
            long lastStartTime = current.getStartTime();
            long currentTime = SystemClock.uptimeMillis();
            // Keeps consecutive starts 50 ms apart: a last start at 1000 and a current time of
            // 1020 give a delay of 30, so the new toast starts at 1050. Any negative result is
            // clamped to zero in scheduleShow.
            if (currentTime - lastStartTime < 50) {
                delayMills = lastStartTime + 50 - SystemClock.uptimeMillis();
            } else {
                delayMills = 0;
            }
        }
        layout.scheduleShow(delayMills);
        // Only the newest toast is tracked, and weakly, so this field alone does not keep a layout
        // reachable.
        currentToast = new WeakReference<>(layout);
    }

    /**
     * Toast Receive messages View.
     */
    public static class ToastLayout extends FrameLayout {

        public WindowManager.LayoutParams layoutParams;
        public TextView contentView;
        public TextView titleView;
        public TextView subtitleView;
        public int hiddenY;
        public int shownY;
        public WindowManager windowManager;
        public Handler handler;
        public long startTime;
        public int slideDistance;
        public ActionListener listener;
        public int touchSlop;
        //显示消息
        public final Runnable showRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    // If the overlay cannot be added, for example without the overlay permission,
                    // the exception is swallowed; the view then has no parent, so the later
                    // dismiss does nothing and listener.dismiss is not called.
                    windowManager.addView(ToastLayout.this, layoutParams);
                } catch (SecurityException | WindowManager.BadTokenException e) {//没有显示悬浮权限
                    //ignore exception
                }
            }
        };
        //移除消息并通知监听
        public final Runnable dismissRunnable = new Runnable() {

            @Override
            public void run() {
                // The parent check makes repeated posts harmless: after the first removal, later
                // runs find no parent and skip the listener.
                if (getParent() != null) {
                    //remove当前的view
                    windowManager.removeView(ToastLayout.this);
                    if (listener != null) {
                        listener.dismiss();
                    }
                }
            }
        };
        //仅移除消息
        public final Runnable removeRunnable = new Runnable() {

            @Override
            public void run() {
                // Removes the card like dismissRunnable does but without notifying the listener;
                // it is posted 300 ms after a release when a listener is set.
                if (getParent() != null) {
                    //remove当前的view
                    windowManager.removeView(ToastLayout.this);
                }
            }
        };

        public ToastLayout(Context context, Handler handler) {
            super(context);
            initViews(context);
            this.handler = handler;
        }

        public final void initViews(Context context) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            shownY = 0;
            // slideDistance is 20 dp; hiddenY lies that far above shownY, and setOffsetY starts
            // fading the card once it is dragged past hiddenY.
            slideDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    20, dm);
            hiddenY = shownY - slideDistance;

            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

            windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

            createLayoutParams();

            LayoutInflater.from(context).inflate(R.layout.fcprompt_toast_msg, this);
            contentView = findViewById(R.id.fcprompt_toast_msg_content);
            titleView = findViewById(R.id.fcprompt_toast_msg_title);
            subtitleView = findViewById(R.id.fcprompt_toast_msg_subtitle);
            setBackgroundResource(R.drawable.fcprompt_shadow_bg);
            setupTouchListener();
        }

        public final void createLayoutParams() {
            layoutParams = new WindowManager.LayoutParams();
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.windowAnimations = R.style.fcprompt_anim_view;
            layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            // Not focusable, so keys and the input method stay with the app below; not
            // touch-modal, so touches outside the card reach the windows behind it; no-limits lets
            // a negative y place the card partly above the screen edge.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            layoutParams.y = shownY;
        }

        public final void setupTouchListener() {
            setOnTouchListener(new OnTouchListener() {
                public int lastRawY = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // Pressing cancels the token-tagged dismiss or remove timers so the
                            // card stays while it is held; showRunnable and the dismiss posted by
                            // rescheduleDismiss carry no token and are not cancelled.
                            lastRawY = (int) event.getRawY();
                            handler.removeCallbacksAndMessages(ToastLayout.this);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Uses raw screen coordinates, because the window itself moves while
                            // it is dragged.
                            int deltaY = (int) (event.getRawY() - lastRawY);
                            lastRawY = (int) event.getRawY();
                            setOffsetY(layoutParams.y + deltaY);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // dismiss when slide up
                            if (shownY - layoutParams.y > touchSlop) {
                                handler.post(dismissRunnable);
                                return true;
                            } else if (listener != null) {
                                //有点击监听时300ms后移除
                                handler.postAtTime(removeRunnable, ToastLayout.this, uptimeAfter(300l));
                            } else {
                                handler.postAtTime(dismissRunnable, ToastLayout.this, uptimeAfter(3000l));
                            }
                            break;
                        default:
                            break;
                    }
                    // Returning false lets the View's own touch handling run, which performs the
                    // click set up in setActionListener.
                    return false;
                }
            });
        }

        /**
         * @param delay millisecond
         */
        public void scheduleShow(long delay) {//设置消息展示时间
            if (delay < 0) {
                delay = 0;
            }
            // startTime is an absolute uptime; show uses it to space the next toast and
            // rescheduleDismiss uses it to time the hurried removal.
            startTime = uptimeAfter(delay);
            // The show is posted without a token and the dismissal with the layout as token, so
            // removeCallbacksAndMessages(this) cancels only the dismissal.
            handler.postAtTime(showRunnable, startTime);//动画展现
            handler.postAtTime(dismissRunnable, ToastLayout.this, startTime + 3000);//动画隐藏-》移除窗体
        }

        public void rescheduleDismiss() {//动画隐藏-》移除窗体
            // Drops the token-tagged timers and dismisses 10 ms after startTime; if that time has
            // passed it runs as soon as the handler reaches it, and if the card is not shown yet
            // it runs just after showRunnable.
            handler.removeCallbacksAndMessages(ToastLayout.this);
            handler.postAtTime(dismissRunnable, startTime + 10);//动画隐藏-》移除窗体
        }

        /**
         * @param text message title.
         */
        public ToastLayout setTitle(String text) {
            titleView.setText(text);
            return this;
        }

        public ToastLayout setSubtitle(String text) {
            // Null or empty text hides the subtitle and removes it from the layout.
            if (TextUtils.isEmpty(text)) {
                subtitleView.setVisibility(GONE);
            } else {
                subtitleView.setVisibility(VISIBLE);
                subtitleView.setText(text);
            }
            return this;
        }

        /**
         * @param text message content.
         */
        public ToastLayout setContent(String text) {
            contentView.setText(text);
            return this;
        }


        public ToastLayout setActionListener(ActionListener listener) {
            this.listener = listener;
            if (listener != null) {
                // The click listener is installed only for a non-null listener and reads the field
                // when the click happens.
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastLayout.this.listener.onClick();
                    }
                });
            }

            return this;
        }

        public final long uptimeAfter(long mills) {
            return SystemClock.uptimeMillis() + mills;
        }

        public final void setOffsetY(int offsetY) {
            // Dragging down is clamped at shownY with full opacity; below hiddenY the alpha falls
            // linearly to 0 over another slideDistance, so with slideDistance 40 and hiddenY -40,
            // y = -60 gives 0.5 and -80 or lower gives 0; between the two bounds the alpha is left
            // unchanged.
            if (offsetY > shownY) {
                offsetY = shownY;
                layoutParams.alpha = 1;
            } else if (offsetY < hiddenY) {
                layoutParams.alpha = Math.max(1 - (float) (hiddenY - offsetY) / slideDistance, 0);
            }
            layoutParams.y = offsetY;
            windowManager.updateViewLayout(this, layoutParams);
        }

        public long getStartTime() {
            return startTime;
        }
    }

    /**
     * dismiss is called whenever dismissRunnable removes an attached card (timeout, upward swipe
     * or replacement by a newer toast), but not for the 300 ms removal after a release when a
     * listener is set.
     */
    public interface ActionListener {
        /**
         * Invoke when action click.
         */
        void onClick();

        /**
         * Invoke when dismiss.
         */
        void dismiss();
    }
}
