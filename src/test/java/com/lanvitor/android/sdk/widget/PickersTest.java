/*
 * Tests the picker widgets. The hour and minute wheels build their item lists from a range and
 * clamp picks into it. The option wheel is moved by real touch events after a measure and layout
 * pass. The label adapter is bound in a laid-out RecyclerView. The option picker dialog reports
 * the confirmed model's code and name.
 */
package com.lanvitor.android.sdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvitor.android.sdk.fcprompt.dialog.widget.picker.FCOptionPicker;
import com.lanvitor.android.sdk.widget.dialog.widget.picker.adapter.DateLabelAdapter;
import com.lanvitor.android.sdk.widget.dialog.widget.picker.impl.SCWheelHourPicker;
import com.lanvitor.android.sdk.widget.dialog.widget.picker.impl.SCWheelMinutePicker;
import com.lanvitor.android.sdk.widget.dialog.widget.picker.impl.SCWheelOptionPicker;
import com.lanvitor.android.sdk.widget.dialog.widget.picker.model.DateLabel;
import com.lanvitor.android.sdk.widget.dialog.widget.picker.model.IPickerModel;
import com.lanvitor.android.sdk.widget.dialog.widget.picker.model.PickerModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Sets code and name on any IPickerModel and returns the same object with its own type, so the
     * helper serves either model class.
     */
    private static <T extends IPickerModel> T model(T m, String code, String name) {
        m.setCode(code);
        m.setName(name);
        return m;
    }

    @Test
    public void hourAndMinuteWheelsKeepTheirRangesAndPicks() {
        SCWheelHourPicker hours = new SCWheelHourPicker(activity);
        // Without a range the wheel lists all 24 hours, 0 to 23.
        assertEquals(24, hours.getData().size());
        hours.setPickedHour(10);
        assertEquals(10, hours.getCurrentHour());
        // The range is inclusive: 8..20 gives 20 − 8 + 1 = 13 entries. The earlier pick of 10 lies
        // inside it and is kept.
        hours.setHourRange(8, 20);
        assertEquals(13, hours.getData().size());
        assertEquals(10, hours.getPickedHour());
        assertEquals(10, hours.getCurrentHour());
        // 23 is past the range's end of 20, so the current hour moves to 20.
        hours.setPickedHour(23);
        assertEquals("out of range clamps to the end", 20, hours.getCurrentHour());

        SCWheelMinutePicker minutes = new SCWheelMinutePicker(activity);
        // The range 30..59 makes item 0 the minute 30, labelled with the 分 suffix. The pick of 45
        // lies inside the range.
        minutes.setMinuteRange(30, 59);
        minutes.setPickedMinute(45);
        assertEquals(45, minutes.getCurrentMinute());
        assertEquals("30分", minutes.getItemText(0));
    }

    @Test
    public void optionWheelFollowsADrag() {
        SCWheelOptionPicker options = new SCWheelOptionPicker(activity);
        List<IPickerModel> data = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            data.add(model(new PickerModel(), "c" + i, "n" + i));
        }
        options.setData(data);
        // Picking by object finds its index, here 2 of the four options.
        options.setPickedOption(data.get(2));
        assertEquals(2, options.getCurrentItemPosition());

        // Measure and layout give the wheel a size, so itemHeight is set and touch coordinates map
        // onto items.
        options.measure(400, 400);
        options.layout(0, 0, 400, 400);
        long now = SystemClock.uptimeMillis();
        // One step is one item's height. An upward drag of exactly that much moves the pick from
        // index 2 to index 3.
        float step = options.itemHeight;
        // Down at y=200, then move and up at y=200−step, all with the same timestamp.
        options.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        options.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 200 - step, 0));
        options.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 200 - step, 0));
        // assertSame shows the wheel returns the very object from the list it was given.
        assertSame(data.get(3), options.getPickedOption());
    }

    @Test
    public void dateLabelAdapterMarksThePickedLabelAndReportsTaps() {
        DateLabel today = new DateLabel("0", "今天");
        DateLabel tomorrow = new DateLabel("1", "明天");
        List<DateLabel> tapped = new ArrayList<>();
        DateLabelAdapter adapter = new DateLabelAdapter();
        adapter.setData(List.of(today, tomorrow));
        // The picked label is a new object with the same fields as tomorrow. The second row is
        // still marked, so the match is not by identity.
        adapter.setPickedLabel(new DateLabel("1", "明天"));
        adapter.setOnLabelPickListener(tapped::add);

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // The RecyclerView is attached to the activity and laid out, so view holders exist for
        // positions 0 and 1.
        FrameLayout root = new FrameLayout(activity);
        root.addView(list);
        activity.setContentView(root);
        list.measure(800, 800);
        list.layout(0, 0, 800, 800);

        DateLabelAdapter.LabelViewHolder first = (DateLabelAdapter.LabelViewHolder) list.findViewHolderForAdapterPosition(0);
        DateLabelAdapter.LabelViewHolder second = (DateLabelAdapter.LabelViewHolder) list.findViewHolderForAdapterPosition(1);
        assertFalse(first.labelView.isSelected());
        assertTrue(second.labelView.isSelected());
        // Tapping the first row reports its label to the listener once.
        first.labelView.performClick();
        assertEquals(List.of(today), tapped);
    }

    @Test
    public void optionPickerReportsTheChosenModel() {
        // The fcprompt package has its own model types with the same simple names, so they are
        // written fully qualified to avoid a clash with the imports.
        List<com.lanvitor.android.sdk.fcprompt.dialog.widget.picker.model.IPickerModel> data = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            com.lanvitor.android.sdk.fcprompt.dialog.widget.picker.model.IPickerModel m =
                    new com.lanvitor.android.sdk.fcprompt.dialog.widget.picker.model.PickerModel();
            m.setCode("live" + i);
            m.setName("直播" + i);
            data.add(m);
        }
        List<String> picked = new ArrayList<>();
        FCOptionPicker picker = new FCOptionPicker(activity).withData(data)
                .withOptionPickedListener((code, name) -> picked.add(code + " " + name));
        picker.show();
        // Position 1 is set directly on the wheel, which is the second model, code "live2".
        picker.wheelPicker.setSelectedItemPosition(1);
        // Confirm passes the code and name to the listener, joined here as "live2 直播2", and then
        // closes the dialog.
        picker.findViewById(com.lanvitor.android.sdk.fcprompt.R.id.fcprompt_picker_confirm).performClick();
        assertEquals(List.of("live2 直播2"), picked);
        assertFalse(picker.isShowing());
    }
}
