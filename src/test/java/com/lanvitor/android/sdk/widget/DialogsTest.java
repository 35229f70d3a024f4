/*
 * Robolectric tests that drive the library's dialogs and toast inside a real Activity. Each case
 * sets texts and listeners through chained with* calls, then calls show(). It then reads the
 * dialog's public view fields to check visibility and text, and clicks buttons to see where the
 * click goes. The listener lambdas in a test all append to one shared clicks list, so the final
 * assertEquals checks both which listeners ran and in what order.
 */
package com.lanvitor.android.sdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvitor.android.sdk.widget.dialog.widget.SCDialog;
import com.lanvitor.android.sdk.widget.dialog.widget.SCLoadingDialog;
import com.lanvitor.android.sdk.widget.dialog.widget.SCPromptDialog;
import com.lanvitor.android.sdk.widget.dialog.widget.SCUpdateDialog;
import com.lanvitor.android.sdk.widget.toast.SCToast;
import com.lanvitor.android.sdk.widget.toast.SuccessToastView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * setup() takes the activity through its lifecycle, so dialogs shown with it get a live
     * window. JUnit builds a new test instance per method, so each test gets its own activity and
     * an empty clicks list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Each listener appends a fixed tag. Buttons without a listener add nothing, so only listener
     * calls show up here.
     */
    private final List<String> clicks = new ArrayList<>();

    /**
     * The cast assumes the id belongs to a TextView. A missing id or another view type throws
     * instead of returning a value.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void scDialogShowsWhatIsSetAndRoutesButtons() {
        SCDialog dialog = new SCDialog(activity);
        // The label overload and the listener overload of withRightButton combine: the later
        // listener call keeps the earlier "确定" label, as the assertion below shows.
        dialog.withRightButton("确定").withLeftButton("取消").withContent("内容")
                .withRightButton(() -> clicks.add("right"));
        dialog.show();
        // No title was set, so the title view is hidden. Only side buttons were set, so the center
        // button is hidden too.
        assertEquals(View.GONE, dialog.titleView.getVisibility());
        assertEquals("内容", dialog.contentView.getText().toString());
        assertEquals(View.GONE, dialog.centerButtonView.getVisibility());
        assertEquals("确定", dialog.rightButtonView.getText().toString());
        dialog.rightButtonView.performClick();
        assertTrue("a listener leaves dismissing to itself", dialog.isShowing());
        dialog.leftButtonView.performClick();
        assertFalse("no listener: the button dismisses", dialog.isShowing());

        // With a title and a center button only, both the content view and the whole side-button
        // row are hidden.
        SCDialog center = new SCDialog(activity).withTitle("提示").withCenterButton("重试", () -> clicks.add("center"));
        center.show();
        assertEquals(View.GONE, center.contentView.getVisibility());
        assertEquals(View.GONE, center.sideButtons.getVisibility());
        // The dialog is clicked, dismissed, shown again and clicked again. The listener survives
        // the dismiss/show cycle, so "center" is recorded twice.
        center.centerButtonView.performClick();
        center.dismiss();
        center.show();
        assertTrue(center.isShowing());
        center.centerButtonView.performClick();
        // "right" comes from the first dialog's right button. Its left button had no listener and
        // added nothing.
        assertEquals(List.of("right", "center", "center"), clicks);
    }

    @Test
    public void loadingDialogAndSuccessToastShowTheirText() {
        // The message is passed to the constructor. setCancelable(false) is applied before show().
        SCLoadingDialog loading = new SCLoadingDialog(activity, "正在加载...");
        loading.setCancelable(false);
        loading.show();
        assertTrue(loading.isShowing());
        // No field exposes the message view, so it is looked up by id through the window's decor
        // view.
        assertEquals("正在加载...", text(loading.getWindow().getDecorView(), R.id.widget_loading_message));

        // The "success" type string picks the icon. ShadowToast keeps the latest toast, so its
        // custom view can be inspected after the call.
        SCToast.toast(activity, "success", "发送成功", Toast.LENGTH_SHORT);
        View toastView = ShadowToast.getLatestToast().getView();
        assertEquals("发送成功", text(toastView, R.id.widget_toast_message));
        // The icon container's first child is a SuccessToastView, which ties the "success" type to
        // that icon view.
        assertTrue(((android.view.ViewGroup) toastView.findViewById(R.id.widget_toast_icon)).getChildAt(0)
                instanceof SuccessToastView);
    }

    @Test
    public void promptAndUpdateDialogsOpenWithTheirLayoutsAndButtonsWork() {
        // A caller-made view is passed as the prompt's content; after show() it is the first child
        // of topContainer.
        TextView content = new TextView(activity);
        SCPromptDialog prompt = new SCPromptDialog(activity, content);
        prompt.show();
        assertEquals(content, prompt.topContainer.getChildAt(0));
        prompt.closeButton.performClick();
        assertFalse(prompt.isShowing());

        SCUpdateDialog update = new SCUpdateDialog(activity).withTitle("新版本").withContent("修复问题")
                .withRightButton("更新", () -> clicks.add("update"));
        update.show();
        assertEquals("新版本", update.titleView.getText().toString());
        assertEquals(View.VISIBLE, update.contentView.getVisibility());
        // The right click records "update". After the left click, which has no listener, the
        // dialog is no longer showing.
        update.rightButtonView.performClick();
        update.leftButtonView.performClick();
        assertFalse(update.isShowing());

        // On the update dialog, withCenterButton hides the left button and puts the single label
        // and listener on rightButtonView.
        SCUpdateDialog forced = new SCUpdateDialog(activity).withCenterButton("知道了", () -> clicks.add("center"));
        forced.show();
        assertEquals(View.GONE, forced.leftButtonView.getVisibility());
        assertEquals("知道了", forced.rightButtonView.getText().toString());
        forced.rightButtonView.performClick();
        assertEquals(List.of("update", "center"), clicks);

        // A center button with no listener closes the dialog when clicked.
        SCUpdateDialog closable = new SCUpdateDialog(activity).withCenterButton("好");
        closable.show();
        closable.rightButtonView.performClick();
        assertFalse(closable.isShowing());
        assertNotNull(forced.rightButtonView);
    }
}
