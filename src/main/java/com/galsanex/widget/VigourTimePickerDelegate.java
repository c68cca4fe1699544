/*
 * Drives a time picker that shows the chosen hour and minute in a header, lets the user set them
 * on a radial clock or type them into a text-input view, and switches between the two with an
 * animated transition. The constructor inflates the layout into the picker and wires the click,
 * focus, digit and value listeners, then calls setTimeFields, which goes through refreshAll to
 * push currentHour and currentMinute to the header, the radial clock and the input view. Later
 * changes from any source go through setHourFromPicker or setMinuteFromPicker, whose source
 * argument keeps a value from being pushed back to the view that produced it. getHour and
 * getMinute read their values back from the radial picker. Listener notification, accessibility
 * announcements, and the locale's hour pattern, separator and AM/PM position are handled along
 * with these updates.
 */
package com.galsanex.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.icu.text.DecimalFormatSymbols;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.TtsSpan;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vigour.funtouchui.R;

import java.util.Calendar;

/**
 * pickerContext, picker, locale, timeChangedListener and secondaryTimeChangedListener are not
 * declared here, so they are inherited from the delegate base and used throughout.
 */
class VigourTimePickerDelegate extends VTimePicker.AbstractTimePickerDelegate {

    private static final int[] TEXT_COLOR_ATTRS = {
            android.R.attr.textColor
    };

    private static final int[] DISABLED_ALPHA_ATTRS = {
            android.R.attr.disabledAlpha
    };

    private final View timeHeader;
    
    private final TextView headerTopLabel;
    private final VNumericTextView hoursView;
    private final TextView separatorView;
    private final VNumericTextView minutesView;
    private final View amPmLayout;
    private final RadioButton amButton;
    private final RadioButton pmButton;
    private final VRadialTimePickerView radialPicker;

    private final VTextInputTimePickerView inputModeView;

    /**
     * Spoken when the hours field is selected. minutesDescription is spoken for minutes, and is
     * also appended after the hour when the radial clock auto-advances from hours to minutes.
     */
    private final String hoursDescription;

    private final String minutesDescription;
    private final Calendar calendar;
    /**
     * True when hours are shown as 0–23 and the AM/PM buttons are hidden. It is set by
     * setTimeFields and setIs24Hour, and starts false, so the constructor begins in 12-hour mode.
     */
    private boolean is24Hour;
    /**
     * True when the locale's hour letter is H or K, which count from 0. With h or k, which count
     * from 1, toDisplayHour maps hour 0 to 12 or 24.
     */
    private boolean hourPatternIs24;
    private boolean showLeadingZeroes;
    /**
     * Absolute hour the views were last set to. AM/PM is derived as currentHour < 12, so 0–23 is
     * expected. The setters compare new values against it, so setting the same hour twice does
     * nothing.
     */
    private int currentHour;

    private int currentMinute;
    /**
     * Mode flag for toggleInputMode: true while the radial clock is shown and false in text-input
     * mode. It is flipped before the animations start, so the animator listeners below read the
     * mode being switched to, not the one being left.
     */
    private boolean radialShowing = true;
    private boolean enabled = true;
    
    private String keyboardDescription;
    private String clockDescription;

    /**
     * Whether the AM/PM label is currently aligned at the start.
     */
    private boolean amPmStartAligned = false;

    /**
     * Whether our am/pm label is on top of the header.
     */
    private boolean amPmAboveHeader = false;

    /**
     * Set to true only after all listeners are wired in the constructor. Radial selections made
     * before that never auto-advance to minutes or announce the hour.
     */
    private boolean ready;

    private ImageButton toggleModeButton;

    /**
     * Kept as fields so toggleInputMode can tell whether the previous transition is still running.
     * Each toggle replaces them with new animator instances.
     */
    ObjectAnimator headerSlideAnimator;
    ObjectAnimator inputFadeInAnimator;
    ObjectAnimator radialFadeAnimator;

    ObjectAnimator timeHeaderFadeAnimator;

    ObjectAnimator labelFadeAnimator;
    ObjectAnimator labelSlideAnimator;

    ObjectAnimator inputSlideAnimator;
    /**
     * Last text and field spoken by announceTime, so the same value in the same field is not
     * announced twice in a row.
     */
    private CharSequence lastAnnouncedText;
    private boolean lastAnnouncedIsHour;
    /**
     * Read from a dimension resource in the constructor; it is part of the slide distance in
     * toggleInputMode.
     */
    private int radialTopMargin;
    /**
     * Holds 3 dp until the constructor converts it to pixels with dpToPx. inputOffset gets no
     * conversion and is used directly as pixels.
     */
    private int labelSpacing = 3;
    private int inputOffset = 2;

