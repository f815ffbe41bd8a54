/*
 * Hosts the settings fragment under an up button that closes the screen, and offers the one
 * setting that other code reads directly.
 */
package com.mivorio.dev455392.app1038549;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;

/**
 * The podcast settings. Holds the player type, which is kept under "player_type" in the default
 * preferences (STREAM unless set).
 */
public class PodcastPreferences extends AppCompatActivity {

	static final String KEY_PLAYER_TYPE = "player_type";

	static PlayerType getPlayerType(Context context) {
		// valueOf throws IllegalArgumentException if the stored name matches no PlayerType
		// constant.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// On recreation the fragment manager restores the fragment, so adding it again would stack
		// a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new MivorioPreferencesFragment())
					.commit();
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}
