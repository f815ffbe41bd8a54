/*
 * Drives the podcast list screen as a user would, with real AudioCacheService and AudioService
 * instances joined to it by hand. service() builds one instance per class and registers its binder
 * for each bind intent, recording those intents in binds. pump() hands each started intent that is
 * not a recorded bind to its service's onStartCommand, idling the main looper between passes,
 * until a condition holds or 20 seconds pass. open() launches the screen and waits until the
 * playlist manager has filled the list with three episodes. Tests then long-press rows, click
 * controls or choose options and pump until the service state matches. Activities and services are
 * closed or destroyed in tearDown.
 */
package com.mivorio.dev455392.app1038549;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The podcast screen driven as a user drives it, with its services joined as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

	private static final String PACKAGE = "com.mivorio.dev455392.app1038549.";
	/**
	 * The first episode's uri, used as the cache key and for the player checks.
	 */
	private static final String EPISODE1 = "http://localhost:8642/episodes/episode1.wav";

	/**
	 * Keyed by class, so a bind and a later start reach the same service instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/** Robolectric lists a bindService among the started services too; these are not started. */
	private final List<Intent.FilterComparison> binds = new ArrayList<>();
	/** Closed after each test: a screen left started keeps its receivers on the process-wide LocalBroadcastManager. */
	private final List<ActivityController<?>> activities = new ArrayList<>();
	private Application app;
	private AudioCacheService cache;
	private AudioService player;
	private Podcast_1597234990_8db0725d5d screen;
	private RecyclerView list;

	@Before
	public void setUp() {
		MediaServer.ensureStarted();
		app = RuntimeEnvironment.getApplication();
		// Every media source reports a duration of 60000 ms with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The cache answers binds by both its START action and a plain class intent. Both are
		// recorded, so pump never treats them as starts.
		cache = service(AudioCacheService.class, new Intent(PACKAGE + "AudioCache.action.START", null, app, AudioCacheService.class),
				new Intent(app, AudioCacheService.class));
		player = service(AudioService.class, new Intent(PACKAGE + "audio.action.START", null, app, AudioService.class));
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : activities) {
			controller.close();
		}
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	/** One instance of each service, as the system keeps it, answering a bindService of each intent. */
	private <T extends Service> T service(Class<T> type, Intent... bindIntents) {
		if (!services.containsKey(type)) {
			services.put(type, Robolectric.buildService(type).create());
		}
		T service = type.cast(services.get(type).get());
		for (Intent bind : bindIntents) {
			// FilterComparison compares intents by filterEquals (action, data, type, component and
			// categories, not extras), which is how pump matches a started intent to a recorded
			// bind.
			binds.add(new Intent.FilterComparison(bind));
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), service.onBind(bind));
		}
		return service;
	}

	/** Hands the started services their intents, as the system would, until the condition holds. */
	private void pump(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		int startId = 0;
		// The condition is checked before the first pass, so an already true condition pumps
		// nothing.
		while (!condition.getAsBoolean()) {
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				// A started intent that equals a recorded bind is skipped; any other is delivered
				// as a real start.
				if (!binds.contains(new Intent.FilterComparison(started)))
					service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(started, 0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The timeout is checked after each pass, so a slow final pass can still succeed.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// Recorded so that tearDown can close the screen and drop its broadcast receivers.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		activities.add(controller);
		return controller.get();
	}

	/** Opens the screen; its playlist manager finds no saved file, expands the feed and saves it. */
	private void open(Intent intent) throws Exception {
		screen = start(Podcast_1597234990_8db0725d5d.class, intent);
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The screen's playlist manager finds no saved file, expands the feed and saves it, so
		// three rows mean that load has finished.
		pump(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
	}

	private View row(int position) {
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
		// visible rows can be used.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Long-presses a row and chooses the context-menu item of the group. */
	private void choose(int position, int group) {
		assertTrue(row(position).performLongClick());
		Menu menu = ReflectionHelpers.getField(screen.getWindow(), "mContextMenu");
		// Chooses the first context item whose group id matches, and fails if the group is absent.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no item of group " + group);
	}

	private MenuItem option(int id) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
	}

	@Test
	public void opensFromTheNavigationWithTheFeedsEpisodes() throws Exception {
		Audio598314 home = start(Audio598314.class, null);
		((RecyclerView) home.findViewById(R.id.navigation_list)).findViewHolderForAdapterPosition(4).itemView.performClick();
		open(shadowOf(home).getNextStartedActivity());
		assertEquals("Podcast", text(screen.getWindow().getDecorView(), R.id.toolbar_title));
		assertEquals("Episode 1: Getting started", text(row(0), R.id.row_title));
		assertEquals("Episode 3: Wrapping up", text(row(2), R.id.row_title));
	}

	@Test
	public void refreshReloadsTheFeedWithItsSpinner() throws Exception {
		open(null);
		// Held by reference: the wait ends when the adapter returns a different object at position
		// 0, meaning the reload replaced the items.
		AudioItem before = ((PlaylistAdapter) list.getAdapter()).getItem(0);
		screen.onOptionsItemSelected(option(R.id.refresh));
		// The spinner is the action view placed on the refresh item while loading is under way.
		assertNotNull(option(R.id.refresh).getActionView());
		pump(() -> ((PlaylistAdapter) list.getAdapter()).getItem(0) != before);
		assertEquals(3, list.getAdapter().getItemCount());
		assertNull(option(R.id.refresh).getActionView());

		// A cancelled expansion stops the spinner too.
		screen.onOptionsItemSelected(option(R.id.refresh));
		// Sends by hand the same ERROR broadcast, with CANCELLED_EXPANDING as its status, that a
		// manager emits when EXPAND is cancelled.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PACKAGE + "Podcast_1597234990_8db0725d5d.PlaylistManager.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(PACKAGE + "PlaylistManager.extra.STATUS", "CANCELLED_EXPANDING"));
		// LocalBroadcastManager delivers on the main looper, so it is idled before the spinner is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(option(R.id.refresh).getActionView());
	}

	@Test
	public void tappedEpisodeOpensItsScreen() throws Exception {
		open(null);
		row(1).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast_1597234990_8db0725d5d_Episode.class.getName(), started.getComponent().getClassName());
		// The episode screen is opened at the tapped row's index.
		assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void downloadAndPlayPlaysFromTheFileAndDeleteRemovesIt() throws Exception {
		open(null);
		choose(0, 11);
		pump(() -> player.isPlayingCachedFile());
		assertEquals(EPISODE1, player.getCurrentItem().uri);
		// After choose(0, 11) the player plays from the cached file, and the cache marks the item
		// as downloaded.
		assertTrue(cache.getItem(EPISODE1).downloaded);

		choose(0, 17);
		pump(() -> player.isStopped());
		choose(0, 19);
		pump(() -> !cache.hasCachedFile(EPISODE1));
		assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadReachesDownloadedAndCancelStopsOneOnItsWay() throws Exception {
		open(null);
		choose(0, 12);
		pump(() -> cache.getStatus(EPISODE1) == CacheItem.CacheStatus.DOWNLOADED);
		assertEquals(screen.getString(R.string.cache_status_downloaded), text(row(0), R.id.row_status));

		// An episode whose server sends it slowly is still downloading when it is cancelled.
		String slow = "http://localhost:8642/episodes/episode2.wav?rate=400";
		((PlaylistAdapter) list.getAdapter()).getItem(1).uri = slow;
		choose(1, 12);
		// The test waits for DOWNLOADING so that the cancel reaches a download already in
		// progress.
		pump(() -> cache.getStatus(slow) == CacheItem.CacheStatus.DOWNLOADING);
		choose(1, 13);
		pump(() -> cache.getStatus(slow) == CacheItem.CacheStatus.CANCELLED);
		assertFalse(cache.hasCachedFile(slow));
	}

	@Test
	public void playerControlsDriveTheService() throws Exception {
		open(null);
		choose(0, 14);
		pump(() -> player.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.pause);
		pump(() -> player.isPaused());
		click(R.id.play);
		pump(() -> player.isPlaying() && EPISODE1.equals(player.getCurrentItem().uri));
		click(R.id.next);
		pump(() -> player.isPlaying() && "Episode 2: Going further".equals(player.getCurrentItem().title));

		click(R.id.indicator_repeat);
		// Each click on the repeat indicator moves the mode on: first ONE_TRACK, then ALL_TRACKS.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		screen.onOptionsItemSelected(option(R.id.shuffle_mode_off));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

		int current = player.getPlaylist().getCurrentIndex();
		screen.onOptionsItemSelected(option(R.id.goto_current_track));
		// Opens the episode screen with the index the player reports as current.
		assertEquals(current, shadowOf(screen).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void shareSendsTheEpisodesText() throws Exception {
		open(null);
		choose(0, 4);
		String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Listening to Episode 1: Getting started (") && text.endsWith(") " + EPISODE1));
	}

	@Test
	public void trackInfoShowsTheEpisodesTags() throws Exception {
		open(null);
		// Registered before the choice, keyed by the same uri with empty headers, so the retriever
		// returns this artist for the first episode.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE1, new HashMap<>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Podcast Artist");
		choose(0, 6);
		// The wait is for the dialog's artist field, since the tags can arrive after the dialog
		// first appears.
		pump(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Episode 1: Getting started", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Podcast Artist", text(dialog.getWindow().getDecorView(), R.id.artist_text));
	}
}
