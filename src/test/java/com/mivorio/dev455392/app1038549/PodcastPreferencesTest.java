/*
 * Opens the podcast settings the way a user does, from the podcast screen's options menu. It
 * checks the screen's title, its first row, the player type summary and up navigation, and that a
 * player type chosen in the list is read back by PodcastPreferences.getPlayerType.
 */
package com.mivorio.dev455392.app1038549;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.Window;
import android.widget.TextView;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	/** Opens the settings from the podcast screen's options menu, as a user does. */
	private PodcastPreferences open() {
		MediaServer.ensureStarted();
		// The media server and the app's services are set up before the podcast screen is built,
		// as the screen expects them at creation.
		StartApp.bindServices(RuntimeEnvironment.getApplication());
		Podcast_1597234990_8db0725d5d podcast = Robolectric.buildActivity(Podcast_1597234990_8db0725d5d.class).setup().get();
		Menu menu = ((Toolbar) podcast.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.preferences).isVisible());
		assertTrue(menu.performIdentifierAction(R.id.preferences, 0));
		// Robolectric only records the started activity, so the settings screen is built
		// explicitly from that recorded intent.
		Intent intent = shadowOf(podcast).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
	}

	private static MivorioPreferencesFragment fragment(PodcastPreferences screen) {
		// The preferences fragment is placed in the window's content container.
		return (MivorioPreferencesFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private static ListPreference playerType(PodcastPreferences screen) {
		return (ListPreference) fragment(screen).findPreference(PodcastPreferences.KEY_PLAYER_TYPE);
	}

	@Test
	public void showsSettingsWithTitleAndUp() {
		PodcastPreferences screen = open();
		assertEquals(screen.getString(R.string.preferences), screen.getTitle().toString());
		RecyclerView list = fragment(screen).getListView();
		TextView title = (TextView) list.getChildAt(0).findViewById(android.R.id.title);
		assertEquals(screen.getString(R.string.preference_player_type), title.getText().toString());
		assertEquals("Stream", playerType(screen).getSummary().toString());

		// android.R.id.home is the up button; handling it returns true and finishes the screen.
		assertTrue(screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void changedPlayerTypeIsReadBack() {
		PodcastPreferences screen = open();
		assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(screen));
		ListPreference preference = playerType(screen);
		// The second entry value is the one that getPlayerType reads back as DOWNLOAD.
		String download = preference.getEntryValues()[1].toString();
		// This mirrors a user's choice: the change listener may refuse the value, and it is stored
		// only if accepted.
		if (preference.callChangeListener(download)) {
			preference.setValue(download);
		}
		// Read back through the application context, which shows the choice is stored outside the
		// screen itself.
		assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayerType(screen.getApplicationContext()));
	}
}
