/*
 * Settings screen; the framework saves changes to the app's default shared preferences, the same
 * store that SyvoVikApplication.getBaseUrl reads.
 */
package com.syvovik.client;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SyvoVikPreferences extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The whole settings screen comes from R.xml.syvovik_preferences.
		addPreferencesFromResource(R.xml.syvovik_preferences);
	}
}
