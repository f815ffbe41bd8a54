/*
 * Drives the Audio598562 screen end to end under Robolectric. Each test opens the screen and waits
 * for its list to fill from the local media server. It then taps rows, controls and context-menu
 * items, and checks both the views and the real AudioService and AudioCacheService instances.
 * setUp creates those two services and registers their binders, so the screen's bindService calls
 * reach them. pump plays the system's part: it delivers every queued startService intent to the
 * matching instance and idles the main looper until a condition holds. tearDown closes the
 * screens, destroys the services and resets the static cache registration and DataSource state, so
 * no test sees another's.
 */
package com.mivorio.dev455392.app1038549;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Audio598562 driven as a user drives it, with its services joined as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class Audio598562Test {

	/**
	 * Prefix shared by the app's action, extra and preferences names; the trailing dot lets
	 * callers append a simple name.
	 */
	private static final String PACKAGE = "com.mivorio.dev455392.app1038549.";
	/**
	 * Remote track from the local media server; the share and download tests expect it behind row
	 * 2.
	 */
	private static final String REMOTE = "http://localhost:8642/tracks/remote1.wav";

	/**
	 * Every controller created by bind, including those pump creates for other services; all are
	 * destroyed in tearDown.
	 */
	private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
	/**
	 * Activity controllers set up through opened, the home screen included; tearDown closes them
	 * before any service is destroyed.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private Application app;
	private AudioCacheService cache;
	private AudioService player;
	private Audio598562 screen;
	private RecyclerView list;
	/**
	 * Last start id given to onStartCommand; pump pre-increments it, so delivered intents get 1,
	 * 2, 3 and so on in delivery order.
	 */
	private int startId;

	@Before
	public void setUp() {
		MediaServer.ensureStarted();
		app = RuntimeEnvironment.getApplication();
		// Every source reports a 60000 ms duration, so the seek to 30000 in the controls test lies
		// inside the track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Asset descriptors are named by their offset, so metadata added for an asset in the track
		// info test matches the source later opened for that asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Both the START action and a plain explicit intent are registered, so a bindService with
		// either one gets the cache binder.
		cache = bind(AudioCacheService.class, PACKAGE + "AudioCache.action.START", new Intent(app, AudioCacheService.class));
		player = bind(AudioService.class, PACKAGE + "audio.action.START");
	}

	/**
	 * setup() takes the activity through create, start and resume to visible; the controller is
	 * recorded for tearDown and returned so a test can recreate it.
	 */
	private <T extends android.app.Activity> ActivityController<T> opened(ActivityController<T> controller) {
		screens.add(controller.setup());
		return controller;
	}

	@After
	public void tearDown() {
		// A screen left started would still answer the managers' broadcasts of the next test.
		for (ActivityController<?> opened : screens) {
			opened.close();
		}
		// Services go only after every screen is closed, so no open screen is left bound to a
		// destroyed service.
		for (ServiceController<? extends Service> controller : controllers) {
			controller.destroy();
		}
		// Sets the static registration for the cache file back to null, so a later test does not
		// start with this test's entry.
		AudioCacheService.registerCache("audio_cache.dat", null);
		// Drops the descriptor transform set in setUp.
		DataSource.reset();
	}

	/** Creates the service and answers a bindService of each intent (or action) with its binder. */
	private <T extends Service> T bind(Class<T> type, Object... intents) {
		// create() runs onCreate only; the service is not started, so its start intents arrive
		// later through pump.
		ServiceController<T> controller = Robolectric.buildService(type).create();
		controllers.add(controller);
		for (Object intent : intents) {
			// A String is taken as an action aimed explicitly at the type, while an Intent is
			// registered as given; later bindService calls are matched against these intents.
			Intent i = intent instanceof Intent ? (Intent) intent : new Intent((String) intent, null, app, type);
			// The binder comes from onBind on this same instance, so the screen and the test hold
			// one service object.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, type), controller.get().onBind(i));
		}
		return controller.get();
	}

	/** Hands the started services their intents, as the system would, until the condition holds. */
	private void pump(BooleanSupplier condition) throws Exception {
		// Twenty-second limit, checked after each round, so a condition that never holds fails as
		// "timed out" instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				if (started.getAction() == null && started.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
					continue; // Robolectric lists a bindService there too.
				}
				Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
				// The two services set up in setUp get their intents on the instances the screen
				// is bound to; any other service is built anew by bind for each intent.
				Service service = type == AudioService.class ? player : type == AudioCacheService.class ? cache : bind(type);
				service.onStartCommand(started, 0, ++startId);
			}
			// Advancing the main looper 20 ms runs posted work and short delays, including results
			// that background threads post back, before the condition is checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The short sleep gives background threads, such as downloads from the local server,
			// time to post their results.
			Thread.sleep(5);
		}
	}

	private void open(Intent intent) throws Exception {
		screen = opened(Robolectric.buildActivity(Audio598562.class, intent)).get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Its playlist manager finds no saved file, expands the feed from the media server and saves it.
		pump(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 7);
	}

	/**
	 * Scrolling alone does not bind a holder; pump idles the looper until layout has produced the
	 * holder at that position.
	 */
	private View row(int position) throws Exception {
		list.scrollToPosition(position);
		pump(() -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * Throws if the id is missing from parent or is not a TextView.
	 */
	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Long-presses a row and chooses the context-menu item of the group. */
	private void choose(int position, int group) throws Exception {
		assertTrue(row(position).performLongClick());
		// The long press builds the window's context menu, which the activity does not expose, so
		// it is read from the window's mContextMenu field.
		Menu menu = ReflectionHelpers.getField(screen.getWindow(), "mContextMenu");
		// The first item of the group is used, and onContextItemSelected is called directly rather
		// than through the menu's own dispatch.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no item of group " + group);
	}

	@Test
	public void opensFromTheNavigationWithItsExpandedList() throws Exception {
		// The home screen's navigation entry at position 2 starts this screen; the intent it
		// started is reused, so the screen opens with the extras it would get from there.
		Audio598314 home = opened(Robolectric.buildActivity(Audio598314.class)).get();
		RecyclerView navigation = (RecyclerView) home.findViewById(R.id.navigation_list);
		navigation.findViewHolderForAdapterPosition(2).itemView.performClick();
		open(shadowOf(home).getNextStartedActivity());
		assertEquals(screen.getString(R.string.Audio598562_activity_title), text(screen.getWindow().getDecorView(), R.id.toolbar_title));
		// Rows 0, 3 and 4 hold a track, the stream and an episode; together with open's count of
		// 7, this shows the feed was expanded into separate rows.
		assertEquals("Track 1", text(row(0), R.id.row_title));
		assertEquals("Live Stream", text(row(3), R.id.row_title));
		assertEquals("Episode 1: Getting started", text(row(4), R.id.row_title));
	}

	@Test
	public void tappedTrackPlaysAndTheControlsFollowIt() throws Exception {
		// A null intent opens the screen with no extras.
		open(null);
		row(1).performClick();
		// The row tap reaches the player through its binder and start intents, and pump delivers
		// them until playback starts.
		pump(() -> player.isPlaying());
		assertEquals("Track 2", player.getCurrentItem().title);
		assertEquals("Track 2", text(screen.findViewById(R.id.music_controls), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener with fromUser true, as a drag would: 30000 ms into the 60000 ms track
		// set in setUp, which shows as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		// The check uses at least 30000, because playback may have moved past the seek point by
		// the time the position is read.
		assertTrue(player.getCurrentPosition() >= 30000);
		assertEquals("0:30", text(screen.findViewById(R.id.music_controls), R.id.time_current));

		screen.findViewById(R.id.pause).performClick();
		pump(() -> player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// From Track 2, prev goes to Track 1, and the test expects playback to resume even though
		// it was paused.
		screen.findViewById(R.id.prev).performClick();
		pump(() -> player.isPlaying() && "Track 1".equals(player.getCurrentItem().title));
	}

	@Test
	public void shuffleAndRepeatSwitchWithTheirIcons() throws Exception {
		open(null);
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		// Each click steps the repeat mode, ONE_TRACK first and ALL_TRACKS second, and the icon
		// changes with the mode.
		repeat.performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		repeat.performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// In ALL_TRACKS the icon is tinted with the theme's colorPrimary through an SRC_IN filter.
		int primary = ThemeAttrs.resolveColor(screen, R.attr.colorPrimary);
		assertEquals(new PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_IN), repeat.getColorFilter());

		ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		// Whatever the off tint is, turning shuffle on must change the filter.
		Object offColor = shuffle.getColorFilter();
		shuffle.performClick();
		assertFalse(offColor.equals(shuffle.getColorFilter()));
		// Each row shows the track of the new order at its position.
		Playlist shuffled = ReflectionHelpers.getField(screen, "playlist");
		for (int i = 0; i < shuffled.size(); i++) {
			assertEquals(shuffled.getItem(i).title, text(row(i), R.id.row_title));
		}
		// The chosen mode is saved under PLAYLIST_MODE in the preferences file PACKAGE +
		// "AudioActivity", not in one named after this screen.
		assertEquals("SHUFFLE", app.getSharedPreferences(PACKAGE + "AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYLIST_MODE", null));
	}

	private Dialog trackInfo(String title) throws Exception {
		// The latest dialog may still be the one shown before, so the test waits for the given
		// title; startsWith lets text follow the title.
		pump(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
				&& text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text).startsWith(title));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void trackInfoShowsTheStreamStatusAndTheAssetTags() throws Exception {
		open(null);
		// Row 3 is the live stream, so the dialog shows a stream status line.
		choose(3, 6);
		Dialog dialog = trackInfo("Live Stream");
		assertTrue(text(dialog.getWindow().getDecorView(), R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		// Robolectric's showDialog prepares a dialog only when it creates it.
		screen.removeDialog(2);

		// The metadata key is built with the same offset-based name that setUp's transform gives,
		// so the retriever finds the artist when track1's asset is read.
		AssetFileDescriptor afd = app.getAssets().openFd("audio/track1.wav");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
		choose(0, 6);
		dialog = trackInfo("Track 1");
		assertEquals("Asset Artist", text(dialog.getWindow().getDecorView(), R.id.artist_text));

		// Turned while the tags load, before its list is loaded again, the screen looks them up again.
		screen.removeDialog(2);
		choose(0, 6);
		// recreate keeps the same controller in screens, so tearDown still closes the new
		// activity.
		screen = (Audio598562) screens.get(screens.size() - 1).recreate().get();
		// Robolectric keeps its own dialogs and restores none, so the restored progress dialog is shown here.
		screen.showDialog(3);
		dialog = trackInfo("Track 1");
		assertEquals("Asset Artist", text(dialog.getWindow().getDecorView(), R.id.artist_text));
	}

	@Test
	public void ringtoneStartsTheRingtoneServiceWithTheTrack() throws Exception {
		open(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		choose(1, 1);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
		AudioItem item = started.getParcelableExtra(PACKAGE + "SetRingtoneService.AUDIO_ITEM");
		assertEquals("audio/track2.wav", item.uri);
		assertEquals(1, started.getIntExtra(PACKAGE + "SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void shareSendsTheTrackText() throws Exception {
		open(null);
		choose(2, 4);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Remote Track " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadCachesTheRemoteTrackAndDeleteRemovesIt() throws Exception {
		open(null);
		choose(2, 12);
		pump(() -> cache.hasCachedFile(REMOTE));
		assertEquals(screen.getString(R.string.cache_status_downloaded), text(row(2), R.id.row_status));
		choose(2, 19);
		pump(() -> !cache.hasCachedFile(REMOTE));
	}
}