    /**
     * Shows the prompt label as the input-mode fade-in starts, and hides it once the fade-out back
     * to radial mode ends. The label is therefore INVISIBLE, not just transparent, while the clock
     * is up.
     */
    private Animator.AnimatorListener headerLabelListener =  new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            if (!radialShowing) {
                headerTopLabel.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (radialShowing) {
                headerTopLabel.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * Shows the time header and activates the hours field only for radial mode. When switching to
     * input mode, hours is deactivated at the start and the header is hidden 50 ms after its slide
     * ends.
     */
    private Animator.AnimatorListener timeHeaderListener =  new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            if (radialShowing) {
                timeHeader.setVisibility(View.VISIBLE);
            } else {
                hoursView.setActivated(false);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!radialShowing) {
                timeHeader.postDelayed(new Runnable(){
                    public void run(){
                        timeHeader.setVisibility(View.INVISIBLE);
                    }
                }, 50);
            } else {
                hoursView.setActivated(true);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * Makes the radial clock visible before it fades in, and sets it to INVISIBLE after it has
     * faded out for input mode.
     */
    private Animator.AnimatorListener radialListener =  new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            if (radialShowing) {
                radialPicker.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!radialShowing) {
                radialPicker.setVisibility(View.INVISIBLE);
            }

        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * Makes the input view visible at the start of every animation it is attached to, and leaves
     * it INVISIBLE at the end only when returning to radial mode. On the return path it is
     * attached to both input animators, so it fires for each.
     */
    private Animator.AnimatorListener inputListener =  new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            inputModeView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (radialShowing) {
                inputModeView.setVisibility(View.INVISIBLE);
            } else {
                inputModeView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    private PathInterpolator motionInterpolator;
    private PathInterpolator fadeOutInterpolator;
    private PathInterpolator fadeInInterpolator;

    /**
     * Switches between radial and text-input modes by playing six animators together. The header
     * and the prompt label slide down by radialTranslation while the input view slides across the
     * same span from above. A tap while a previous transition is still running is ignored.
     */
    private void toggleInputMode(){

        // Slide distance for the header and the label. For example, a 100 px header, a 40 px
        // radialTopMargin and a 6 px labelSpacing give 100 + 40 - 6 = 134 px.
        int radialTranslation = timeHeader.getHeight() + radialTopMargin - labelSpacing;

        // Checked before anything new is created, so a second tap mid-transition returns instead
        // of restarting the animations from partial positions.
        boolean isAnimating = headerSlideAnimator != null && headerSlideAnimator.isRunning() ||
                inputFadeInAnimator != null && inputFadeInAnimator.isRunning() ||
                (radialFadeAnimator != null && headerSlideAnimator.isRunning());

        if (isAnimating){
            return;
        }


        // Radial to input. The prompt label fades in while sliding down, the header slides down,
        // the clock fades out, and the input view fades in while sliding. With the 134 px example
        // the input view slides from -136 to -2 px.
        if (radialShowing){
            radialShowing = false;

            labelFadeAnimator = ObjectAnimator.ofFloat(headerTopLabel, "alpha", 0f, 1f);
            labelSlideAnimator = ObjectAnimator.ofFloat(headerTopLabel, "translationY",
                    0, radialTranslation);
            timeHeaderFadeAnimator = ObjectAnimator.ofFloat(timeHeader, "alpha", 1f, 0f);
            headerSlideAnimator = ObjectAnimator.ofFloat(timeHeader, "translationY", 0,
                    radialTranslation);
            radialFadeAnimator = ObjectAnimator.ofFloat(radialPicker, "alpha", 1f, 0f);
            inputFadeInAnimator = ObjectAnimator.ofFloat(inputModeView, "alpha", 0f, 1f);

            inputSlideAnimator = ObjectAnimator.ofFloat(inputModeView, "translationY",
                    -radialTranslation - inputOffset, -inputOffset);

            if (labelFadeAnimator.isRunning() || headerSlideAnimator.isRunning() ||
                    radialFadeAnimator.isRunning() || inputFadeInAnimator.isRunning() ||
                    labelSlideAnimator.isRunning() || inputSlideAnimator.isRunning()){
                return;
            }

            // Slides last 500 ms and fades last 250 ms, so every fade ends halfway through the
            // motion.
            labelSlideAnimator.setDuration(500);
            labelSlideAnimator.setInterpolator(motionInterpolator);

            labelFadeAnimator.addListener(headerLabelListener);

            labelFadeAnimator.setDuration(250);
            labelFadeAnimator.setInterpolator(fadeInInterpolator);


            timeHeaderFadeAnimator.setDuration(250);
            timeHeaderFadeAnimator.setInterpolator(fadeInInterpolator);

            headerSlideAnimator.addListener(timeHeaderListener);
            headerSlideAnimator.setDuration(500);
            headerSlideAnimator.setInterpolator(motionInterpolator);

            inputSlideAnimator.addListener(inputListener);
            inputSlideAnimator.setDuration(500);
            inputSlideAnimator.setInterpolator(motionInterpolator);

            inputFadeInAnimator.setDuration(250);
            inputFadeInAnimator.setInterpolator(fadeInInterpolator);


            radialFadeAnimator.addListener(radialListener);
            radialFadeAnimator.setDuration(250);
            radialFadeAnimator.setInterpolator(fadeOutInterpolator);

            // playTogether starts all six animators at once. Any staggering comes only from the
            // durations and from the start delay set in the other branch.
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(labelSlideAnimator, labelFadeAnimator, headerSlideAnimator,
                    inputFadeInAnimator, inputSlideAnimator, radialFadeAnimator);
            animatorSet.start();

            // The button now offers the way back, so it shows the clock icon and the clock
            // description.
            toggleModeButton.setImageResource(R.drawable.vigour_ic_btn_clock);
            toggleModeButton.setContentDescription(clockDescription);

        } else {

            // Input to radial: the same movements reversed. updateInputView runs afterwards so the
            // input view holds the current time while it is hidden.
            radialShowing = true;
            labelFadeAnimator = ObjectAnimator.ofFloat(headerTopLabel, "alpha", 1f, 0f);
            labelFadeAnimator.addListener(headerLabelListener);
            labelFadeAnimator.setDuration(250);
            labelFadeAnimator.setInterpolator(fadeInInterpolator);

            labelSlideAnimator = ObjectAnimator.ofFloat(headerTopLabel, "translationY",
                    radialTranslation, 0);
            labelSlideAnimator.setDuration(500);
            labelSlideAnimator.setInterpolator(motionInterpolator);

            headerSlideAnimator = ObjectAnimator.ofFloat(timeHeader, "translationY",
                    radialTranslation, 0);
            headerSlideAnimator.addListener(timeHeaderListener);
            headerSlideAnimator.setDuration(500);
            headerSlideAnimator.setInterpolator(motionInterpolator);

            radialFadeAnimator = ObjectAnimator.ofFloat(radialPicker, "alpha", 0f, 1f);
            radialFadeAnimator.addListener(radialListener);
            radialFadeAnimator.setDuration(250);
            radialFadeAnimator.setInterpolator(fadeOutInterpolator);
            // The delay starts the clock fade-in at 250 ms, when the 250 ms fade-out of the input
            // view ends, so the two never overlap.
            radialFadeAnimator.setStartDelay(250);

            inputSlideAnimator = ObjectAnimator.ofFloat(inputModeView, "translationY",
                    -inputOffset, -radialTranslation - inputOffset);
            inputSlideAnimator.addListener(inputListener);
            inputSlideAnimator.setDuration(500);
            inputSlideAnimator.setInterpolator(motionInterpolator);

            inputFadeInAnimator = ObjectAnimator.ofFloat(inputModeView, "alpha", 1f, 0f);
            inputFadeInAnimator.addListener(inputListener);
            inputFadeInAnimator.setDuration(250);
            inputFadeInAnimator.setInterpolator(fadeInInterpolator);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(labelFadeAnimator, labelSlideAnimator, headerSlideAnimator,
                    radialFadeAnimator, inputFadeInAnimator, inputSlideAnimator);
            animatorSet.start();

            // The button returns to offering keyboard input, with the matching icon and
            // description.
            toggleModeButton.setImageResource(R.drawable.vigour_ic_btn_keyboard_key);
            toggleModeButton.setContentDescription(keyboardDescription);
            updateInputView();

            // Hides any soft keyboard opened while typing in the input view. This is skipped if
            // the service is unavailable.
            InputMethodManager imm = pickerContext.getSystemService(InputMethodManager.class);
            if (imm != null) {
                imm.hideSoftInputFromWindow(picker.getWindowToken(), 0);
            }
        }
    }

    /**
     * Converts dp to pixels with the system display density, rounding half up. At density 2.0, 3
     * dp gives (int) 6.5 = 6 px. At 2.75 it gives (int) 8.75 = 8 px.
     */
    private int dpToPx(int dp){
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5f);
    }
    /**
     * Callback for updates from the radial picker.
     */
    private final VRadialTimePickerView.OnValueSelectedListener radialValueListener =
            new VRadialTimePickerView.OnValueSelectedListener() {
                @Override
                public void onValueSelected(int pickerType, int newValue, boolean autoAdvance) {
                    // valueChanged is worked out before the setter runs, so the listener call at
                    // the end fires only when the hour or minute differs from what getHour or
                    // getMinute reported.
                    boolean valueChanged = false;
                    // Picker type: 0 for hours, 1 for minutes.
                    switch (pickerType) {
                        case 0:

                            valueChanged = getHour() != newValue;
                            // When a ready picker auto-advances after an hour pick, the hour is
                            // not announced alone. The picker moves to minutes and speaks the
                            // display hour followed by the minutes prompt. For example, hour 15 in
                            // 12-hour mode is spoken as "3. " plus minutesDescription.
                            final boolean announce = ready && autoAdvance;
                            setHourFromPicker(newValue, 1, !announce, true);
                            if (announce) {
                                selectPicker(1, true, false);
                                final int hour = toDisplayHour(newValue);
                                picker.announceForAccessibility(hour + ". " + minutesDescription);
                            }
                            break;
                        case 1:
                            valueChanged = getMinute() != newValue;
                            // Source 1 keeps the radial clock from being sent back the value it
                            // just produced.
                            setMinuteFromPicker(newValue, 1, true);
                            break;
                    }

                    if (timeChangedListener != null && valueChanged) {
                        timeChangedListener.onTimeChanged(picker, getHour(), getMinute());
                    }
                }
            };

    /**
     * Callback for updates from the input-based picker.
     */
    private final VTextInputTimePickerView.Listener inputValueListener =
            new VTextInputTimePickerView.Listener() {
                // Source 2 keeps the text-input view from being overwritten while the user types.
                // Hour changes skip the spoken announcement, and AM/PM goes through onAmPmSelected
                // just like the header buttons.
                @Override
                public void onValueChanged(int pickerType, int newValue) {
                    // Picker type: 0 for hours, 1 for minutes, 2 for AM/PM.
                    switch (pickerType) {
                        case 0:
                            setHourFromPicker(newValue, 2, false, true);
                            break;
                        case 1:
                            setMinuteFromPicker(newValue, 2, true);
                            break;
                        case 2:
                            onAmPmSelected(newValue);
                            break;
                    }
                }
            };

    /**
     * Callback for numeric text views.
     */
    private final VNumericTextView.OnDigitEnteredListener digitEnteredListener =
            new VNumericTextView.OnDigitEnteredListener() {
                @Override
                public void onDigitEntered(VNumericTextView view, int value, boolean moveNext,
                                     boolean clearFocus) {
                    // Commits digits typed into a header field. Any pending delayed commit for
                    // that field is cancelled first, so only the latest value is committed. Views
                    // other than the two header fields are ignored.
                    final Runnable commitCallback;
                    final View nextFocus;
                    if (view == hoursView) {
                        commitCallback = commitHoursRunnable;
                        // Focus moves on to minutes only if hours had focus. Minutes has no next
                        // field.
                        nextFocus = view.isFocused() ? minutesView : null;
                    } else if (view == minutesView) {
                        commitCallback = commitMinutesRunnable;
                        nextFocus = null;
                    } else {
                        return;
                    }

                    // Commit the current field's value.
                    view.removeCallbacks(commitCallback);
                    // If moveNext is false, the cancelled commit is not rescheduled, so nothing is
                    // committed for this digit.
                    if (moveNext) {
                        // With clearFocus, the value is committed at once and focus moves on.
                        // Otherwise the commit runs 2000 ms after the last digit, and each further
                        // digit restarts that wait.
                        if (clearFocus) {
                            // Commit value immediately and move focus to the next field.
                            commitCallback.run();
                            if (nextFocus != null) {
                                nextFocus.requestFocus();
                            }
                        } else {
                            // In a moment, commit value.
                            view.postDelayed(commitCallback, 2000);
                        }
                    }
                }
            };

    /**
     * Goes through setHour, so a committed hours value updates the radial clock and the input view
     * and notifies the listeners. The value is whatever hoursView currently holds.
     */
    private final Runnable commitHoursRunnable = new Runnable() {
        @Override
        public void run() {
            setHour(hoursView.getValue());
        }
    };

    private final Runnable commitMinutesRunnable = new Runnable() {
        @Override
        public void run() {
            setMinute(minutesView.getValue());
        }
    };

    /**
     * Focus listener for the header labels.
     */
    private final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only gaining focus does anything. Each view id maps to the same action clickListener
            // uses, so moving focus to a field or an AM/PM button selects it just as a tap does,
            // followed by haptic feedback.
            if (!hasFocus) {
                return;
            }

            final int id = v.getId();
            if (id == R.id.am_label) {
                onAmPmSelected(0);
            } else if (id == R.id.pm_label) {
                onAmPmSelected(1);
            } else if (id == R.id.hours) {
                selectPicker(0, true, true);
            } else if (id == R.id.minutes) {
                selectPicker(1, true, true);
            }
            performHaptic();
        }
    };

    /**
     * Click listeners for the header labels.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping hours or minutes switches the radial clock to that field with animation and
            // announces it. Tapping AM or PM changes the half of the day.
            final int id = v.getId();
            if (id == R.id.am_label) {
                onAmPmSelected(0);
            } else if (id == R.id.pm_label) {
                onAmPmSelected(1);
            } else if (id == R.id.hours) {
                selectPicker(0, true, true);
            } else if (id == R.id.minutes) {
                selectPicker(1, true, true);
            }
            performHaptic();
        }
    };

    /** Forwards touch events to the child closest to the touch point. */
    private static class TouchForwardingListener implements View.OnTouchListener {

        /**
         * Child chosen on ACTION_DOWN. Every later event of the same gesture goes to it until UP
         * or CANCEL clears it.
         */
        private View targetChild;

        @Override
        public boolean onTouch(View targetView, MotionEvent event) {
            final int actionMasked = event.getActionMasked();
            switch (actionMasked) {
                // Only a down event picks a target. If the down found no child, or the host is not
                // a ViewGroup, the gesture is left unhandled.
                case MotionEvent.ACTION_DOWN:
                    if (targetView instanceof ViewGroup) {
                        targetChild = findClosestChild((ViewGroup) targetView,
                                (int) event.getX(), (int) event.getY());
                    } else {
                        targetChild = null;
                    }
                    break;
            }

            final View child = targetChild;
            if (child == null) {
                return false;
            }

            // Shifts the event into the child's coordinates. For example, a touch at x 120 in an
            // unscrolled parent, with the child's left edge at 100, reaches the child at x 20. The
            // offset is then undone because the caller still owns the event.
            final float offsetX = targetView.getScrollX() - child.getLeft();
            final float offsetY = targetView.getScrollY() - child.getTop();
            event.offsetLocation(offsetX, offsetY);
            final boolean handled = child.dispatchTouchEvent(event);
            event.offsetLocation(-offsetX, -offsetY);

            if (actionMasked == MotionEvent.ACTION_UP
                    || actionMasked == MotionEvent.ACTION_CANCEL) {
                targetChild = null;
            }
            return handled;
        }

        /**
         * Compares squared distances to each child's centre, which avoids a square root. The
         * strict comparison keeps the earliest child on ties, and a parent with no children yields
         * null.
         */
        private View findClosestChild(ViewGroup parent, int x, int y) {
            View closestChild = null;
            int closestDistance = Integer.MAX_VALUE;
            for (int i = 0, count = parent.getChildCount(); i < count; i++) {
                final View child = parent.getChildAt(i);
                final int distanceX = x - (child.getLeft() + child.getWidth() / 2);
                final int distanceY = y - (child.getTop() + child.getHeight() / 2);
                final int distance = distanceX * distanceX + distanceY * distanceY;
                if (closestDistance > distance) {
                    closestDistance = distance;
                    closestChild = child;
                }
            }
            return closestChild;
        }
    }

    /**
     * Relabels a header field's click action with a string resource, so accessibility services
     * describe what activating the field does.
     */
    private static class SelectActionAccessibilityDelegate extends View.AccessibilityDelegate {

        private final AccessibilityNodeInfo.AccessibilityAction selectAction;

        public SelectActionAccessibilityDelegate(Context context, int announce) {
            selectAction = new AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.ACTION_CLICK, context.getString(announce));
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            info.addAction(selectAction);
        }
    }

