package com.mivorio.dev455392.app1038549;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{
	/**
	 * Empty override, so calling it does nothing.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
