package com.vivo.doubleinstance;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.preference.CheckBoxPreference;

/**
 * One app's row: a checkbox whose icon is the app icon bitmap drawn by IconRedrawManger.
 */
public class CheckBoxPreferenceWithIcon extends CheckBoxPreference {
    public CheckBoxPreferenceWithIcon(Context context) {
        super(context);
    }

    public void setIcon(Bitmap icon) {
        setIcon(new BitmapDrawable(getContext().getResources(), icon));
    }
}
