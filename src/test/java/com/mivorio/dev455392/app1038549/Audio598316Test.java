/*
 * Runs the Audio598316 playlist screen against real AudioService and AudioCacheService instances
 * bound through the shadow application. await() feeds them started-service intents and steps the
 * main looper until a condition holds. open() waits for the screen's feed to expand to seven rows.
 * The tests then cover launcher navigation, playback controls, shuffle and repeat with their saved
 * preferences, and track info, ringtone, share and download with delete through each row's context
 * menu. tearDown closes every screen and service and resets a static cache registration.
 */
package com.mivorio.dev455392.app1038549;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio598316Test {

	private static final String REMOTE = "http://localhost:8642/tracks/remote1.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds one controller per service class, so that bindings and starts reach the same instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Every screen started, kept so tearDown can close it.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	/**
	 * Goes up with each start handed over, so every onStartCommand call gets a new id.
	 */
	private int startId;
	/**
	 * The screen most recently opened by open().
	 */
	private Audio598316 screen;

	/** A row's long-press menu, as its listener fills it. */
	static final class RowMenu extends RoboMenu implements ContextMenu {
		RowMenu(Context context) { super(context); }
		/**
		 * Header calls are accepted and ignored, and each returns this so calls can be chained.
		 */
		public ContextMenu setHeaderTitle(int titleRes) { return this; }
		public ContextMenu setHeaderTitle(CharSequence title) { return this; }
		public ContextMenu setHeaderIcon(int iconRes) { return this; }
		public ContextMenu setHeaderIcon(Drawable icon) { return this; }
		public ContextMenu setHeaderView(View view) { return this; }
		public void clearHeader() {}
	}

	@Before
	public void setUp() {
		MediaServer.ensureStarted();
		// Every source the shadow player opens reports a length of 600000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// Asset descriptors are keyed by their offset, so metadata added for track1's descriptor
		// matches only that asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The screens and the player bind the real services, as the system would hand them over.
		bindable(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
				new Intent(app, AudioCacheService.class));
		bindable(AudioService.class, new Intent("com.mivorio.dev455392.app1038549.audio.action.START", null, app, AudioService.class));
	}

	@After
	public void tearDown() {
		// Stopped screens leave the broadcast manager, which outlives the test.
		for (ActivityController<?> controller : screens) {
			// Each screen is paused, stopped and destroyed in the order the system would use.
			controller.pause().stop().destroy();
		}
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		// registerCache is static, so after the services are destroyed it is given null for
		// audio_cache.dat.
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	private <T extends Service> T service(Class<T> type) {
		if (!services.containsKey(type)) {
			// create() runs only once per class, and later calls reuse that controller.
			services.put(type, Robolectric.buildService(type).create());
		}
		return type.cast(services.get(type).get());
	}

	private void bindable(Class<? extends Service> type, Intent... intents) {
		for (Intent intent : intents) {
			// onBind runs once per intent on the shared instance, and the binder it returns is
			// handed to a later bindService call with an equal intent.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(intent));
		}
	}

	/** Hands the started services their intents and runs the main thread until the condition holds. */
	private void await(BooleanSupplier condition) throws Exception {
		// Fails after 20 s of wall time. Each pass delivers the pending starts and then steps the
		// looper by 1 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				// Bindings are listed too: the player binds the cache service with a bare intent.
				String name = started.getComponent().getClassName();
				// A start for the cache with no action is such a binding and is skipped, and
				// SetRingtoneService is never created or started by this loop.
				if (!(started.getAction() == null && name.equals(AudioCacheService.class.getName()))
						&& !name.equals(SetRingtoneService.class.getName())) {
					// The ids run 1, 2, 3 and so on across the test.
					service(Class.forName(name).asSubclass(Service.class)).onStartCommand(started, 0, ++startId);
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			Thread.sleep(5);
		}
	}

	private void open(Intent intent) throws Exception {
		// started() records the controller for tearDown before running setup.
		screen = started(Robolectric.buildActivity(Audio598316.class, intent));
		// The list holds a feed, so the manager loads, expands and saves it.
		await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 7);
	}

	private <T extends Activity> T started(ActivityController<T> controller) {
		screens.add(controller);
		return controller.setup().get();
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private View row(int position) {
		// Scrolling and then a 100 ms step make sure the row is laid out before its holder is
		// looked up.
		list().scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void select(int position, int titleRes) {
		View row = row(position);
		RowMenu menu = new RowMenu(screen);
		// The row's own listener fills the menu, then the item with that title goes to the screen,
		// which must report it as handled.
		shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
		MenuItem item = menu.findMenuItem(screen.getString(titleRes));
		assertTrue(screen.onContextItemSelected(item));
	}

	@Test
	public void openedFromTheLauncherNavigationShowsItsExpandedList() throws Exception {
		Audio598314 launcher = started(Robolectric.buildActivity(Audio598314.class));
		RecyclerView navigation = (RecyclerView) launcher.findViewById(R.id.navigation_list);
		// Position 1 of the launcher's navigation list starts this screen.
		navigation.findViewHolderForAdapterPosition(1).itemView.performClick();
		open(shadowOf(launcher).getNextStartedActivity());
		assertEquals("Relaxing Sounds", text(screen.getWindow().getDecorView(), R.id.toolbar_title));
		assertEquals("Track 1", text(row(0), R.id.row_title));
		// The expanded list is saved in the app's files directory under this name.
		assertTrue(app.getFileStreamPath("Audio598316_playlist.json").exists());
	}

	@Test
	public void tapPlaysAndTheControlsFollowThePlayer() throws Exception {
		open(null);
		AudioService audio = service(AudioService.class);
		// Row 1 is Track 2, which the control bar shows once it is playing.
		row(1).performClick();
		await(audio::isPlaying);
		assertEquals("Track 2", text(screen.getWindow().getDecorView(), R.id.track_title));
		screen.findViewById(R.id.pause).performClick();
		await(audio::isPaused);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		screen.findViewById(R.id.next).performClick();
		// Next moves the playlist index from 1 to 2.
		await(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 2);
		shadowOf(screen).clickMenuItem(R.id.stop);
		await(audio::isStopped);
	}

	@Test
	public void shuffleAndRepeatChangeThePlayerAndAreKept() throws Exception {
		open(null);
		AudioService audio = service(AudioService.class);
		// Shuffle reaches the player at once and is confirmed with a toast.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Each row shows the track of the new order at its position.
		Playlist shuffled = ReflectionHelpers.getField(screen, "playlist");
		for (int i = 0; i < shuffled.size(); i++) {
			assertEquals(shuffled.getItem(i).title, text(row(i), R.id.row_title));
		}
		// One click of repeat sets ONE_TRACK, and the menu item then sets ALL_TRACKS.
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		// Both modes are stored by enum name in this preferences file.
		android.content.SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev455392.app1038549.AudioActivity", 0);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoShowsTheStreamStatusAndTheAssetTags() throws Exception {
		open(null);
		// Row 3 is the stream, so the status line appears once its status has been fetched.
		select(3, R.string.audio_context_menu_track_info);
		await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		String status = text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.shoutcast_text);
		assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));

		// The metadata is keyed by track1's descriptor, offset and length, which is the source the
		// screen reads for row 0.
		AssetFileDescriptor afd = app.getAssets().openFd("audio/track1.wav");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
		ShadowDialog.getLatestDialog().dismiss();
		select(0, R.string.audio_context_menu_track_info);
		// Waits until the latest dialog is showing the artist added above.
		await(() -> {
			Dialog info = ShadowDialog.getLatestDialog();
			return info.isShowing() && info.findViewById(R.id.artist_text) != null
					&& "Asset Artist".equals(((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		});
		assertEquals("Track 1", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
	}

	@Test
	public void ringtoneStartsSetRingtoneServiceWithTheTrack() throws Exception {
		// With storage mounted and the write permission already granted, choosing the ringtone
		// leads straight to the service start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		open(null);
		select(1, R.string.audio_context_menu_ringtone);
		Intent started;
		// Skips earlier starts and bindings until the SetRingtoneService intent turns up. If it
		// never does, the null intent makes the test fail.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
		AudioItem item = started.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
		// Row 1's item carries its asset path as its uri.
		assertEquals("audio/track2.wav", item.uri);
		assertEquals(RingtoneManager.TYPE_RINGTONE, started.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
	}

	@Test
	public void shareSendsTheTrackTitleAndUrl() throws Exception {
		open(null);
		// Row 2 is the remote track.
		select(2, R.string.audio_context_menu_share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text is listening_to filled with the title and URL, joined by a space.
		assertEquals(screen.getString(R.string.listening_to, "Remote Track " + REMOTE), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadAndPlayPlaysTheFileThenDeleteRemovesIt() throws Exception {
		open(null);
		AudioCacheService cache = service(AudioCacheService.class);
		AudioService audio = service(AudioService.class);
		select(2, R.string.audio_context_menu_download_and_play);
		// Waits until playback is running from the cached file.
		await(() -> audio.isPlaying() && audio.isPlayingCachedFile());
		File file = new File(cache.getFilePath(REMOTE));
		assertTrue(file.length() > 0);
		// The row's status text matches the display text of the cache status.
		assertEquals(cache.getStatus(REMOTE).getDisplayText(screen), text(row(2), R.id.row_status));

		select(2, R.string.audio_context_menu_delete);
		// Delete removes the URL from the cache, and the file on disk is gone too.
		await(() -> !cache.hasCachedFile(REMOTE));
		assertFalse(file.exists());
	}
}
