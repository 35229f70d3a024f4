/*
 * Tests two in-window message toasts, each of which keeps its current view in a static instance.
 * makeText queues its work on the main looper, so the Robolectric main looper is idled before any
 * state is read. A second makeText, even from another activity, detaches the old view and attaches
 * a new one. Advancing the clock 3000 ms removes the current view.
 */
package com.lanvitor.android.sdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvitor.android.sdk.fcprompt.toast.FCMsgToast;
import com.lanvitor.android.sdk.widget.toast.SCMsgToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageToastsTest {
    /**
     * Two activities let the replacement appear in a different window from the one the first toast
     * used.
     */
    private final Activity first = Robolectric.buildActivity(Activity.class).setup().get();
    private final Activity second = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void msgToastShowsReplacesAndHides() {
        SCMsgToast.makeText(first, "标题", "内容", null);
        // idle() runs the tasks queued on the main looper, so the view is attached before its
        // fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The view is read again after each step because a replacement is a new object, not the
        // old one updated.
        SCMsgToast.ToastView old = SCMsgToast.instance.toastView;
        assertTrue(old.attached);
        assertEquals("标题", old.titleView.getText().toString());
        assertEquals("内容", old.contentView.getText().toString());

        SCMsgToast.makeText(second, "标题2", "内容2", null);
        shadowOf(Looper.getMainLooper()).idle();
        SCMsgToast.ToastView replacement = SCMsgToast.instance.toastView;
        assertNotSame(old, replacement);
        assertFalse(old.attached);
        assertTrue(replacement.attached);

        // idleFor moves the looper clock on 3000 ms, which runs the delayed hide. The instance
        // field is then cleared as well as the view detached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(replacement.attached);
        assertNull(SCMsgToast.instance.toastView);
    }

    @Test
    public void fcMsgToastShowsReplacesAndHides() {
        // The five-argument form takes a title, subtitle and content. The last argument is null
        // here.
        FCMsgToast.makeText(first, "标题", "副标题", "内容", null);
        shadowOf(Looper.getMainLooper()).idle();
        FCMsgToast.ToastLayout old = FCMsgToast.instance.currentToast.get();
        assertTrue(old.getParent() != null);
        // The layout is added with the application-overlay window type, not the activity's own
        // window type.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, old.layoutParams.type);
        assertEquals("副标题", ((TextView) old.findViewById(com.lanvitor.android.sdk.fcprompt.R.id.fcprompt_toast_msg_subtitle)).getText().toString());

        // 100 ms passes before the second toast, so the replacement happens while the first one is
        // still within its display time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The short overload takes only the content text.
        FCMsgToast.makeText(second, "第二条");
        shadowOf(Looper.getMainLooper()).idle();
        FCMsgToast.ToastLayout replacement = FCMsgToast.instance.currentToast.get();
        assertNull(old.getParent());
        assertTrue(replacement.getParent() != null);
        assertEquals("第二条", replacement.contentView.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Once the 3000 ms run, the replacement is removed from its parent.
        assertNull(replacement.getParent());
    }
}
