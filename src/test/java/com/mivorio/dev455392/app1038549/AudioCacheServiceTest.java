/*
 * Tests AudioCacheService directly: downloads from the local media server, cache hits, deletion,
 * cancellation, refused content and the saved index across restarts. A local broadcast receiver
 * registered in setUp logs every status, result and downloader-cancel broadcast in order, and
 * received and statuses filter that log by action and by file. service creates one instance per
 * class on first use. await delivers each queued startService intent to that instance and idles
 * the main looper until a condition holds, standing in for the system. tearDown unregisters the
 * receiver, destroys the services and clears the static cache registration.
 */
package com.mivorio.dev455392.app1038549;

import static com.mivorio.dev455392.app1038549.AudioCacheService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.OutputStream;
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
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String TRACK = "http://localhost:8642/tracks/remote1.wav";
	/**
	 * Sent by the downloader itself rather than the cache service; it is listened for so the
	 * cancel test can count it.
	 */
	private static final String FD_CANCELLED = "com.mivorio.dev455392.app1038549.FileDownloader.broadcast.CANCELLED";

	/**
	 * One controller per service class; removing and destroying an entry lets a test get a fresh
	 * instance of that class next time.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Every broadcast in arrival order; a test clears it to count only the broadcasts that come
	 * later.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private Application app;
	private int startId;

	@Before
	public void setUp() {
		MediaServer.ensureStarted();
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(FD_CANCELLED);
		for (String action : new String[] {ACTION_BROADCAST_STATUS_CHANGE, ACTION_BROADCAST_DOWNLOADED, ACTION_BROADCAST_ALREADY_IN_CACHE,
				ACTION_BROADCAST_DELETED, ACTION_BROADCAST_ERROR, ACTION_BROADCAST_SAVED, ACTION_BROADCAST_LOADED}) {
			filter.addAction(action);
		}
		// With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	/**
	 * Creates the service the first time its class is asked for and then returns the same
	 * instance, so started intents and direct calls reach one object.
	 */
	private <T extends Service> T service(Class<T> type) {
		if (!services.containsKey(type)) {
			services.put(type, Robolectric.buildService(type).create());
		}
		return type.cast(services.get(type).get());
	}

	/** Hands the started services their intents, as the system would, until the condition holds. */
	private void await(BooleanSupplier condition) throws Exception {
		// Ten-second limit, checked before each round, so a condition that never holds fails
		// instead of spinning.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				// Each queued intent goes to the class its component names, with start ids that
				// keep rising across the test.
				service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(started, 0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	private List<Intent> received(String action) {
		List<Intent> result = new ArrayList<>();
		for (Intent intent : received) {
			if (intent.getAction().equals(action)) {
				result.add(intent);
			}
		}
		return result;
	}

	/**
	 * Statuses broadcast for one uri, in order, as a list string such as [QUEUED, DOWNLOADING,
	 * DOWNLOADED], so one assert checks the whole sequence.
	 */
	private String statuses(String uri) {
		List<String> result = new ArrayList<>();
		for (Intent intent : received(ACTION_BROADCAST_STATUS_CHANGE)) {
			if (uri.equals(intent.getStringExtra(EXTRA_FILE))) {
				result.add(intent.getStringExtra(EXTRA_STATUS));
			}
		}
		return result.toString();
	}

	@Test
	public void downloadIntentCachesTheTrackThenAlreadyInCacheThenDelete() throws Exception {
		// The download is started rather than called, so it runs through onStartCommand as a
		// system delivery would.
		app.startService(new Intent(ACTION_DOWNLOAD, null, app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, TRACK));
		await(() -> !received(ACTION_BROADCAST_DOWNLOADED).isEmpty());
		AudioCacheService cache = service(AudioCacheService.class);
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(TRACK));
		File file = new File(cache.getFilePath(TRACK));
		assertEquals(file.getPath(), received(ACTION_BROADCAST_DOWNLOADED).get(0).getStringExtra(EXTRA_TO_PATH));
		assertTrue(file.length() > 0);
		// Once the download ends, the service has left the foreground.
		assertTrue(shadowOf(cache).isForegroundStopped());

		// onBind returns a WeakBinder, and its reference is the instance a bound client would use.
		AudioCacheService bound = ((WeakBinder<AudioCacheService>) cache.onBind(new Intent())).reference.get();
		// A download of a track already cached is accepted, but it is answered with
		// ALREADY_IN_CACHE and does not download again.
		assertTrue(bound.downloadAutoplay(TRACK, false));
		await(() -> !received(ACTION_BROADCAST_ALREADY_IN_CACHE).isEmpty());
		assertTrue("no download, no foreground", shadowOf(cache).isForegroundStopped());

		app.startService(new Intent(ACTION_DELETE, null, app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, TRACK));
		await(() -> !received(ACTION_BROADCAST_DELETED).isEmpty());
		assertFalse(file.exists());
		assertFalse(cache.hasCachedFile(TRACK));
	}

	@Test
	public void deleteEndingAfterTheServiceIsDestroyedStillClearsTheEntry() throws Exception {
		AudioCacheService cache = service(AudioCacheService.class);
		// Selecting the index file keeps the entry under audio_cache.dat, which the second
		// instance below reads back.
		cache.selectFile("audio_cache.dat");
		assertTrue(cache.download(TRACK, false, false, null));
		await(() -> cache.hasCachedFile(TRACK));
		File file = new File(cache.getFilePath(TRACK));
		// deleteCachedFile returns before the delete ends, so the service is destroyed before its
		// DELETED broadcast arrives.
		assertTrue(cache.deleteCachedFile(TRACK));
		services.remove(AudioCacheService.class).destroy();
		await(() -> !received(ACTION_BROADCAST_DELETED).isEmpty());
		assertFalse(file.exists());
		// A fresh instance reading the same index must not list the deleted track.
		AudioCacheService second = service(AudioCacheService.class);
		second.selectFile("audio_cache.dat");
		assertFalse(second.hasCachedFile(TRACK));
	}

	@Test
	public void cancelDuringSlowDownloadAnswersOnceAndLeavesNoFile() throws Exception {
		AudioCacheService cache = service(AudioCacheService.class);
		// Requested with a rate query as the slow download; waiting for its partial file makes the
		// cancel land mid-download.
		String slow = "http://localhost:8642/episodes/episode1.wav?rate=400";
		assertTrue(cache.download(slow, false, false, null));
		await(() -> new File(cache.getPartialPath(slow)).exists());
		cache.cancelDownload(slow);
		await(() -> cache.getStatus(slow) == CacheItem.CacheStatus.CANCELLED);
		assertTrue(shadowOf(cache).isForegroundStopped());

		// The downloader goes on with the next download, which is not taken for cancelled.
		assertTrue(cache.download(TRACK, false, false, null));
		await(() -> !received(ACTION_BROADCAST_DOWNLOADED).isEmpty());
		// Exactly one downloader cancel broadcast arrives, even though a second download runs
		// after it, and no error is broadcast.
		assertEquals(1, received(FD_CANCELLED).size());
		assertTrue(received(ACTION_BROADCAST_ERROR).isEmpty());
		assertEquals("[QUEUED, DOWNLOADING, CANCELLED]", statuses(slow));
		assertFalse(new File(cache.getFilePath(slow)).exists());
		assertFalse(new File(cache.getPartialPath(slow)).exists());
	}

	@Test
	public void htmlAnswerIsRefusedWithItsMessage() throws Exception {
		AudioCacheService cache = service(AudioCacheService.class);
		// The server answers this path with an HTML page, which the service must refuse by its
		// text/html type.
		String page = "http://localhost:8642/page.html";
		assertTrue(cache.download(page, false, false, null));
		await(() -> !received(ACTION_BROADCAST_ERROR).isEmpty());
		Intent error = received(ACTION_BROADCAST_ERROR).get(0);
		assertEquals(page, error.getStringExtra(EXTRA_FILE));
		// The message is the app's string with the refused type filled in.
		assertEquals(app.getString(R.string.error_unacceptable_mime_type, "text/html"), error.getStringExtra(EXTRA_ERROR_MESSAGE));
		assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(page));
		assertFalse(new File(cache.getFilePath(page)).exists());
	}

	@Test
	public void savedIndexIsLoadedAfterRestartAndScreenCacheIsMerged() throws Exception {
		AudioCacheService first = service(AudioCacheService.class);
		first.selectFile("audio_cache.dat");
		first.download(TRACK, false, false, null);
		await(() -> !received(ACTION_BROADCAST_SAVED).isEmpty());
		String path = first.getFilePath(TRACK);
		// The first instance is destroyed and the static registration cleared, so the second
		// instance must read the index from disk.
		services.remove(AudioCacheService.class).destroy();
		AudioCacheService.registerCache("audio_cache.dat", null);

		String episode = "http://localhost:8642/episodes/episode2.wav";
		// A cache index as a screen keeps it, holding only a READY entry for an episode, written
		// to the screen's own file.
		AudioCacheMap screen = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		screen.setStatus(episode, CacheItem.CacheStatus.READY);
		try (OutputStream out = app.openFileOutput("Audio598314_cache.dat", Context.MODE_PRIVATE)) {
			screen.write(out);
		}

		AudioCacheService second = service(AudioCacheService.class);
		second.selectFile("audio_cache.dat");
		await(() -> second.hasCachedFile(TRACK));
		assertEquals(path, second.getFilePath(TRACK));
		// The merge takes in the screen's entries and then deletes the screen's file; the await
		// checks both.
		second.loadAndMerge("Audio598314_cache.dat");
		await(() -> second.isInCache(episode) && !app.getFileStreamPath("Audio598314_cache.dat").exists());
		received.clear();
		AudioCacheService.requestSave(app, second);
		await(() -> !received(ACTION_BROADCAST_SAVED).isEmpty());
		// Read straight from the file, so it shows what was saved rather than what is held in
		// memory.
		AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
		assertTrue(saved.contains(episode));
		assertTrue(saved.hasCachedFile(TRACK));
	}
}
