/*
 * Settings screen that loads its entries from the syvovik_preferences XML resource through
 * PreferenceActivity.
 */
package com.syvovik.client.presentation;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.syvovik.client.R;

public class SyvoVikPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.syvovik_preferences);
	}

}
