/*
 * Drives the podcast episode activity under Robolectric, with real AudioCacheService and
 * AudioService instances joined to it by hand. service() builds one instance per class and
 * registers its binder for the given bind intents. pump() replays the intents the app passed to
 * startService into those same instances, idling the main looper between passes, until a condition
 * holds or 20 seconds pass. setUp builds the services and the expanded podcast playlist, and
 * open() hands that playlist to the playlist manager and launches the screen at a track index.
 * Each test then clicks views or menu items and pumps until the player, the cache and the views
 * agree.
 */
package com.mivorio.dev455392.app1038549;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The podcast episode screen, opened as the podcast list opens it, with its services joined as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodeTest {

	private static final String PACKAGE = "com.mivorio.dev455392.app1038549.";

	/**
	 * Keyed by class, so that a bind and a later start reach the same service instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private Application app;
	private AudioCacheService cache;
	private AudioService player;
	private Playlist playlist;
	private Podcast_1597234990_8db0725d5d_Episode screen;

	@Before
	public void setUp() {
		MediaServer.ensureStarted();
		app = RuntimeEnvironment.getApplication();
		// Every media source reports a duration of 60000 ms with no preparation delay. This is why
		// the seek bar maximum is 60000, and why 2.1 seconds of playback shows "0:02".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The cache answers binds by both its START action and a plain class intent.
		cache = service(AudioCacheService.class, PACKAGE + "AudioCache.action.START", new Intent(app, AudioCacheService.class));
		player = service(AudioService.class, PACKAGE + "audio.action.START");
		// Robolectric lists the player's own bind of the cache as a start: not one.
		shadowOf(app).clearStartedServices();
		// The podcast list's playlist: its feed entry expanded as its playlist manager does it.
		Resources res = app.getResources();
		// Built from the podcast screen's resource arrays; its feed entry yields three episodes,
		// as the "2 of 3" check relies on.
		playlist = new Playlist.PlaylistExpander("Podcast_1597234990_8db0725d5d/podcast_playlist_4", "Podcast").expand(
				res.getStringArray(R.array.Podcast_1597234990_8db0725d5d_track_files), res.getStringArray(R.array.Podcast_1597234990_8db0725d5d_track_titles),
				res.getStringArray(R.array.Podcast_1597234990_8db0725d5d_track_descriptions), res.getStringArray(R.array.Podcast_1597234990_8db0725d5d_track_types)).build();
	}

	@After
	public void tearDown() {
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	/** One instance of each service; a bindService of each intent (or action) is answered with its binder. */
	private <T extends Service> T service(Class<T> type, Object... intents) {
		// Created lazily, so a service first seen as a start inside pump is built once and then
		// reused.
		if (!services.containsKey(type)) {
			services.put(type, Robolectric.buildService(type).create());
		}
		T service = type.cast(services.get(type).get());
		for (Object intent : intents) {
			// A String argument is taken as an action on an explicit intent for the service class.
			Intent i = intent instanceof Intent ? (Intent) intent : new Intent((String) intent, null, app, type);
			// Makes a bindService with an equal intent connect to this instance's onBind result.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, type), service.onBind(i));
		}
		return service;
	}

	/** Hands the started services their intents, as the system would, until the condition holds. */
	private void pump(BooleanSupplier condition) throws Exception {
		// Wall-clock limit of 20 seconds; the assert inside the loop fails the test once it is
		// passed.
		long end = System.currentTimeMillis() + 20000;
		int startId = 0;
		// A do-while, so one pass always runs even if the condition already holds; open relies on
		// this with pump(() -> true).
		do {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The short real-time sleep lets background work such as downloads advance between
			// passes.
			Thread.sleep(5);
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				// The service class is taken from the started intent's component; startId restarts
				// at 1 for each pump call.
				service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(started, 0, ++startId);
			}
			// Advances the main looper's clock by 20 ms, running delayed posts such as progress
			// updates.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		} while (!condition.getAsBoolean());
	}

	/** Opens the episode as the podcast list does when its row is tapped. */
	private void open(int index) throws Exception {
		// The screen finds its episode in this shared playlist by TRACK_INDEX, so the playlist
		// must be set before the launch.
		Podcast_1597234990_8db0725d5d_PlaylistManager.setSharedPlaylist(playlist);
		Intent intent = new Intent(app, Podcast_1597234990_8db0725d5d_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		// setup() takes the activity through create, start and resume before the pump pass.
		screen = Robolectric.buildActivity(Podcast_1597234990_8db0725d5d_Episode.class, intent).setup().get();
		pump(() -> true);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	private Menu menu() {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	/** Points an episode at the stand-in's slowed copy of its file (N bytes a second). */
	private String slow(int index, int rate) {
		// Changes the shared playlist item's uri in place and returns it; for example, slow(0,
		// 4000) appends "?rate=4000". It must run before open, and tests use the returned uri as
		// the cache key.
		return playlist.getItem(index).uri += "?rate=" + rate;
	}

	@Test
	public void showsTheTappedEpisode() throws Exception {
		open(1);
		assertEquals("Episode 2: Going further", text(R.id.title_text));
		assertEquals("2 of 3", text(R.id.track_text));
		assertEquals("The second placeholder episode (one second of silence).", text(R.id.description_text));
		assertEquals(View.VISIBLE, visibility(R.id.date_text));
		assertEquals(screen.getString(R.string.Podcast_1597234990_8db0725d5d_activity_title), ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
	}

	@Test
	public void playPlaysTheEpisodeAndTheControlsFollow() throws Exception {
		open(0);
		screen.findViewById(R.id.play).performClick();
		// Waits for both the service and the views, since the pause button changes only after the
		// player reports playing.
		pump(() -> player.isPlaying() && visibility(R.id.pause) == View.VISIBLE);
		assertEquals("Episode 1: Getting started", player.getCurrentItem().title);
		assertEquals(View.GONE, visibility(R.id.play));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(60000, seekBar.getMax());
		// Advancing the looper by 2100 ms gives a progress of at least 2000 ms, shown as "0:02".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(seekBar.getProgress() >= 2000);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.time_current));

		screen.findViewById(R.id.pause).performClick();
		pump(() -> player.isPaused() && visibility(R.id.play) == View.VISIBLE);
		// The time blinks while paused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The blink uses INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
	}

	@Test
	public void playInDownloadModeDownloadsThenPlaysTheCachedFile() throws Exception {
		// commit() writes synchronously, so the screen reads DOWNLOAD as the player type when it
		// opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(PodcastPreferences.KEY_PLAYER_TYPE, PlayerType.DOWNLOAD.name()).commit();
		// Captured first, so the cache and the player are both checked against the episode's own
		// uri.
		String uri = playlist.getItem(1).uri;
		// Marked mounted before open, since this test's download and cached playback run with
		// external storage available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open(1);
		// The download item shows once the screen has set up its menu, so play is clicked only
		// after that.
		pump(() -> menu().findItem(R.id.download).isVisible());
		screen.findViewById(R.id.play).performClick();
		pump(() -> player.isPlaying());
		assertTrue(cache.hasCachedFile(uri));
		assertEquals(uri, player.getCurrentItem().uri);
		assertTrue(player.isPlayingCachedFile());
	}

	@Test
	public void downloadShowsProgressEndsDownloadedAndDeleteRemovesIt() throws Exception {
		// At 4000 bytes a second, the download lasts long enough for its progress to be observed.
		String uri = slow(0, 4000);
		open(0);
		pump(() -> menu().findItem(R.id.download).isVisible());
		menu().performIdentifierAction(R.id.download, 0);
		pump(() -> visibility(R.id.download_progress) == View.VISIBLE && text(R.id.status_text).startsWith("Downloading "));
		// The screen shows the end of the download once the cache's broadcasts have reached it.
		pump(() -> cache.hasCachedFile(uri) && menu().findItem(R.id.delete).isVisible()
				&& screen.getString(R.string.cache_status_downloaded).equals(text(R.id.status_text))
				&& visibility(R.id.download_progress) == View.GONE);

		menu().performIdentifierAction(R.id.delete, 0);
		pump(() -> !cache.hasCachedFile(uri) && screen.getString(R.string.status_deleted).equals(text(R.id.status_text)));
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		// At 1000 bytes a second, the download is still running when the cancel arrives.
		String uri = slow(0, 1000);
		open(0);
		pump(() -> menu().findItem(R.id.download).isVisible());
		menu().performIdentifierAction(R.id.download, 0);
		pump(() -> visibility(R.id.download_progress) == View.VISIBLE);
		// From the controls' context menu.
		assertTrue(screen.findViewById(R.id.play).performLongClick());
		// The menu opened by the long click is read from the window's private mContextMenu field.
		Menu context = ReflectionHelpers.getField(screen.getWindow(), "mContextMenu");
		screen.onContextItemSelected(context.findItem(13));
		pump(() -> cache.getStatus(uri) == CacheItem.CacheStatus.CANCELLED);
		assertEquals(screen.getString(R.string.cache_status_cancelled), text(R.id.status_text));
		assertEquals(View.GONE, visibility(R.id.download_progress));
		assertFalse(cache.hasCachedFile(uri));
	}

	@Test
	public void shareSendsTheEpisodeText() throws Exception {
		open(0);
		assertTrue(menu().performIdentifierAction(R.id.share, 0));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		// Only the start and end of the text are checked; what sits inside the parentheses is not.
		assertTrue(text, text.startsWith("Listening to Episode 1: Getting started (") && text.endsWith(") http://localhost:8642/episodes/episode1.wav"));
	}
}
