/*
 * A fragment that builds its preference screen from an XML resource. A non-null rootKey shows the
 * sub-screen with that key instead of the root screen.
 */
package com.mivorio.dev455392.app1038549;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
	/**
	 * Shows the settings of res/xml/preferences.xml.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		setPreferencesFromResource(R.xml.preferences, rootKey);
	}
}