    /**
     * Order matters here. The listeners are attached before ready is set. updateHourFormat needs
     * hoursView and inputModeView to exist. setTimeFields runs last, once the calendar and every
     * view are in place, and at that point is24Hour is still false.
     */
    public VigourTimePickerDelegate(VTimePicker delegator, Context context, AttributeSet attrs,
                              int defStyleAttr, int defStyleRes) {
        super(delegator, context);

        // Read only for the layout resource and the header background, then recycled before the
        // remaining views are set up.
        final TypedArray a = pickerContext.obtainStyledAttributes(
                attrs, R.styleable.VTimePicker, defStyleAttr, defStyleRes);

        final LayoutInflater inflater = (LayoutInflater) pickerContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final Resources res = pickerContext.getResources();

        hoursDescription = res.getString(R.string.select_hours);
        minutesDescription = res.getString(R.string.select_minutes);
        final int layoutResourceId = a.getResourceId(
                R.styleable.VTimePicker_vigour_internalLayout, R.layout.time_picker_vigour);
        // Inflates straight into the picker. Child views are kept from saving their own state, so
        // the time is restored only through this delegate's SavedState.
        final View mainView = inflater.inflate(layoutResourceId, picker);
        mainView.setSaveFromParentEnabled(false);

        // Set up header views.
        timeHeader = mainView.findViewById(R.id.time_header);
        // Touches anywhere in the header are passed to the nearest of its direct children.
        timeHeader.setOnTouchListener(new TouchForwardingListener());

        headerTopLabel = mainView.findViewById(R.id.vigour_header_top_label);
        // The prompt text is looked up by name in the platform's android package at run time.
        int timePickerPromptId = context.getResources().getIdentifier("time_picker_prompt_label",
                "string", "android");
        headerTopLabel.setText(context.getResources().getString(timePickerPromptId));


        hoursView = mainView.findViewById(R.id.hours);
        hoursView.setOnClickListener(clickListener);
        hoursView.setOnFocusChangeListener(focusChangeListener);
        hoursView.setOnDigitEnteredListener(digitEnteredListener);
        hoursView.setAccessibilityDelegate(
                new SelectActionAccessibilityDelegate(context, R.string.select_hours));

        separatorView = mainView.findViewById(R.id.separator);

        minutesView = mainView.findViewById(R.id.minutes);
        minutesView.setOnClickListener(clickListener);
        minutesView.setOnFocusChangeListener(focusChangeListener);
        minutesView.setOnDigitEnteredListener(digitEnteredListener);
        minutesView.setAccessibilityDelegate(
                new SelectActionAccessibilityDelegate(context, R.string.select_minutes));
        // Minutes always run 0–59. The hours range depends on the locale and is set in
        // updateHourFormat.
        minutesView.setRange(0, 59);

        // Set up am/pm labels. Each label's minimum width is fixed to its
        // measured width.
        amPmLayout = mainView.findViewById(R.id.ampm_layout);
        // Touches in the AM/PM area go to whichever button is closer.
        amPmLayout.setOnTouchListener(new TouchForwardingListener());

        // Index 0 is the AM text and index 1 the PM text. toVerbatimSpan makes text-to-speech read
        // them as written.
        final String[] amPmStrings = VTimePicker.getAmPmStrings(context);
        amButton = amPmLayout.findViewById(R.id.am_label);
        amButton.setText(toVerbatimSpan(amPmStrings[0]));
        amButton.setOnClickListener(clickListener);
        // The buttons are measured once at their natural width, and that width is kept as their
        // minimum.
        fixMinWidth(amButton);

        pmButton = amPmLayout.findViewById(R.id.pm_label);
        pmButton.setText(toVerbatimSpan(amPmStrings[1]));
        pmButton.setOnClickListener(clickListener);
        fixMinWidth(pmButton);

        // hasValueOrEmpty is also true when the attribute is explicitly set to empty, so that case
        // reaches setBackground too.
        if (a.hasValueOrEmpty(R.styleable.VTimePicker_vigour_headerBackground)) {
            timeHeader.setBackground(a.getDrawable(R.styleable.VTimePicker_vigour_headerBackground));
        }

        a.recycle();

        // Set up radial picker view.
        radialPicker = mainView.findViewById(R.id.radial_picker);
        radialPicker.setOnValueSelectedListener(radialValueListener);

        // Set up text input picker view.
        inputModeView = mainView.findViewById(R.id.input_mode);
        inputModeView.setListener(inputValueListener);

        toggleModeButton = mainView.findViewById(R.id.toggle_mode);
        toggleModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleInputMode();
            }
        });

        ready = true;

        // Sets the hours range, the leading-zero setting and hourPatternIs24, which toDisplayHour
        // needs when setTimeFields shows the time below.
        updateHourFormat();

        radialTopMargin = (int) context.getResources().getDimension(
                R.dimen.vigour_timepicker_radial_picker_top_margin);

        // Cubic Bézier curves from (0,0) to (1,1). The motion curve drives the 500 ms slides and
        // the other two drive the 250 ms alpha fades.
        motionInterpolator = new PathInterpolator(0.25f, 0.14f, 0.25f, 1f);
        fadeOutInterpolator = new PathInterpolator(0.33f, 0f, 0.67f, 1f);
        fadeInInterpolator = new PathInterpolator(0.33f, 0f, 0.67f, 1f);
        // Converts the field from dp to pixels. It must run only once, or the value would be
        // scaled again.
        labelSpacing = dpToPx(labelSpacing);

        // Initialize for current locale. This also initializes the time.
        calendar = Calendar.getInstance(locale);
        // Starts at the current hour and minute of the locale's calendar, with hours selected
        // (index 0).
        setTimeFields(
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                is24Hour,
                0
        );

    }

    private static void fixMinWidth(TextView v) {
        // Measures with no constraint to get the natural text width, then sets it as both the
        // TextView and the View minimum width, so later text changes cannot make the button
        // narrower.
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final int w = v.getMeasuredWidth();
        v.setMinWidth(w);
        v.setMinimumWidth(w);
    }

    /**
     * Reads the locale's best hour-and-minute pattern for the current mode and derives from it the
     * hour range, the leading zeroes and the character width of the input hour field.
     */
    private void updateHourFormat() {
        // Derive the hour range and leading zeroes from the locale's hour pattern.
        String pattern = DateFormat.getBestDateTimePattern(locale,
                is24Hour ? "Hm" : "hm");
        final int patternLength = pattern.length();
        boolean hasLeadingZeroes = false;
        char hourForm = '\0';
        for (int i = 0; i < patternLength; i++) {
            final char c = pattern.charAt(i);
            if (c == 'H' || c == 'h' || c == 'K' || c == 'k') {
                hourForm = c;
                // Leading zeroes apply when the first hour letter is doubled: "HH:mm" gives true
                // and "h:mm a" gives false.
                hasLeadingZeroes = i + 1 < patternLength && c == pattern.charAt(i + 1);
                break;
            }
        }

        showLeadingZeroes = hasLeadingZeroes;
        hourPatternIs24 = hourForm == 'K' || hourForm == 'H';

        // Range examples: 'h' in 12-hour mode gives 1 to 11 + 1 = 12, and 'K' gives 0 to 11. In
        // 24-hour mode 'H' gives 0–23 and 'k' gives 1–24.
        final int minHour = hourPatternIs24 ? 0 : 1;
        final int maxHour = (is24Hour ? 23 : 11) + minHour;

        hoursView.setRange(minHour, maxHour);
        hoursView.setShowLeadingZeroes(showLeadingZeroes);

        // The widest of the locale's ten digit strings, doubled, sets the input hour width.
        // Single-character digits give 2.
        final String[] digits = DecimalFormatSymbols.getInstance(locale).getDigitStrings();
        int maxTextSize = 0;
        for(int i = 0; i < 10; i++) {
            maxTextSize = Math.max(maxTextSize, digits[i].length());
        }

        inputModeView.setHourFormat(maxTextSize * 2);
    }

    /**
     * Wraps the whole text in a verbatim TtsSpan, so speech engines read it as written.
     */
    static final CharSequence toVerbatimSpan(String contentText) {
        final SpannableStringBuilder spannable = new SpannableStringBuilder();
        final TtsSpan ttsSpan = new TtsSpan.VerbatimBuilder(contentText).build();
        spannable.append(contentText, ttsSpan, 0 /* flags */);
        return spannable;
    }

    /**
     * Updates both fields without notifying for each one, then notifies once. Because the setters
     * return early on unchanged values, listeners are notified even when neither value changed.
     */
    @Override
    public void setTime(int hour, int minute) {
        setHourFromPicker(hour, 0, true, false);
        setMinuteFromPicker(minute, 0, false);
        notifyTimeChanged();
    }


    @Override
    public void setHour(int hour) {
        // Source 0 updates the radial clock and the input view, announces the hour and notifies
        // the listeners.
        setHourFromPicker(hour, 0, true, true);
    }

    /**
     * @param source 0 for direct calls, 1 for the radial picker, 2 for the text input
     */
    private void setHourFromPicker(int newHour, int source, boolean announce,
            boolean notifyTimeChanged) {
        // An unchanged hour returns here, before any view update, announcement or notification.
        if (currentHour == newHour) {
            return;
        }

        // The separator depends only on the locale and is24Hour, so running it before currentHour
        // is assigned gives the same result.
        updateSeparator();
        currentHour = newHour;
        setHourDisplay(newHour, announce);

        updateAmPmVisibility();

        // Values from the radial clock are not pushed back to it. Every other source updates both
        // its hour and its AM/PM state, with 0–11 counting as AM and 12–23 as PM.
        if (source != 1) {
            radialPicker.setCurrentHour(newHour);
            radialPicker.setAmOrPm(newHour < 12 ? 0 : 1);
        }

        // Values typed in the input view are not written back into it while the user is editing.
        if (source != 2) {
            updateInputView();
        }

        picker.invalidate();

        if (notifyTimeChanged) {
            notifyTimeChanged();
        }
    }

    @Override
    public int getHour() {
        // Rebuilds the absolute hour from the radial clock. In 12-hour mode a PM clock hour of 3
        // gives 3 % 12 + 12 = 15, PM 12 gives 12, and AM 12 gives 0.
        int currentHour = radialPicker.getCurrentHour();
        if (is24Hour) {
            return currentHour;
        } else if (radialPicker.getAmOrPm() == 1) {
            return (currentHour % 12) + 12;
        } else {
            return (currentHour % 12);
        }
    }

    @Override
    public void setMinute(int minute) {
        setMinuteFromPicker(minute, 0, true);
    }

    /**
     * @param source 0 for direct calls, 1 for the radial picker, 2 for the text input
     */
    private void setMinuteFromPicker(int newMinute, int source, boolean notifyTimeChanged) {
        // Follows the same pattern as setHourFromPicker, but the minute display is always
        // announced, subject to announceTime's duplicate check.
        if (currentMinute == newMinute) {
            return;
        }

        updateSeparator();
        currentMinute = newMinute;
        setMinuteDisplay(newMinute, true);

        if (source != 1) {
            radialPicker.setCurrentMinute(newMinute);
        }

        if (source != 2) {
            updateInputView();
        }

        picker.invalidate();

        if (notifyTimeChanged) {
            notifyTimeChanged();
        }
    }

    @Override
    public int getMinute() {
        // Read from the radial clock, which every source keeps in step, not from currentMinute.
        return radialPicker.getCurrentMinute();
    }

    @Override
    public void setIs24Hour(boolean is24Hour) {
        // Returns early when the mode is unchanged. Otherwise it stores the mode, reads the hour
        // back from the radial clock under the new mode, recomputes the hour format and rebuilds
        // every view.
        if (this.is24Hour == is24Hour) {
            return;
        }

        this.is24Hour = is24Hour;
        currentHour = getHour();
        updateHourFormat();
        // Keeps whichever of hours or minutes the radial clock was showing.
        refreshAll(radialPicker.getCurrentItemShowing());
    }

    public boolean is24Hour() {
        return is24Hour;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Applies to the header fields, the AM/PM buttons and the radial clock, and records the
        // flag that isEnabled returns.
        hoursView.setEnabled(enabled);
        minutesView.setEnabled(enabled);

        amButton.setEnabled(enabled);
        pmButton.setEnabled(enabled);

        radialPicker.setEnabled(enabled);

        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int getBaseline() {
        // View.NO_ID is -1, the value that means the view has no baseline.
        return View.NO_ID;
    }

    @Override
    public Parcelable onSaveInstanceState(Parcelable superState) {
        // Saves the absolute hour, the minute, the mode and the field currently shown on the
        // radial clock.
        return new SavedState(superState, getHour(), getMinute(), is24Hour(),
                currentPickerItem());
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // States of other types are ignored. Otherwise the saved values are reapplied through
        // setTimeFields, which notifies no listeners.
        if (state instanceof SavedState) {
            final SavedState ss = (SavedState) state;

            setTimeFields(ss.getHour(), ss.getMinute(), ss.is24HourMode(), ss.getCurrentItemShowing());
            radialPicker.invalidate();
        }
    }

    @Override
    public View getHourView() {
        return hoursView;
    }

    @Override
    public View getMinuteView() {
        return minutesView;
    }

    @Override
    public View getAmView() {
        return amButton;
    }

    @Override
    public View getPmView() {
        return pmButton;
    }

    /**
     * Sets the current time.
     *
     * @param hour the current hour
     * @param minute the current minute
     * @param is24Hour {@code true} to use the 24-hour format, {@code false} otherwise
     * @param index the current picker index, 0 for hours or 1 for minutes
     */
    private void setTimeFields(int hour, int minute, boolean is24Hour, int index) {
        // Assigns the fields directly, skipping the early return and the notification of the
        // per-field setters, then redraws everything.
        currentHour = hour;
        currentMinute = minute;
        this.is24Hour = is24Hour;
        refreshAll(index);
    }

    /**
     * Set up all the views to reflect the current time.
     * @param index Index to show
     */
    private void refreshAll(int index) {
        // Rebuilds the AM/PM buttons, header values, separator, radial clock and input view from
        // the stored fields. Header values are set without announcing the time, but updateRadial
        // still announces which field is selected.
        updateAmPmVisibility();
        setHourDisplay(currentHour, false);
        updateSeparator();
        setMinuteDisplay(currentMinute, false);
        updateRadial(index);
        updateInputView();

        picker.invalidate();
    }

    private void updateInputView() {
        // Passes the display hour, the minute, AM/PM derived from currentHour, both format flags
        // and which header field is activated, so the input view mirrors the header.
        inputModeView.updateTextInputValues(
                toDisplayHour(currentHour),
                currentMinute,
                (currentHour < 12) ? 0 : 1,
                is24Hour,
                hourPatternIs24,
                hoursView.isActivated(),
                minutesView.isActivated());
    }

    /** @return the picker index that's currently active */
    private int currentPickerItem() {
        // The radial clock is the source of truth for which field is shown: 0 for hours, 1 for
        // minutes.
        return radialPicker.getCurrentItemShowing();
    }

    private void updateRadial(int index) {
        // Resets the clock to the stored hour, minute and mode, then shows the given field without
        // animation and announces it.
        radialPicker.initialize(currentHour, currentMinute, is24Hour);
        selectPicker(index, false, true);
    }

    /**
     * Updates visibility, position and checked state of the AM/PM label.
     */
    private void updateAmPmVisibility() {
        // In 24-hour mode the AM/PM buttons are removed from layout, and their position and
        // checked state are left as they were.
        if (is24Hour) {
            amPmLayout.setVisibility(View.GONE);
        } else {
            // Pick the position of the AM/PM label, then update its checked state.
            final String bestPattern = DateFormat.getBestDateTimePattern(locale,
                    "hm");
            // Locales whose "hm" pattern begins with the AM/PM letter 'a' put the label before the
            // time.
            final boolean amPmFirst = bestPattern.startsWith("a");
            alignAmPmLayout(amPmFirst);
            updateAmPmChecked(currentHour < 12 ? 0 : 1);
        }
    }

    /**
     * Aligns the AM/PM label relative to the time in the header.
     *
     * @param alignAboveHeader {@code true} if the AM/PM label comes before the time,
     *     {@code false} otherwise
     */
    private void alignAmPmLayout(boolean alignAboveHeader) {
        // Handles two layouts. In the horizontal one the label sits beside the time and is
        // anchored left of hours or right of minutes. In the vertical one it sits above or below a
        // header view. Any other layout just has its params set again unchanged.
        final RelativeLayout.LayoutParams amPmParams =
                (RelativeLayout.LayoutParams) amPmLayout.getLayoutParams();
        if (amPmParams.getRule(RelativeLayout.RIGHT_OF) != 0
                || amPmParams.getRule(RelativeLayout.LEFT_OF) != 0) {
            // 8 dp in pixels, used as the gap between the label and the time.
            final int margin = (int) (8
                    * pickerContext.getResources().getDisplayMetrics().density);
            boolean shouldStart;
            // LEFT_OF and RIGHT_OF are not mirrored, so in right-to-left locales the choice is
            // inverted to keep the label before or after the time in reading order.
            if (TextUtils.getLayoutDirectionFromLocale(locale)
                    == View.LAYOUT_DIRECTION_LTR) {
                shouldStart = alignAboveHeader;
            } else {
                shouldStart = !alignAboveHeader;
            }
            if (shouldStart) {
                amPmParams.removeRule(RelativeLayout.RIGHT_OF);
                amPmParams.addRule(RelativeLayout.LEFT_OF, hoursView.getId());
            } else {
                amPmParams.removeRule(RelativeLayout.LEFT_OF);
                amPmParams.addRule(RelativeLayout.RIGHT_OF, minutesView.getId());
            }
            // The margin goes on the side facing the time: marginEnd when the label comes first,
            // marginStart when it follows.
            if (alignAboveHeader) {
                amPmParams.setMarginStart(0);
                amPmParams.setMarginEnd(margin);
            } else {
                amPmParams.setMarginStart(margin);
                amPmParams.setMarginEnd(0);
            }
            amPmStartAligned = shouldStart;
        } else if (amPmParams.getRule(RelativeLayout.BELOW) != 0
                || amPmParams.getRule(RelativeLayout.ABOVE) != 0) {
            // amPmAboveHeader starts false, so a first call asking for "below" leaves the inflated
            // layout as it is.
            if (amPmAboveHeader == alignAboveHeader) {
                // No need to swap alignment.
                return;
            }

            final int originalTopId;
            if (alignAboveHeader) {
                originalTopId = amPmParams.getRule(RelativeLayout.BELOW);
                amPmParams.removeRule(RelativeLayout.BELOW);
                amPmParams.addRule(RelativeLayout.ABOVE, originalTopId);
            } else {
                originalTopId = amPmParams.getRule(RelativeLayout.ABOVE);
                amPmParams.removeRule(RelativeLayout.ABOVE);
                amPmParams.addRule(RelativeLayout.BELOW, originalTopId);
            }

            // The anchor view swaps its top and bottom padding as the label moves to its other
            // side.
            final View oldView = timeHeader.findViewById(originalTopId);
            final int oldViewPaddingTop = oldView.getPaddingTop();
            final int oldViewPaddingBottom = oldView.getPaddingBottom();
            oldView.setPadding(
                    oldView.getPaddingLeft(), oldViewPaddingBottom,
                    oldView.getPaddingRight(), oldViewPaddingTop);
            amPmAboveHeader = alignAboveHeader;
        }

        // Finally, push the new layout configuration.
        amPmLayout.setLayoutParams(amPmParams);
    }

    private void notifyTimeChanged() {
        // Sends a selection accessibility event, then tells both listeners the absolute hour and
        // minute read from the radial clock.
        picker.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        if (timeChangedListener != null) {
            timeChangedListener.onTimeChanged(picker, getHour(), getMinute());
        }

        if (secondaryTimeChangedListener != null) {
            secondaryTimeChangedListener.onTimeChanged(picker, getHour(), getMinute());
        }
    }

    private void performHaptic() {
        picker.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }

    private void updateAmPmChecked(int amOrPm) {
        // Sets both activated and checked so the two states always agree. A value other than 0 or
        // 1 clears both buttons.
        amButton.setActivated(amOrPm == 0);
        amButton.setChecked(amOrPm == 0);
        pmButton.setActivated(amOrPm == 1);
        pmButton.setChecked(amOrPm == 1);
    }

    /** Converts an absolute hour to a displayed hour. */
    private int toDisplayHour(int hour) {
        // 12-hour mode first reduces the hour modulo 12. Patterns that count from 1 then turn 0
        // into 12, or into 24 in 24-hour mode. For example, hour 0 with "h" shows 12, hour 13
        // shows 1, and hour 0 with "k" in 24-hour mode shows 24.
        if (!is24Hour) {
            hour %= 12;
        }

        if (!hourPatternIs24 && hour == 0) {
            hour = is24Hour ? 24 : 12;
        }
        return hour;
    }

    /**
     * The callback flag means the new header text is spoken through announceTime.
     */
    private void setHourDisplay(int hour, boolean callback) {
        final int displayHour = toDisplayHour(hour);
        hoursView.setValue(displayHour);
        if (callback) {
            announceTime(hoursView.getText(), true);
        }
    }

    private void setMinuteDisplay(int minute, boolean callback) {
        minutesView.setValue(minute);
        if (callback) {
            announceTime(minutesView.getText(), false);
        }
    }

    private void updateSeparator(){
        // Uses the same locale pattern as updateHourFormat, so the header and the input view show
        // the separator the locale places after the hour.
        final String pattern = DateFormat.getBestDateTimePattern(locale,
                is24Hour ? "Hm" : "hm");
        final String separator = findSeparator(pattern);
        separatorView.setText(separator);
        inputModeView.updateSeparator(separator);
    }

    /**
     * Returns the first non-space character after any hour letter. "HH:mm" gives ":" and "H.mm"
     * gives ".". A pattern with nothing after its hour letter falls back to ":".
     */
    private static String findSeparator(String pattern) {
        boolean afterHour = false;
        for(int i = 0; i < pattern.length(); i++) {
            final char c = pattern.charAt(i);
            if (c == 'H' || c == 'K' || c == 'h' || c == 'k') {
                afterHour = true;
            } else if (c != ' ' && afterHour) {
                return Character.toString(c);
            }
        }
        return ":";
    }

    private void announceTime(CharSequence hoursMins, boolean isHour) {
        // Speaks only when the field or the text differs from the last announcement, so repeated
        // updates to the same value stay quiet.
        if (lastAnnouncedIsHour != isHour || !hoursMins.equals(lastAnnouncedText)) {
            picker.announceForAccessibility(hoursMins);
            lastAnnouncedText = hoursMins;
            lastAnnouncedIsHour = isHour;
        }
    }

    /**
     * @param index 0 to select the hours field, 1 to select the minutes field.
     * @param forceSelection Whether to announce the selected field.
     */
    private void selectPicker(int index, boolean animate, boolean forceSelection) {
        // Switches the radial clock to hours (0) or minutes (1), optionally animated.
        // forceSelection speaks that field's description.
        radialPicker.setCurrentItemShowing(index, animate);
        if (index == 0) {
            if (forceSelection) {
                picker.announceForAccessibility(hoursDescription);
            }
        } else if (forceSelection) {
            picker.announceForAccessibility(minutesDescription);
        }
        // Exactly one header field is activated for index 0 or 1. updateInputView then passes that
        // activation to the input view.
        hoursView.setActivated(index == 0);
        minutesView.setActivated(index == 1);

        updateInputView();
    }

    /**
     * Handles a new AM/PM selection.
     */
    private void onAmPmSelected(int newAmOrPm) {
        // The buttons update at once. The hour, the input view and the listener are updated only
        // when radialPicker.setAmOrPm returns true. In that case currentHour is re-read under the
        // new half of the day, so for example 3 AM becomes 15.
        updateAmPmChecked(newAmOrPm);
        if (radialPicker.setAmOrPm(newAmOrPm)) {
            // Sync the current hour with the radial picker and refresh the
            // input view.
            currentHour = getHour();
            updateInputView();

            if (timeChangedListener != null) {
                timeChangedListener.onTimeChanged(picker, getHour(),
                        getMinute());
            }
        }
    }
}
