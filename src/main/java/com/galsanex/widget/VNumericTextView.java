/*
 * Shows an int padded to the width of maxValue and turns digit keys into a new value while the
 * view has focus. onKeyDown appends each digit to typedValue, and restarts from that digit when
 * the field's width or maxValue would be passed. It stores the result with setValue only once it
 * reaches minValue, then tells the listener whether the digit was accepted and whether the entry
 * is complete. onFocusChanged clears the typed state, so each focus starts a fresh entry.
 */
package com.galsanex.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.Locale;

/**
 * A header field showing one number of a range. Digits typed while it has focus build a new value,
 * handed to the OnDigitEnteredListener after each digit.
 */
public class VNumericTextView extends TextView {
    /**
     * With the default 0..99 range, maxDigits is 2.
     */
    private int minValue = 0;
    private int maxValue = 99;
    private int value;
    private boolean showLeadingZeroes = true;
    /** Digits typed since the view gained focus, and the value they make. */
    private int typedCount;
    private int typedValue;
    private OnDigitEnteredListener listener;

    public interface OnDigitEnteredListener {
        void onDigitEntered(VNumericTextView view, int value, boolean moveNext, boolean clearFocus);
    }

    public VNumericTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    public void setRange(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        updateText();
    }

    public void setShowLeadingZeroes(boolean showLeadingZeroes) {
        this.showLeadingZeroes = showLeadingZeroes;
        updateText();
    }

    public void setValue(int value) {
        this.value = value;
        updateText();
    }

    public int getValue() {
        return value;
    }

    public void setOnDigitEnteredListener(OnDigitEnteredListener listener) {
        this.listener = listener;
    }

    private int maxDigits() {
        // Width in digits of maxValue: 12 or 59 give 2, and 9 gives 1. It sets both the zero
        // padding and the typing limit.
        return Integer.toString(maxValue).length();
    }

    private void updateText() {
        // With leading zeroes and maxValue 59, value 7 shows as "07"; without them it shows as
        // "7".
        setText(String.format(Locale.getDefault(), showLeadingZeroes ? "%0" + maxDigits() + "d" : "%d", value));
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Runs on gaining and on losing focus, so digits typed before never join a later entry.
        typedCount = 0;
        typedValue = 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode < KeyEvent.KEYCODE_0 || keyCode > KeyEvent.KEYCODE_9) {
            return super.onKeyDown(keyCode, event);
        }
        int newValue = typedValue * 10 + (keyCode - KeyEvent.KEYCODE_0);
        // Range 1..12: typing 1 then 3 gives 13 > 12, so the entry restarts as 3.
        if (typedCount >= maxDigits() || newValue > maxValue) {
            // Past the field's digits or range: start over with this digit.
            typedCount = 0;
            newValue = keyCode - KeyEvent.KEYCODE_0;
        }
        typedValue = newValue;
        typedCount++;
        // Below minValue the digit is kept for the next one but value stays. In range 1..12,
        // typing 0 leaves value unchanged, and a following 9 gives 9.
        boolean accepted = typedValue >= minValue;
        if (accepted) {
            setValue(typedValue);
        }
        // Complete when no further digit could stay in range. In range 0..23 a first 3 is complete
        // because 30 > 23, but a first 2 is not because 20 <= 23.
        boolean complete = typedCount >= maxDigits() || typedValue * 10 > maxValue;
        if (listener != null) {
            // Passes value, which is still the previous one when the digit was not accepted.
            listener.onDigitEntered(this, value, accepted, complete);
        }
        return true;
    }
}
