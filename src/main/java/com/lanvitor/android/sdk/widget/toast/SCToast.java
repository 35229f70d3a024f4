/*
 * Shows a centred custom toast with a message. For the success type it adds an animated icon view
 * into the icon container; for other types it hides the container.
 */
package com.lanvitor.android.sdk.widget.toast;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvitor.android.sdk.widget.R;

/**
 * Toast with an icon for its type ("success" draws the animated tick) above the message.
 */
public class SCToast {
    public static final String TYPE_SUCCESS = "success";

    public static void toast(Context ctx, String type, String msg, int duration) {
        // Inflation and the Toast both use the application context, so the toast's views reference
        // no activity.
        Context context = ctx.getApplicationContext();
        View view = LayoutInflater.from(context).inflate(R.layout.widget_toast, null, false);
        ((TextView) view.findViewById(R.id.widget_toast_message)).setText(msg);
        ViewGroup icon = view.findViewById(R.id.widget_toast_icon);
        if (TYPE_SUCCESS.equals(type)) {
            SuccessToastView success = new SuccessToastView(context);
            icon.addView(success, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The animation starts before show, while the view is still being put together.
            success.startAnim();
        } else {
            icon.setVisibility(View.GONE);
        }
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
