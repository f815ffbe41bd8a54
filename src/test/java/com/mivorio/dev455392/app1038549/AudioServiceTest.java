/*
 * Tests AudioService's playback commands by calling onStartCommand directly and reading back the
 * local broadcasts it sends. setUp gives the fake media player durations for the two packaged
 * tracks and the live stream. It registers a receiver that turns each state, track or error
 * broadcast into one string such as "Playing" or "track 1". It then binds the service as a screen
 * would and hands it the Audio598314 playlist built from resources. send and complete clear that
 * log, trigger one command or one track completion, idle the main looper and return what was
 * broadcast, so each assertion sees only the events of one step.
 */
package com.mivorio.dev455392.app1038549;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Source of playlist index 2; tests add media info or an exception for it before that index is
	 * played.
	 */
	private static final String REMOTE = "http://localhost:8642/tracks/remote1.wav";
	/**
	 * Source of playlist index 3, given a 3600000 ms duration.
	 */
	private static final String LIVE = "http://localhost:8642/stream";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() throws IOException {
		// Asset descriptors are told apart by their offset in the package.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override
			public String toString(FileDescriptor fd, long offset) {
				return "asset@" + offset;
			}
		});
		// Both packaged tracks report 3000 ms, so they prepare without further setup.
		for (String asset : new String[] {"audio/track1.wav", "audio/track2.wav"}) {
			AssetFileDescriptor afd = context.getAssets().openFd(asset);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
					new ShadowMediaPlayer.MediaInfo(3000, 0));
			afd.close();
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(3600000, 0));

		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction("com.mivorio.dev455392.app1038549.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String action = intent.getAction();
				// The part of the action after the last dot picks the kind of event.
				String name = action.substring(action.lastIndexOf('.') + 1);
				if (name.equals("STATE_CHANGED")) {
					received.add(intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.STATE"));
				} else if (name.equals("TRACK_CHANGED")) {
					received.add("track " + intent.getIntExtra("com.mivorio.dev455392.app1038549.extra.TRACK_INDEX", -1));
				} else if (intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.ERROR_MESSAGE") != null) {
					received.add("ERROR");
				}
			}
		}, filter);

		// A bound client, as the screens bind it, hands over a screen's playlist.
		Intent bind = new Intent("com.mivorio.dev455392.app1038549.audio.action.START", null, context, AudioService.class);
		bind.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYER_TYPE", 0);
		AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
		// The binder's reference is the instance clients use, so setPlaylist and every command go
		// to it.
		service = (AudioService) ((WeakBinder) created.onBind(bind)).reference.get();
		Playlist.Builder builder = new Playlist.Builder(context);
		builder.name = "Audio598314/playlist_1";
		builder.ownerClassName = "com.mivorio.dev455392.app1038549.Audio598314";
		service.setPlaylist(builder.fromResources(context, R.array.Audio598314_track_files, R.array.Audio598314_track_titles,
				R.array.Audio598314_track_descriptions, R.array.Audio598314_track_types).build());
	}

	private List<String> send(String action, int trackIndex) {
		received.clear();
		Intent intent = new Intent(action, null, context, AudioService.class);
		// A negative index leaves TRACK_INDEX out, for commands that act on the current track.
		if (trackIndex >= 0) {
			intent.putExtra("com.mivorio.dev455392.app1038549.extra.TRACK_INDEX", trackIndex);
		}
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return received;
	}

	private List<String> complete() {
		received.clear();
		// Fires the player's completion listener, as if the current track had ended.
		shadowOf(service.player).invokeCompletionListener();
		shadowOf(Looper.getMainLooper()).idle();
		return received;
	}

	@Test
	public void playsPausesAndMovesOnByRepeatMode() {
		// Playing index 1 broadcasts the track change first, then Preparing, then Playing.
		assertEquals("[track 1, Preparing, Playing]", send(service.getPlayAction(), 1).toString());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		// The tap intent of the foreground notification opens the playlist's owner, Audio598314.
		Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals("com.mivorio.dev455392.app1038549.Audio598314", tap.getComponent().getClassName());
		assertEquals("[Paused]", send(service.getPauseAction(), -1).toString());
		// Play on the paused track resumes with Playing alone, with no new track change or
		// prepare.
		assertEquals("[Playing]", send(service.getPlayAction(), 1).toString());
		// Next moves to index 2, the remote track, which is given media info first so that it
		// prepares.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(3000, 0));
		assertEquals("[track 2, Preparing, Playing]", send(service.getNextAction(), -1).toString());

		send(service.getPlayAction(), 3);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Completing index 3 with ALL_TRACKS wraps to track 0; the same completion with OFF below
		// stops the player.
		assertEquals("[track 0, Preparing, Playing]", complete().toString());

		send(service.getPlayAction(), 3);
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		assertEquals("[Stopped]", complete().toString());
		assertTrue(service.isStopped());
	}

	@Test
	public void autoplayIntentWaitsForItsPlaylist() {
		Playlist loaded = service.getPlaylist();
		// With no playlist, a play intent naming a playlist id broadcasts nothing until
		// onPlaylistLoaded supplies that playlist.
		service.setPlaylist(null);
		received.clear();
		Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev455392.app1038549.extra.TRACK_INDEX", 1);
		intent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYLIST_ID", loaded.id);
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(received.isEmpty());
		AudioService.onPlaylistLoaded(loaded);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[track 1, Preparing, Playing]", received.toString());
	}

	@Test
	public void failingSourceAnswersError() {
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
		// A failing source still announces the track and Preparing, then stops and broadcasts an
		// error.
		assertEquals("[track 2, Preparing, Stopped, ERROR]", send(service.getPlayAction(), 2).toString());
	}

	@Test
	public void liveStreamPlaysAsStream() {
		assertEquals("[track 3, Preparing, Playing]", send(service.getPlayAction(), 3).toString());
		assertTrue(service.isStreaming());
		assertEquals("Live Stream", service.getNowPlayingText());
	}
}
