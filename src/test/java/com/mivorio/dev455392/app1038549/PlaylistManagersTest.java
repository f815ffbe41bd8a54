/*
 * Runs the same three scenarios against each of five playlist-manager IntentServices. Each manager
 * is reached only through the function references stored in a Manager, so the differing static
 * method names never appear in the tests. A test builds a service with start and passes intents
 * through run. run drains the service's worker looper and then the main looper, and returns the
 * LocalBroadcastManager broadcasts that the receiver collected, each shortened to "ACTION STATUS".
 * The received list, the startId counter and the controllers list are instance state shared by
 * these helpers; tearDown destroys every controller and unregisters the receiver.
 */
package com.mivorio.dev455392.app1038549;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The five playlist managers through their intents: LOAD, EXPAND, SAVE and CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

	/**
	 * Ends with a dot so that action() and EXTRA can append names to it directly.
	 */
	private static final String PACKAGE = "com.mivorio.dev455392.app1038549.";
	/**
	 * Extra keys carry no screen name, so one prefix serves every manager; actions, by contrast,
	 * are built per screen by action().
	 */
	private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
	/**
	 * Shared by every manager in turn, in the app's private files directory; the first test
	 * deletes it for each manager and SAVE overwrites it.
	 */
	private static final String FILE = "test_playlist.json";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is the LOAD maximum age, and
	 * twice this value is used to backdate the saved file.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** One manager with its own static API. */
	private static final class Manager {
		final Class<? extends IntentService> type;
		final String screen;
		final BiFunction<Context, String, Intent> loadIntent;
		final Function<ContextWrapper, PlaylistStatus> status;
		final Supplier<Playlist> playlist;
		final Consumer<Playlist> setPlaylist;

		Manager(Class<? extends IntentService> type, BiFunction<Context, String, Intent> loadIntent,
				Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> playlist, Consumer<Playlist> setPlaylist) {
			this.type = type;
			// Derived from the class name, for example Audio598302_PlaylistManager becomes
			// Audio598302. It feeds both the action names and the resource array names.
			this.screen = type.getSimpleName().replace("_PlaylistManager", "");
			this.loadIntent = loadIntent;
			this.status = status;
			this.playlist = playlist;
			this.setPlaylist = setPlaylist;
		}

		/**
		 * For screen Audio598302, action("action.SAVE") gives PACKAGE +
		 * "Audio598302.PlaylistManager.action.SAVE".
		 */
		String action(String name) {
			return PACKAGE + screen + ".PlaylistManager." + name;
		}
	}

	/**
	 * The podcast manager exposes getSharedPlaylist and setSharedPlaylist rather than a current
	 * playlist; the references hide that difference from the tests.
	 */
	private static final Manager[] MANAGERS = {
		new Manager(Audio598302_PlaylistManager.class, Audio598302_PlaylistManager::loadIntent, Audio598302_PlaylistManager::readStatus,
				Audio598302_PlaylistManager::getCurrentPlaylist, Audio598302_PlaylistManager::setCurrentPlaylist),
		new Manager(Audio598314_PlaylistManager.class, Audio598314_PlaylistManager::createLoadIntent, Audio598314_PlaylistManager::getStatus,
				Audio598314_PlaylistManager::getCurrentPlaylist, Audio598314_PlaylistManager::setCurrentPlaylist),
		new Manager(Audio598316_PlaylistManager.class, Audio598316_PlaylistManager::buildLoadIntent, Audio598316_PlaylistManager::getStatus,
				Audio598316_PlaylistManager::getCurrentPlaylist, Audio598316_PlaylistManager::setCurrentPlaylist),
		new Manager(Audio598562_PlaylistManager.class, Audio598562_PlaylistManager::createLoadIntent, Audio598562_PlaylistManager::getStatus,
				Audio598562_PlaylistManager::getCurrentPlaylist, Audio598562_PlaylistManager::setCurrentPlaylist),
		new Manager(Podcast_1597234990_8db0725d5d_PlaylistManager.class, Podcast_1597234990_8db0725d5d_PlaylistManager::createLoadIntent,
				Podcast_1597234990_8db0725d5d_PlaylistManager::getStatus, Podcast_1597234990_8db0725d5d_PlaylistManager::getSharedPlaylist,
				Podcast_1597234990_8db0725d5d_PlaylistManager::setSharedPlaylist),
	};

	/**
	 * Filled on the main looper by the receiver; run clears it before sending and returns a copy.
	 */
	private final List<String> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// The greedy regex cuts everything up to the last "broadcast.". For example,
			// "...PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND becomes
			// "PLAYLIST_NOT_LOADED NOT_FOUND"; without a STATUS extra only the name is kept.
			received.add(intent.getAction().replaceAll(".*broadcast\\.", "") + (status != null ? " " + status : ""));
		}
	};
	private final List<ServiceController<? extends IntentService>> controllers = new ArrayList<>();
	private Application app;
	/**
	 * Gives every startCommand a new id. JUnit makes a fresh instance for each test, so the count
	 * restarts in each test.
	 */
	private int startId;

	@Before
	public void setUp() {
		MediaServer.ensureStarted();
		app = RuntimeEnvironment.getApplication();
		// One filter holds all five broadcast names for every manager, 25 actions in all.
		IntentFilter filter = new IntentFilter();
		for (Manager m : MANAGERS) {
			for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
				filter.addAction(m.action("broadcast." + name));
			}
		}
		// An intent matches a filter only if every one of its categories is in the filter, so
		// broadcasts sent with the default category would otherwise be missed.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<? extends IntentService> controller : controllers) {
			controller.destroy();
		}
	}

	private ServiceController<? extends IntentService> start(Manager m) {
		// create() runs onCreate, which starts the IntentService worker whose looper worker()
		// reads.
		ServiceController<? extends IntentService> controller = Robolectric.buildService(m.type).create();
		controllers.add(controller);
		return controller;
	}

	private static Looper worker(ServiceController<? extends IntentService> controller) {
		// Reads the framework's private looper field so that tests can idle or pause the queue on
		// which the queued intents are handled.
		return ReflectionHelpers.getField(controller.get(), "mServiceLooper");
	}

	/** Sends the intents, waits until the worker is done and returns the broadcasts as "ACTION STATUS". */
	private List<String> run(ServiceController<? extends IntentService> controller, Intent... intents) {
		received.clear();
		for (Intent intent : intents) {
			// Each intent is queued on the worker in order; nothing runs until the loopers are
			// idled below.
			controller.withIntent(intent).startCommand(0, ++startId);
		}
		// Order matters: the worker runs first so that the broadcasts are sent, and the main
		// looper then delivers them to the receiver. The other way round, the list would come back
		// empty.
		shadowOf(worker(controller)).idle();
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<>(received);
	}

	private int array(Manager m, String kind) {
		// For screen Audio598302 and kind "files" this looks up array Audio598302_track_files;
		// getIdentifier returns 0 when no such array exists.
		return app.getResources().getIdentifier(m.screen + "_track_" + kind, "array", app.getPackageName());
	}

	private Intent expandIntent(Manager m) {
		// Every EXPAND starts from an empty playlist held in the manager.
		m.setPlaylist.accept(new Playlist.Builder(app).build());
		Intent intent = new Intent(m.action("action.EXPAND"), null, app, m.type);
		for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
			// Maps key to resource suffix, for example FILES to "files" and TRACK_TYPES to
			// "types"; the key becomes EXTRA + "TRACK_TYPES_RES_ID".
			intent.putExtra(EXTRA + kind + "_RES_ID", array(m, kind.replace("TRACK_", "").toLowerCase()));
		}
		return intent;
	}

	private static List<String> tracks(Playlist playlist) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			AudioItem item = playlist.getItem(i);
			// One line per item with uri, title, type and date, so a failing comparison shows
			// which field differs. A null date prints as "null".
			result.add(item.uri + " " + item.title + " " + item.type + " " + item.date);
		}
		return result;
	}

	@Test
	public void loadOfMissingOrUnreadableFileIsNotLoaded() throws Exception {
		for (Manager m : MANAGERS) {
			ServiceController<? extends IntentService> controller = start(m);
			// Deleted for each manager, because the previous manager's pass left a file behind.
			app.deleteFile(FILE);
			assertEquals(m.screen, singletonList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(controller, m.loadIntent.apply(app, FILE)));

			try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
				out.write("not a playlist".getBytes("UTF-8"));
			}
			// A file that exists but is not a playlist is reported as ERROR_LOADING rather than
			// NOT_FOUND, and the status read back afterwards agrees.
			assertEquals(m.screen, singletonList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(controller, m.loadIntent.apply(app, FILE)));
			assertEquals(m.screen, PlaylistStatus.ERROR_LOADING, m.status.apply(app));
		}
	}

	@Test
	public void expandSaveAndLoad() {
		for (Manager m : MANAGERS) {
			ServiceController<? extends IntentService> controller = start(m);
			assertEquals(m.screen, singletonList("PLAYLIST_EXPANDED"), run(controller, expandIntent(m)));
			Playlist expanded = m.playlist.get();
			List<String> expected = new ArrayList<>();
			String[] files = app.getResources().getStringArray(array(m, "files"));
			String[] titles = app.getResources().getStringArray(array(m, "titles"));
			String[] types = app.getResources().getStringArray(array(m, "types"));
			// The expected tracks come from the resource arrays. A "feed" entry expands into that
			// feed's three episodes, while any other entry gives one track with its file, its
			// title, its type parsed by fromToken and no date.
			for (int i = 0; i < files.length; i++) {
				if (types[i].equals("feed")) {
					expected.addAll(asList(
							"http://localhost:8642/episodes/episode1.wav Episode 1: Getting started REMOTE Mon, 01 Jan 2024 09:00:00 +0000",
							"http://localhost:8642/episodes/episode2.wav Episode 2: Going further REMOTE Mon, 08 Jan 2024 09:00:00 +0000",
							"http://localhost:8642/episodes/episode3.wav Episode 3: Wrapping up REMOTE Mon, 15 Jan 2024 09:00:00 +0000"));
				} else {
					expected.add(files[i] + " " + titles[i] + " " + AudioItem.TrackType.fromToken(types[i]) + " null");
				}
			}
			assertEquals(m.screen, expected, tracks(expanded));

			Intent save = new Intent(m.action("action.SAVE"), null, app, m.type).putExtra(EXTRA + "FILENAME", FILE);
			assertEquals(m.screen, singletonList("PLAYLIST_SAVED"), run(controller, save));
			// Clears the in-memory playlist so that the LOAD below can only succeed by reading the
			// saved file.
			m.setPlaylist.accept(null);
			// The file was written moments ago, well within one day, so LOAD reports it loaded and
			// the status is FRESH.
			Intent load = m.loadIntent.apply(app, FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
			assertEquals(m.screen, singletonList("PLAYLIST_LOADED"), run(controller, load));
			assertEquals(m.screen, PlaylistStatus.FRESH, m.status.apply(app));
			assertEquals(m.screen, expected, tracks(m.playlist.get()));

			// Backdated by two days, beyond the one-day maximum age, so the same LOAD intent now
			// yields STALE.
			new File(app.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 2 * DAY);
			assertEquals(m.screen, singletonList("PLAYLIST_NOT_LOADED STALE"), run(controller, load));
		}
	}

	@Test
	public void cancelDuringExpandAnswersOneCancelledError() {
		for (Manager m : MANAGERS) {
			ServiceController<? extends IntentService> controller = start(m);
			// The worker is held so that CANCEL arrives while EXPAND is queued.
			shadowOf(worker(controller)).pause();
			// Both intents are queued while the worker is paused, so CANCEL is already waiting
			// when EXPAND begins.
			controller.withIntent(expandIntent(m)).startCommand(0, ++startId);
			controller.withIntent(new Intent(m.action("action.CANCEL"), null, app, m.type)).startCommand(0, ++startId);
			shadowOf(worker(controller)).unPause();
			// run with no intents only drains the loopers. A single ERROR broadcast is expected,
			// and no PLAYLIST_EXPANDED.
			assertEquals(m.screen, singletonList("ERROR CANCELLED_EXPANDING"), run(controller));
			assertEquals(m.screen, PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
		}
	}
}
