/*
 * Puts a time picker style behind a FrameLayout. The four-argument constructor creates a
 * VigourTimePickerDelegate, and every public setter, getter and state call goes through it.
 * AbstractTimePickerDelegate lists what such a delegate provides and holds the shared picker,
 * context, first locale and listeners. Its SavedState carries the time, the 24-hour flag and the
 * visible dial through saving and restoring. Enabled state is set on both the frame and the
 * delegate, but read only from the delegate.
 */
package com.galsanex.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * A time picker: a clock face with a header, or keyboard fields, as drawn by
 * VigourTimePickerDelegate, which gets every public call.
 */
public class VTimePicker extends FrameLayout {
    /**
     * Created in the constructor and never replaced, so every call reaches the same delegate.
     */
    private final AbstractTimePickerDelegate delegate;

    public interface OnTimeChangedListener {
        void onTimeChanged(VTimePicker view, int hourOfDay, int minute);
    }

    public VTimePicker(Context context) {
        // The shorter constructors pass null attributes and 0 styles down to the four-argument
        // one.
        this(context, null);
    }

    public VTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public VTimePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        delegate = new VigourTimePickerDelegate(this, context, attrs, defStyleAttr, defStyleRes);
    }

    /** The locale's AM and PM words. */
    static String[] getAmPmStrings(Context context) {
        // Uses the first configured locale, as the delegate's locale field does.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        // DateFormatSymbols gives the AM word at index 0 and the PM word at index 1, the order
        // VTextInputTimePickerView reads them in.
        return new DateFormatSymbols(locale).getAmPmStrings();
    }

    public void setHour(int hour) {
        delegate.setHour(hour);
    }

    public int getHour() {
        return delegate.getHour();
    }

    public void setMinute(int minute) {
        delegate.setMinute(minute);
    }

    public int getMinute() {
        return delegate.getMinute();
    }

    public void setIs24HourView(boolean is24HourView) {
        delegate.setIs24Hour(is24HourView);
    }

    public boolean is24HourView() {
        return delegate.is24Hour();
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        // Writes the delegate's primary listener field directly; the secondary one is left as it
        // is.
        delegate.timeChangedListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The frame's own flag is set too, though isEnabled below answers from the delegate.
        super.setEnabled(enabled);
        delegate.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    @Override
    public int getBaseline() {
        return delegate.getBaseline();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The delegate wraps the frame's state, so restoring expects a BaseSavedState whose super
        // state belongs to the frame.
        return delegate.onSaveInstanceState(super.onSaveInstanceState());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state not made by a BaseSavedState subclass fails here with ClassCastException.
        BaseSavedState savedState = (BaseSavedState) state;
        // The frame's state is restored first, then the delegate reads its own fields.
        super.onRestoreInstanceState(savedState.getSuperState());
        delegate.onRestoreInstanceState(savedState);
    }

    /**
     * What a picker style implements; VTimePicker hands its calls on to it.
     */
    abstract static class AbstractTimePickerDelegate {
        protected final VTimePicker picker;
        protected final Context pickerContext;
        protected final Locale locale;
        protected OnTimeChangedListener timeChangedListener;
        protected OnTimeChangedListener secondaryTimeChangedListener;

        AbstractTimePickerDelegate(VTimePicker delegator, Context context) {
            picker = delegator;
            pickerContext = context;
            // Read once at construction, so a later locale change is not picked up by this
            // delegate.
            locale = context.getResources().getConfiguration().getLocales().get(0);
        }

        public abstract void setTime(int hour, int minute);

        public abstract void setHour(int hour);

        public abstract int getHour();

        public abstract void setMinute(int minute);

        public abstract int getMinute();

        public abstract void setIs24Hour(boolean is24Hour);

        public abstract boolean is24Hour();

        public abstract void setEnabled(boolean enabled);

        public abstract boolean isEnabled();

        public abstract int getBaseline();

        public abstract Parcelable onSaveInstanceState(Parcelable superState);

        public abstract void onRestoreInstanceState(Parcelable state);

        public abstract View getHourView();

        public abstract View getMinuteView();

        public abstract View getAmView();

        public abstract View getPmView();

        /**
         * The picker's time, its mode and the dial showing (0 hours, 1 minutes).
         */
        static class SavedState extends View.BaseSavedState {
            private final int hour;
            private final int minute;
            private final boolean is24Hour;
            private final int currentItemShowing;

            SavedState(Parcelable superState, int hour, int minute, boolean is24Hour,
                    int currentItemShowing) {
                super(superState);
                this.hour = hour;
                this.minute = minute;
                this.is24Hour = is24Hour;
                this.currentItemShowing = currentItemShowing;
            }

            /**
             * Reads fields in exactly the order writeToParcel writes them; changing one order
             * without the other mixes the values up.
             */
            private SavedState(Parcel in) {
                super(in);
                hour = in.readInt();
                minute = in.readInt();
                // The boolean travels as an int: 1 is true and any other value is false.
                is24Hour = in.readInt() == 1;
                currentItemShowing = in.readInt();
            }

            public int getHour() {
                return hour;
            }

            public int getMinute() {
                return minute;
            }

            public boolean is24HourMode() {
                return is24Hour;
            }

            public int getCurrentItemShowing() {
                return currentItemShowing;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                super.writeToParcel(dest, flags);
                dest.writeInt(hour);
                dest.writeInt(minute);
                dest.writeInt(is24Hour ? 1 : 0);
                dest.writeInt(currentItemShowing);
            }

            /**
             * Parcelable needs this static CREATOR so the platform can rebuild the state from a
             * parcel.
             */
            public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
                @Override
                public SavedState createFromParcel(Parcel in) {
                    return new SavedState(in);
                }

                @Override
                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            };
        }
    }
}
