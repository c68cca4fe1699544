/*
 * Draws a round dial for hours or minutes, with a hand and twelve labels, and maps touches on it
 * back to a value. onDraw and onTouchEvent both measure angles clockwise from twelve o'clock, at
 * 30 degrees per hour and 6 per minute. In 24-hour mode both use INNER_RING as the border between
 * the outer and inner hour rings. Touches go through select, which stores the value, vibrates on a
 * change and reports to the listener; the public setters only store and redraw.
 */
package com.galsanex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galsanex.util.MathUtils;
import com.galsanex.util.VibratorHelper;

/**
 * A clock face of hours (0) or minutes (1) with a hand on the selected value. In 24-hour mode the
 * hours 0..11 stand on the outer ring and 12..23 on the inner one. A touch selects the value under
 * it; lifting the finger from the hours moves on to the minutes (autoAdvance).
 */
public class VRadialTimePickerView extends View {
    /**
     * Fraction of the dial radius where the inner hour ring ends. With radius 300 px, inner labels
     * sit 0.6 * 300 * 0.8 = 144 px from the centre, and touches closer than 180 px pick 12..23.
     */
    private static final float INNER_RING = 0.6f;
    private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final VibratorHelper vibratorHelper;
    private int currentHour;
    private int currentMinute;
    private int amOrPm;
    private boolean is24Hour;
    private int currentItemShowing;
    private OnValueSelectedListener listener;

    public interface OnValueSelectedListener {
        void onValueSelected(int pickerType, int newValue, boolean autoAdvance);
    }

    public VRadialTimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        vibratorHelper = new VibratorHelper(context);
        facePaint.setColor(Color.rgb(0xE3, 0xEA, 0xF6));
        handPaint.setColor(Color.rgb(0x1E, 0x63, 0xC8));
        handPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        textPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnValueSelectedListener(OnValueSelectedListener listener) {
        this.listener = listener;
    }

    public void initialize(int hour, int minute, boolean is24Hour) {
        this.is24Hour = is24Hour;
        currentMinute = minute;
        setCurrentHour(hour);
    }

    public void setCurrentHour(int hour) {
        currentHour = hour;
        // amOrPm always follows the hour: 9 gives 0 and 21 gives 1.
        amOrPm = hour < 12 ? 0 : 1;
        invalidate();
    }

    public int getCurrentHour() {
        return currentHour;
    }

    public void setCurrentMinute(int minute) {
        currentMinute = minute;
        invalidate();
    }

    public int getCurrentMinute() {
        return currentMinute;
    }

    /** Moves the hour to the other half of the day; false when it is already there. */
    public boolean setAmOrPm(int amOrPm) {
        if (this.amOrPm == amOrPm) {
            return false;
        }
        this.amOrPm = amOrPm;
        // Keeps the hour's position on the face: 9 moved to PM gives 9 + 12 = 21, and 21 moved to
        // AM gives 9.
        currentHour = currentHour % 12 + 12 * amOrPm;
        invalidate();
        return true;
    }

    public int getAmOrPm() {
        return amOrPm;
    }

    public void setCurrentItemShowing(int index, boolean animate) {
        currentItemShowing = index;
        invalidate();
    }

    public int getCurrentItemShowing() {
        return currentItemShowing;
    }

    private float radius() {
        // The dial fits the shorter side of the view.
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = radius();
        float innerRadius = MathUtils.lerp(0f, radius, INNER_RING);
        canvas.drawCircle(cx, cy, radius, facePaint);
        boolean hours = currentItemShowing == 0;
        int selected = hours ? currentHour : currentMinute;
        boolean inner = hours && is24Hour && selected >= 12;
        // 0.8 of the ring radius is also the label distance used below, so the circle at the
        // hand's end lands on the selected label.
        float handLength = (inner ? innerRadius : radius) * 0.8f;
        // Subtracting 90 turns canvas angle 0, which points right, to twelve o'clock. Hour 9 gives
        // 270 - 90 = 180 degrees, pointing left; minute 41 gives 246 - 90 = 156.
        double handAngle = Math.toRadians((hours ? selected % 12 * 30 : selected * 6) - 90);
        float handX = cx + (float) Math.cos(handAngle) * handLength;
        float handY = cy + (float) Math.sin(handAngle) * handLength;
        canvas.drawLine(cx, cy, handX, handY, handPaint);
        canvas.drawCircle(handX, handY, textPaint.getTextSize(), handPaint);
        for (int i = 0; i < 12; i++) {
            double angle = Math.toRadians(i * 30 - 90);
            // In 12-hour mode position 0 reads 12; minutes are labelled every fifth value, from 00
            // to 55.
            String label = hours ? Integer.toString(is24Hour || i != 0 ? i : 12) : String.format("%02d", i * 5);
            drawLabel(canvas, label, cx, cy, angle, radius * 0.8f);
            if (hours && is24Hour) {
                drawLabel(canvas, Integer.toString(i + 12), cx, cy, angle, innerRadius * 0.8f);
            }
        }
    }

    private void drawLabel(Canvas canvas, String label, float cx, float cy, double angle, float distance) {
        float x = cx + (float) Math.cos(angle) * distance;
        // ascent is negative, so subtracting half of ascent + descent centres the text vertically
        // on the point.
        float y = cy + (float) Math.sin(angle) * distance - (textPaint.ascent() + textPaint.descent()) / 2;
        canvas.drawText(label, x, y, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP) {
            // Other actions, such as a cancel, are consumed without selecting anything.
            return true;
        }
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        // Degrees clockwise from twelve o'clock.
        double degrees = (Math.toDegrees(Math.atan2(dy, dx)) + 450) % 360;
        boolean autoAdvance = action == MotionEvent.ACTION_UP;
        if (currentItemShowing == 0) {
            // Rounds to the nearest hour: 345 degrees gives round(11.5) = 12, which % 12 wraps to
            // 0.
            int hour = (int) Math.round(degrees / 30) % 12;
            if (is24Hour) {
                hour += Math.hypot(dx, dy) < radius() * INNER_RING ? 12 : 0;
            } else {
                // In 12-hour mode a touch keeps the current half of the day.
                hour += 12 * amOrPm;
            }
            select(0, hour, autoAdvance);
        } else {
            // Minutes never auto-advance. 357 degrees rounds to 60, which wraps to 0.
            select(1, (int) Math.round(degrees / 6) % 60, false);
        }
        return true;
    }

    private void select(int pickerType, int value, boolean autoAdvance) {
        // Compared before the setter below overwrites the current value.
        boolean changed = value != (pickerType == 0 ? currentHour : currentMinute);
        if (pickerType == 0) {
            setCurrentHour(value);
        } else {
            setCurrentMinute(value);
        }
        if (changed) {
            vibratorHelper.triggerVibratorPro();
        }
        // Lifting the finger is reported even when the hour is unchanged, so the owner can still
        // move on to the minutes.
        if ((changed || autoAdvance) && listener != null) {
            listener.onValueSelected(pickerType, value, autoAdvance);
        }
    }
}
