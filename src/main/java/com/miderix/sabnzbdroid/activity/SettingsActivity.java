package com.miderix.sabnzbdroid.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.miderix.sabnzbdroid.R;

/**
 * Edits the default shared preferences that SABNZBDroidApplication reads at start.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
