/*
 * Shows the general settings screen by loading the preference hierarchy from the pref_general XML
 * resource, rooted at the key the framework passes in.
 */
package com.cyrelor.reader.fragments;

import android.os.Bundle;
import android.support.v14.preference.PreferenceFragment;

import com.tsunamituna.reader.R;

public class SettingsFragment extends PreferenceFragment {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.pref_general, rootKey);
	}
}
