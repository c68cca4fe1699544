/*
 * Drives a time picker through its setters, touches on the radial clock, keyboard input mode,
 * typed header digits, the AM/PM buttons and a save-and-restore cycle. Each step checks the hour
 * and minute, the header, dial and input texts, and the time-changed callbacks it produces. Each
 * test starts from a picker attached to an activity at 00:00, with a listener that logs every
 * callback as "hour:minute".
 */
package com.galsanex.widget;

import android.app.Activity;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vigour.funtouchui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VTimePickerTest {
    private Activity activity;
    private VTimePicker picker;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        picker = newPicker();
        activity.setContentView(picker);
        // Idling the main looper runs the pending layout, so the radial view has a real size
        // before touches use its centre.
        shadowOf(getMainLooper()).idle();
        // The time is reset before the listener is set, so these changes never reach the log.
        picker.setHour(0);
        picker.setMinute(0);
        picker.setOnTimeChangedListener((view, hour, minute) -> heard.add(hour + ":" + minute));
    }

    private VTimePicker newPicker() {
        VTimePicker newPicker = new VTimePicker(activity);
        // Hierarchy state is saved and restored by view id, so the picker needs an id or its state
        // would not be kept.
        newPicker.setId(1);
        return newPicker;
    }

    private String text(int id) {
        return ((TextView) picker.findViewById(id)).getText().toString();
    }

    private VRadialTimePickerView radial() {
        return picker.findViewById(R.id.radial_picker);
    }

    @Test
    public void settingTimeUpdatesHeaderClockAndInputOnce() {
        picker.setHour(14);
        picker.setMinute(5);
        // Setting the same minute twice is reported once, so the log ends with a single "14:5".
        picker.setMinute(5);
        assertEquals(List.of("14:0", "14:5"), heard);
        // In 12-hour mode 14 shows as 2 with PM checked, and minutes are zero-padded.
        assertEquals("2", text(R.id.hours));
        assertEquals("05", text(R.id.minutes));
        assertTrue(((RadioButton) picker.findViewById(R.id.pm_label)).isChecked());
        assertEquals(14, radial().getCurrentHour());
        assertEquals(5, radial().getCurrentMinute());
        assertEquals("2", text(R.id.input_hour));
        assertEquals("05", text(R.id.input_minute));
    }

    private void touch(VRadialTimePickerView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void touchOnClockSelectsHourThenMinutes() {
        picker.setHour(1);
        heard.clear();
        VRadialTimePickerView radial = radial();
        // Touches are placed at 0.8 of the distance from the centre to the edge, so they fall
        // inside the clock face.
        float cx = radial.getWidth() / 2f;
        float cy = radial.getHeight() / 2f;
        // three o'clock
        touch(radial, MotionEvent.ACTION_DOWN, cx + cx * 0.8f, cy);
        touch(radial, MotionEvent.ACTION_UP, cx + cx * 0.8f, cy);
        // Hour 1 is AM, so tapping three o'clock gives 3. Once the hour is picked, the dial
        // switches to minutes, item 1.
        assertEquals(3, picker.getHour());
        assertEquals(List.of("3:0"), heard);
        assertEquals(1, radial.getCurrentItemShowing());
        assertTrue(picker.findViewById(R.id.minutes).isActivated());
        // six o'clock on the minutes dial
        touch(radial, MotionEvent.ACTION_DOWN, cx, cy + cy * 0.8f);
        touch(radial, MotionEvent.ACTION_UP, cx, cy + cy * 0.8f);
        assertEquals(30, picker.getMinute());
        assertEquals("30", text(R.id.minutes));
    }

    @Test
    public void typingInKeyboardModeSetsTime() {
        picker.findViewById(R.id.toggle_mode).performClick();
        // Advancing the looper clock by a second lets delayed work started by the mode toggle
        // finish before the visibilities are checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.input_mode).getVisibility());
        assertEquals(View.INVISIBLE, radial().getVisibility());
        ((RadioButton) picker.findViewById(R.id.input_pm)).setChecked(true);
        ((EditText) picker.findViewById(R.id.input_hour)).setText("7");
        ((EditText) picker.findViewById(R.id.input_minute)).setText("45");
        ((EditText) picker.findViewById(R.id.input_minute)).setText("75");
        // PM checked plus "7" gives 19. The later "75" is out of range and leaves the minute at
        // 45, and the header follows the typed hour.
        assertEquals(19, picker.getHour());
        assertEquals(45, picker.getMinute());
        assertEquals("7", text(R.id.hours));

        picker.findViewById(R.id.toggle_mode).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, radial().getVisibility());
        assertEquals(View.INVISIBLE, picker.findViewById(R.id.input_mode).getVisibility());
    }

    @Test
    public void digitTypedIntoHeaderCommitsAfterDelayOrAtOnceWhenComplete() {
        picker.setHour(14);
        picker.setMinute(35);
        VNumericTextView hours = picker.findViewById(R.id.hours);
        hours.requestFocus();
        hours.onKeyDown(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        // The first digit only shows in the header. The hour stays 14 until the delay passes, here
        // three seconds of looper time, and then commits as 1.
        assertEquals("1", text(R.id.hours));
        assertEquals(14, picker.getHour());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, picker.getHour());

        // a second digit finishes the field: 12 at once, and the minutes take focus
        hours.onKeyDown(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        assertEquals(12, picker.getHour());
        assertTrue(picker.findViewById(R.id.minutes).isFocused());
    }

    @Test
    public void amPmAnd24HourFollowDelegate() {
        picker.setHour(9);
        heard.clear();
        // Switching 9 AM to PM adds 12, giving 21 and one callback. Clicking PM again changes
        // nothing and reports nothing.
        picker.findViewById(R.id.pm_label).performClick();
        assertEquals(21, picker.getHour());
        assertEquals(List.of("21:0"), heard);
        picker.findViewById(R.id.pm_label).performClick();
        assertEquals(1, heard.size());

        picker.setIs24HourView(true);
        assertTrue(picker.is24HourView());
        // In 24-hour mode the AM/PM buttons are gone and the header shows the full hour,
        // zero-padded to two digits as "07".
        assertEquals(View.GONE, picker.findViewById(R.id.ampm_layout).getVisibility());
        assertEquals("21", text(R.id.hours));
        picker.setHour(7);
        assertEquals("07", text(R.id.hours));
        assertEquals(7, picker.getHour());
    }

    @Test
    public void stateSurvivesSaveAndRestore() {
        picker.setIs24HourView(true);
        picker.setHour(16);
        picker.setMinute(20);
        // Clicking the minutes header switches the dial to minutes, which the restore must bring
        // back as item 1.
        picker.findViewById(R.id.minutes).performClick();
        SparseArray<Parcelable> state = new SparseArray<>();
        picker.saveHierarchyState(state);

        // A fresh picker with the same id, never attached to the activity, takes the saved state.
        picker = newPicker();
        picker.restoreHierarchyState(state);
        assertEquals(16, picker.getHour());
        assertEquals(20, picker.getMinute());
        assertTrue(picker.is24HourView());
        assertEquals(1, radial().getCurrentItemShowing());
        assertEquals("16", text(R.id.hours));
    }
}
