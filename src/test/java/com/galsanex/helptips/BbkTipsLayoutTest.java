/*
 * Builds a tips layout around one fixed-size view and checks, for each arrow gravity, the measured
 * size, the content's position and the arrow tip's position. It then checks that the reported
 * content size equals the child's laid-out size under a width limit.
 */
package com.galsanex.helptips;

import android.app.Activity;
import android.graphics.PointF;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BbkTipsLayoutTest {
    @Test
    public void laysOutContentAndArrowForEachGravity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BbkTipsLayout tips = new BbkTipsLayout(activity);
        // Checks that the default style gives a non-zero arrow before the test overrides it with
        // 20 by 10.
        assertTrue("the style gives an arrow", tips.getArrowWidth() > 0 && tips.getArrowHeight() > 0);
        tips.setArrowWidth(20);
        tips.setArrowHeight(10);
        View content = new View(activity);
        content.setMinimumWidth(200);
        content.setMinimumHeight(80);
        tips.addView(content);

        // The arrow adds its height, 10, on the side it points from. TOP and BOTTOM give 80 + 10 =
        // 90 tall, and LEFT and RIGHT give 200 + 10 = 210 wide. The tip sits mid-edge, at x 200 /
        // 2 = 100 or at y 80 / 2 = 40.
        int[][] expected = {
                // gravity, width, height, content left, top, arrow tip x, y
                {Gravity.TOP, 200, 90, 0, 10, 100, 0},
                {Gravity.BOTTOM, 200, 90, 0, 0, 100, 90},
                {Gravity.LEFT, 210, 80, 10, 0, 0, 40},
                {Gravity.RIGHT, 210, 80, 0, 0, 210, 40},
        };
        for (int[] e : expected) {
            tips.setArrowGravity(e[0]);
            // Unspecified specs let the content's minimum size drive the measurement, so every
            // expected size follows from 200 by 80 alone.
            tips.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            tips.layout(0, 0, tips.getMeasuredWidth(), tips.getMeasuredHeight());
            assertEquals(e[1], tips.getMeasuredWidth());
            assertEquals(e[2], tips.getMeasuredHeight());
            assertEquals(e[3], content.getLeft());
            assertEquals(e[4], content.getTop());
            assertEquals(new PointF(e[5], e[6]), tips.getArrowTopPoint());
        }
        // Gravity is still RIGHT from the last row, so an offset of 15 moves the tip along y from
        // 40 to 55. No new layout happens before the check.
        tips.setArrowOffset(15);
        assertEquals(new PointF(210, 55), tips.getArrowTopPoint());
    }

    @Test
    public void contentSizeIsTheLaidOutSizeOfWidthLimitedContent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BbkTipsLayout tips = new BbkTipsLayout(activity);
        TextView content = new TextView(activity);
        content.setText("A tip whose text is wider than the room it is given");
        tips.addView(content);
        // Caps the width at 30 so the long text must fit a narrow space. The content size must
        // then match what the child was actually laid out at.
        tips.measure(View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
        tips.layout(0, 0, tips.getMeasuredWidth(), tips.getMeasuredHeight());
        Size laidOut = new Size(content.getWidth(), content.getHeight());

        assertEquals(laidOut, tips.getContentSize());
        assertEquals(laidOut, new Size(content.getMeasuredWidth(), content.getMeasuredHeight()));
    }
}
