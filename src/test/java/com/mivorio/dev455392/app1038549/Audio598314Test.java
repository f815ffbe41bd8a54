/*
 * Exercises the Audio598314 launcher screen against the real services. StartApp.bindServices
 * supplies the bound AudioService and AudioCacheService, the screen is created and idled, and
 * await() delivers started-service intents while the main looper moves forward in 20 ms frames.
 * Tests tap rows and controls, pick context-menu items from the long-press dialog, walk through
 * the ringtone permission steps, and download then delete a remote track. They check service
 * state, screen texts, preferences and toasts. Every source the shadow player opens is recorded,
 * so the download test can confirm that the cached file was played.
 */
package com.mivorio.dev455392.app1038549;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio598314Test {

	/**
	 * The URL of the remote track in row 2, which is the key used to query the cache service.
	 */
	private static final String REMOTE = "http://localhost:8642/tracks/remote1.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The two bound services are put in first, so a start intent for either one reaches the bound
	 * instance instead of a new one.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Every data source the shadow player was asked to open, in order.
	 */
	private final List<DataSource> played = new ArrayList<>();
	private AudioService player;
	private AudioCacheService cache;
	private Audio598314 screen;

	@Before
	public void setUp() {
		MediaServer.ensureStarted();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		// Every asset descriptor maps to the single key "asset", so metadata added under that key
		// applies to any asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Index 0 is the player and index 1 is the cache, as the casts below expect.
		Object[] bound = StartApp.bindServices(app);
		player = (AudioService) bound[0];
		cache = (AudioCacheService) bound[1];
		services.put(AudioService.class, player);
		services.put(AudioCacheService.class, cache);
		screen = Robolectric.buildActivity(Audio598314.class).setup().get();
		idle();
		// Binding records its intents as started services; they are no starts to hand over.
		while (shadowOf(app).getNextStartedService() != null) {
		}
	}

	/** Runs the main thread's tasks and a frame, so the list lays out its changes. */
	private void idle() {
		// 20 ms covers both the queued tasks and one frame of layout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private void allowWriteSettings(int mode) {
		// Sets the WRITE_SETTINGS app-op for this app's uid, which the ringtone test switches from
		// errored to allowed.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	/** Hands the started services their intents, as the system would, until the condition holds. */
	private void await(BooleanSupplier condition) throws Exception {
		// Fails after 20 s of wall time. Every start handed over uses id 1, and a start for a
		// class not seen yet creates that service first.
		long end = System.currentTimeMillis() + 20000;
		for (Intent started; !condition.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
				if (!services.containsKey(type)) {
					services.put(type, Robolectric.buildService(type).create().get());
				}
				services.get(type).onStartCommand(started, 0, 1);
			}
			idle();
		}
	}

	private View row(int index) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Scrolling first makes sure the row is laid out, so that after idle() its holder can be
		// found by adapter position.
		list.scrollToPosition(index);
		idle();
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	/** Long-presses a row and picks the context item with that title. */
	private void contextItem(int index, int title) {
		row(index).performLongClick();
		idle();
		// The long-press opens an AlertDialog whose list holds the menu titles, and the item whose
		// text matches the resource string is clicked.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().equals(screen.getString(title))) {
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		}
		// No title matched, so the test fails and names the missing item.
		throw new AssertionError("no item " + screen.getString(title));
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A text that the latest dialog shows, else null. */
	private String dialogText(int id) {
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		// Gives null as well when the view exists but is not VISIBLE, so a hidden status line
		// reads as absent.
		return view != null && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void tappedTrackPlaysAndTheControlsFollow() throws Exception {
		row(0).performClick();
		await(() -> player.isPlaying());
		assertEquals("Track 1", player.getCurrentItem().title);
		assertEquals("Track 1", text(R.id.track_title));
		// The provider's 60000 ms length is shown as 1:00.
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		// Pausing brings back the play button, and next then plays the following row.
		screen.findViewById(R.id.pause).performClick();
		await(() -> player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		screen.findViewById(R.id.next).performClick();
		await(() -> player.isPlaying());
		assertEquals("Track 2", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatChangeTheServiceAndPersist() {
		screen.findViewById(R.id.indicator_shuffle).performClick();
		// Each row shows the track of the new order at its position.
		Playlist shuffled = ReflectionHelpers.getField(screen, "playlist");
		for (int i = 0; i < shuffled.size(); i++) {
			assertEquals(shuffled.getItem(i).title, ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		// One click of repeat sets ONE_TRACK, and the menu item then sets ALL_TRACKS.
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

		// Both modes are stored by enum name in this preferences file.
		android.content.SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev455392.app1038549.AudioActivity", 0);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoShowsAStreamsStatusAndAnAssetsTags() throws Exception {
		// Row 3 is the stream, whose dialog gets a status line once the status has been fetched.
		contextItem(3, R.string.audio_context_menu_track_info);
		await(() -> dialogText(R.id.shoutcast_text) != null);
		assertTrue(dialogText(R.id.title_text).endsWith("Mivorio Test Stream - Silence"));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		ShadowDialog.getLatestDialog().dismiss();

		// The key "asset" is the one every asset descriptor maps to, so row 0 gets this artist.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
		contextItem(0, R.string.audio_context_menu_track_info);
		await(() -> "Asset Artist".equals(dialogText(R.id.artist_text)));
		// A plain asset shows no status line.
		assertNull(dialogText(R.id.shoutcast_text));
	}

	@Test
	public void setAsRingtoneAsksForTheSettingsThenStartsTheService() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With WRITE_SETTINGS errored, the screen first asks before opening the system settings.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		contextItem(0, R.string.audio_context_menu_ringtone);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// Once the op is allowed, coming back from settings leads on to the storage permission
		// request.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, 0, null);
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(storage);
		// The grant comes back under CONTEXT_MENU_GROUP_RINGTONE as the request code, and
		// SetRingtoneService is then started with row 0's item and the ringtone type.
		screen.onRequestPermissionsResult(Audio598314.CONTEXT_MENU_GROUP_RINGTONE, storage, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent ringtone = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
		assertEquals("Track 1", ((AudioItem) ringtone.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
		assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));

		// The service's completion broadcast, sent with the default category, makes the screen
		// show the ringtone_set toast.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(SetRingtoneService.ACTION_RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT));
		idle();
		assertEquals(screen.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadReachesDownloadedPlaysTheFileAndDeleteRemovesIt() throws Exception {
		contextItem(2, R.string.audio_context_menu_download_and_play);
		// Waits both for the file to be cached and for playback to have started.
		await(() -> cache.getStatus(REMOTE) == CacheItem.CacheStatus.DOWNLOADED && player.isPlaying());
		File file = new File(cache.getFilePath(REMOTE));
		assertTrue(file.length() > 0);
		assertTrue(player.isPlayingCachedFile());
		// The player's data sources include the cached file's path.
		assertTrue(played.contains(DataSource.toDataSource(file.getPath())));

		// Delete removes the file, and the cache no longer lists the URL.
		contextItem(2, R.string.audio_context_menu_delete);
		await(() -> !file.exists());
		assertFalse(cache.hasCachedFile(REMOTE));
	}

	@Test
	public void navigationAboutAndUp() {
		((RecyclerView) screen.findViewById(R.id.navigation_list)).findViewHolderForAdapterPosition(1).itemView.performClick();
		assertEquals(Audio598316.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		shadowOf(screen).clickMenuItem(R.id.about);
		assertEquals(AboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// Up from Audio598316 leads back to the launcher screen.
		Audio598316 other = Robolectric.buildActivity(Audio598316.class).setup().get();
		shadowOf(other).clickMenuItem(android.R.id.home);
		assertEquals(Audio598314.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
	}
}
