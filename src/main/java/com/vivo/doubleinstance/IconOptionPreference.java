/*
 * A preference drawn with the icon option layout in place of the default row.
 */
package com.vivo.doubleinstance;

import android.content.Context;

import androidx.preference.Preference;

public class IconOptionPreference extends Preference {
    public IconOptionPreference(Context context) {
        super(context);
        this.setLayoutResource(R.layout.icon_option_preference_layout);
    }
}
