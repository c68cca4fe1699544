/*
 * Places a tips bubble above a VTimePicker in a Robolectric activity, then drives the picker
 * through clock mode, keyboard mode and back, printing state after each step. Each step changes
 * the picker and lets idle run the main looper. It then calls print, which reads the time, the
 * header, the radial view and the keyboard fields by id, and draws the whole window into
 * target/widgets-<name>.png. NATIVE graphics mode makes that drawing produce real pixels.
 */
package com.galsanex.run;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galsanex.helptips.BbkTipsLayout;
import com.galsanex.widget.VRadialTimePickerView;
import com.galsanex.widget.VTimePicker;
import com.vigour.funtouchui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The widget library's example: a BbkTipsLayout and a VTimePicker on screen; sets a time, switches
 * to keyboard mode, types a time, switches back. Prints the time and the views' state and writes
 * target/widgets-*.png. Not a test: AppLauncher runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WidgetExample {
    private Activity activity;
    private VTimePicker picker;

    @Test
    public void show() throws Exception {
        // setup takes the activity through create, start and resume, so it has a window to draw
        // into.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        BbkTipsLayout tips = new BbkTipsLayout(activity);
        TextView tipText = new TextView(activity);
        tipText.setText("Tap the keyboard to type a time");
        tipText.setTextColor(0xFFFFFFFF);
        tips.addView(tipText);
        tips.applyContentBackground();
        screen.addView(tips);
        picker = new VTimePicker(activity);
        picker.setOnTimeChangedListener((view, hour, minute) ->
                System.out.println("  listener: " + hour + ":" + minute));
        screen.addView(picker);
        activity.setContentView(screen);
        // Runs pending layout so getLeft, getTop and the arrow point hold laid-out values.
        idle();
        System.out.println("tips: content at " + tipText.getLeft() + "," + tipText.getTop()
                + ", arrow tip at " + tips.getArrowTopPoint());

        System.out.println("set 9:41");
        picker.setHour(9);
        picker.setMinute(41);
        print("clock");

        System.out.println("keyboard mode, type 10:25 PM");
        picker.findViewById(R.id.toggle_mode).performClick();
        idle();
        ((RadioButton) picker.findViewById(R.id.input_pm)).setChecked(true);
        ((EditText) picker.findViewById(R.id.input_hour)).setText("10");
        ((EditText) picker.findViewById(R.id.input_minute)).setText("25");
        print("keyboard");

        System.out.println("back to the clock");
        picker.findViewById(R.id.toggle_mode).performClick();
        idle();
        print("clock-again");
    }

    private void idle() {
        // Advances the main looper clock by one second, running posted and delayed work.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void print(String name) throws Exception {
        VRadialTimePickerView radial = picker.findViewById(R.id.radial_picker);
        System.out.println("  time " + picker.getHour() + ":" + picker.getMinute()
                + " | header " + text(R.id.hours) + text(R.id.separator) + text(R.id.minutes)
                + (((RadioButton) picker.findViewById(R.id.pm_label)).isChecked() ? " PM" : " AM")
                + " | clock " + (radial.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " at " + radial.getCurrentHour() + ":" + radial.getCurrentMinute()
                + " | keyboard " + (picker.findViewById(R.id.input_mode).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " " + text(R.id.input_hour) + text(R.id.input_separator) + text(R.id.input_minute));
        View root = activity.getWindow().getDecorView();
        // Ends drawable state transitions so the image shows final states.
        root.jumpDrawablesToCurrentState();
        // Sized to the laid-out window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if target does
        // not exist there.
        File png = new File("target/widgets-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + png);
    }

    private String text(int id) {
        // Every id passed here must be a TextView, which includes the EditText fields, or the cast
        // fails.
        return ((TextView) picker.findViewById(id)).getText().toString();
    }
}
