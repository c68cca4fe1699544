/*
 * Edits the time as text in two fields plus an AM/PM radio group, and reports each valid entry to
 * the listener. updateTextInputValues writes the picker's values in with updating set, so
 * FieldWatcher and the radio listener ignore those writes. After that, each typed change is
 * parsed, checked against is24Hour and hourFormatStartsAtZero, and sent. Hours pass through
 * toHourOfDay, which reads the checked AM/PM button, so the mode flags come from the last
 * updateTextInputValues call.
 */
package com.galsanex.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.vigour.funtouchui.R;

/**
 * The keyboard mode of the time picker: hour and minute fields, the separator between them and
 * an AM/PM choice. Valid typed values go to the Listener: 0 the hour of day, 1 the minute, 2 AM (0)
 * or PM (1).
 */
public class VTextInputTimePickerView extends LinearLayout {
    private final EditText hourText;
    private final EditText minuteText;
    private final TextView separatorView;
    private final RadioGroup amPmGroup;
    private boolean is24Hour;
    private boolean hourFormatStartsAtZero;
    /** Set while the fields are written from the picker, so the writes are not taken as typing. */
    private boolean updating;
    private Listener listener;

    public interface Listener {
        void onValueChanged(int pickerType, int newValue);
    }

    public VTextInputTimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.time_picker_text_input_vigour, this);
        hourText = findViewById(R.id.input_hour);
        minuteText = findViewById(R.id.input_minute);
        separatorView = findViewById(R.id.input_separator);
        amPmGroup = findViewById(R.id.input_ampm);
        String[] amPmStrings = VTimePicker.getAmPmStrings(context);
        ((RadioButton) findViewById(R.id.input_am)).setText(amPmStrings[0]);
        ((RadioButton) findViewById(R.id.input_pm)).setText(amPmStrings[1]);

        hourText.addTextChangedListener(new FieldWatcher() {
            @Override
            void onValue(int hour) {
                // Accepted typed hours are 1..12 or 0..11 in 12-hour mode, and 1..24 or 0..23 in
                // 24-hour mode.
                int min = hourFormatStartsAtZero ? 0 : 1;
                int max = (is24Hour ? 23 : 11) + min;
                if (hour >= min && hour <= max) {
                    listener.onValueChanged(0, toHourOfDay(hour));
                }
            }
        });
        minuteText.addTextChangedListener(new FieldWatcher() {
            @Override
            void onValue(int minute) {
                // Minutes above 59 are not reported, though the field keeps the text.
                if (minute <= 59) {
                    listener.onValueChanged(1, minute);
                }
            }
        });
        amPmGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (!updating && listener != null) {
                // Only type 2 is sent; the hour already reported is not re-sent for the other half
                // of the day.
                listener.onValueChanged(2, checkedId == R.id.input_pm ? 1 : 0);
            }
        });
    }

    /** Calls onValue with each whole number typed into a field. */
    private abstract class FieldWatcher implements TextWatcher {
        abstract void onValue(int value);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text, as while a field is cleared before retyping, is not reported.
            if (!updating && listener != null && s.length() > 0) {
                try {
                    onValue(Integer.parseInt(s.toString()));
                } catch (NumberFormatException e) {
                    // not a number: nothing to tell
                }
            }
        }
    }

    private int toHourOfDay(int localizedHour) {
        int hourOfDay = localizedHour;
        // In a 1-based format the top hour means midnight: 12 in 12-hour mode, or 24 in 24-hour
        // mode, becomes 0.
        if (!hourFormatStartsAtZero && localizedHour == (is24Hour ? 24 : 12)) {
            hourOfDay = 0;
        }
        // Typing 10 with PM checked gives 22; typing 12 with PM gives 0 + 12 = 12.
        if (!is24Hour && amPmGroup.getCheckedRadioButtonId() == R.id.input_pm) {
            hourOfDay += 12;
        }
        return hourOfDay;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setHourFormat(int maxCharLength) {
        // Both fields get the same length limit.
        hourText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxCharLength)});
        minuteText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxCharLength)});
    }

    public void updateTextInputValues(int localizedHour, int minute, int amOrPm, boolean is24Hour,
            boolean hourFormatStartsAtZero, boolean hourFieldActivated, boolean minuteFieldActivated) {
        // Stored before the writes below, so later typing is checked against the new mode.
        this.is24Hour = is24Hour;
        this.hourFormatStartsAtZero = hourFormatStartsAtZero;
        updating = true;
        hourText.setText(Integer.toString(localizedHour));
        minuteText.setText(String.format("%02d", minute));
        // check also fires the checked-change listener, which the updating flag silences.
        amPmGroup.check(amOrPm == 0 ? R.id.input_am : R.id.input_pm);
        updating = false;
        // 24-hour mode has no AM/PM choice.
        amPmGroup.setVisibility(is24Hour ? View.GONE : View.VISIBLE);
        hourText.setActivated(hourFieldActivated);
        minuteText.setActivated(minuteFieldActivated);
    }

    public void updateSeparator(String separator) {
        separatorView.setText(separator);
    }
}
