/*
 * Prepares the host with the feature on and three apps, launches
 * DoubleInstanceSettingsPreferenceActivity under Robolectric, and reports what it shows. After
 * idling the main looper it finds the preference fragment in settings_container. It prints the
 * title, whether the preference screen is enabled and one line per row from rows, then draws the
 * window into target/app.png. rows and describe walk each list child's view tree and turn it into
 * text.
 */
package com.vivo.doubleinstance.run;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.vivo.doubleinstance.DoubleInstanceSettingsPreferenceActivity;
import com.vivo.doubleinstance.R;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The app's start: the host's part (the feature on, two whitelisted apps and one other app
 * installed), then DoubleInstanceSettingsPreferenceActivity as the system launches it. Prints each
 * row of the screen and writes target/app.png. Not a test: AppLauncher runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppScreen {
    @Test
    public void show() throws Exception {
        // Done before buildActivity, so the activity starts with the feature on and these apps
        // present.
        Host.start(true);
        Host.install("com.tencent.mm", "WeChat");
        Host.install("com.tencent.mobileqq", "QQ");
        Host.install("com.example.notes", "Notes");

        DoubleInstanceSettingsPreferenceActivity activity =
                Robolectric.buildActivity(DoubleInstanceSettingsPreferenceActivity.class).setup().get();
        // Lets posted work, such as the list's layout, finish before the rows are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        RecyclerView list = fragment.getListView();
        System.out.println("=== " + activity.getTitle() + " (enabled: "
                + fragment.getPreferenceScreen().isEnabled() + ") ===");
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            System.out.println("row " + (i + 1) + ": " + rows.get(i));
        }

        View root = activity.getWindow().getDecorView();
        root.jumpDrawablesToCurrentState();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    /** What each row of the list shows: its texts, [x] or [ ] for a checkbox, (icon) for an image. */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only the children the RecyclerView has attached, so rows below the 640dp screen are not
        // listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            describe(list.getChildAt(i), row);
            // trim drops the leading space that each appended part starts with.
            rows.add(row.toString().trim());
        }
        return rows;
    }

    private static void describe(View view, StringBuilder row) {
        // Hidden or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Tested before TextView because a CompoundButton is a TextView; otherwise a checkbox
        // would print its text instead of [x] or [ ].
        if (view instanceof CompoundButton) {
            row.append(((CompoundButton) view).isChecked() ? " [x]" : " [ ]");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            row.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), row);
            }
        } else if (view.getClass().getSimpleName().endsWith("ImageView")) {
            row.append(" (icon)");
        }
    }
}
