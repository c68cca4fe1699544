/*
 * A preference whose row is drawn entirely from the main_layout resource.
 */
package com.vivo.doubleinstance;

import android.content.Context;

import androidx.preference.Preference;

public class EmptyContentPreference extends Preference {
	public EmptyContentPreference(Context context) {
		super(context);
		setLayoutResource(R.layout.main_layout);
	}
}
