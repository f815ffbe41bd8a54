/*
 * Runs one MediaPlayer at a time for the current playlist and reports every change through local
 * broadcasts. Commands arrive as start intents in onStartCommand. A track index goes to playTrack,
 * which picks the data source and prepares asynchronously. onPrepared then calls resume to start
 * playback, and onCompletion moves to the next index or stops. setState is the only place the
 * state changes, and it also copies the state into the playlist and refreshes the notification.
 * The static instance lets playlist managers reach the running service from worker threads, always
 * by posting to the main thread.
 */
package com.mivorio.dev455392.app1038549;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays a screen's playlist: asset tracks, downloaded files from the cache, remote files and live
 * streams. Started with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions, bound with START, and
 * answering with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

	/**
	 * Preparing lasts from playTrack until onPrepared. Stopped is the initial state and also the
	 * state after an error or the end of the list.
	 */
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.mivorio.dev455392.app1038549.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_FILE = PREFIX + "extra.FILE";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Set in onCreate and cleared in onDestroy. The static callbacks read it on the main thread,
	 * so they do nothing once the service is gone.
	 */
	private static AudioService instance;

	/**
	 * Fallback track index for a PLAY intent without EXTRA_TRACK_INDEX.
	 */
	public int startIndex;
	/**
	 * Taken from PLAY and bind intents and sent with every state broadcast.
	 */
	public int playerType;
	/**
	 * Stays -1 until the first successful playTrack.
	 */
	public int currentTrackIndex = -1;

	MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	/**
	 * Read only when there is no playlist or the playlist has no repeat mode of its own; see
	 * getRepeatMode.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private String nowPlayingText = "";
	/**
	 * True between onPrepared and the next releasePlayer. Seek, duration and position calls check
	 * it because they are only valid on a prepared player.
	 */
	private boolean prepared;
	private boolean streaming;
	private boolean playingCachedFile;
	/**
	 * Set by a transient focus loss or by setAutoResume, so that regaining focus restarts a paused
	 * track.
	 */
	private boolean autoResume;
	/**
	 * Set by screens through setActive. A stopped service that is not active ends itself on
	 * unbind.
	 */
	private boolean active;
	/**
	 * Start position in milliseconds from the last PLAY intent, applied once by the next resume.
	 */
	private int pendingSeek;
	/**
	 * Id of the playlist a deferred PLAY is waiting for, and the index to play once it arrives.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if(binder instanceof WeakBinder) {
				// Any other kind of binder leaves cacheService null, and playTrack then plays
				// non-asset tracks straight from their uri.
				cacheService = (AudioCacheService) ((WeakBinder) binder).reference.get();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/**
	 * A manager loaded a playlist (worker thread). It is played when a PLAY intent waits for it.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		// Posting to the main looper keeps every read and write of the service's fields on one
		// thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Only the playlist that the latest deferred PLAY asked for is taken. A later PLAY
				// replaces pendingPlaylistId, so an older load that finishes late is ignored.
				if(service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					// Cleared first, so a second delivery of the same list does not restart
					// playback.
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.playTrack(service.pendingIndex);
				}
			}
		});
	}

	/**
	 * A manager expanded a playlist (worker thread), given as it was before. A stopped service
	 * drops that old list (not the expanded one a screen may have handed over already), so the
	 * screen hands over the expanded one.
	 */
	static void onPlaylistExpanded(final Playlist original) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Dropping the list needs both the same identity and the same contents, so it
				// happens only while the service still holds the unexpanded list.
				if(service != null && service.playlist != null && service.isStopped() && service.playlist.isSamePlaylist(original)
						&& service.playlist.hasSameContents(original)) {
					service.playlist = null;
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O; older systems ignore CHANNEL_ID.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Low importance shows the player notification without a sound.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Flags 0: the cache service is not created here, only used once a screen has started it.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, which matches no branch below.
		String action = intent != null ? intent.getAction() : null;
		if(ACTION_PLAY.equals(action)) {
			// Missing extras keep the current values, so a bare PLAY plays startIndex with the
			// same player type.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
			// Reset on every PLAY, so a seek asked for earlier is not applied to a later track.
			pendingSeek = intent.getIntExtra(EXTRA_SEEK_TO, 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if(playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The autoplay intent of a finished download: load its playlist first.
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				String title = intent.getStringExtra(EXTRA_TITLE);
				if(title != null) {
					setNowPlayingText(title);
				}
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if(loadIntent != null) {
					try {
						loadIntent.send();
					} catch(PendingIntent.CanceledException e) {
						// The load can no longer be sent, so no list will arrive and nothing is
						// left waiting for one.
						pendingPlaylistId = null;
					}
				}
			}
			else if(state == PlayerState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
				resume();
			}
			else {
				playTrack(index);
			}
		}
		else if(ACTION_PAUSE.equals(action)) {
			pause();
		}
		else if(ACTION_STOP.equals(action)) {
			stop();
		}
		else if(ACTION_PREVIOUS.equals(action) && playlist != null) {
			// The playlist picks the new index first; playTrack then plays whatever index it
			// chose.
			playlist.previous();
			playTrack(playlist.getCurrentIndex());
		}
		else if(ACTION_NEXT.equals(action) && playlist != null) {
			playlist.next(Playlist.AdvanceType.MANUAL);
			playTrack(playlist.getCurrentIndex());
		}
		// The system does not recreate the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new WeakBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// A stopped service that no screen keeps active ends once its screens are gone.
		if(!active && state == PlayerState.Stopped) {
			stopSelf();
		}
		// Returning false means onRebind is never called for clients that bind later.
		return false;
	}

	@Override
	public void onDestroy() {
		// Cleared first, so callbacks already posted by the static methods find no service.
		instance = null;
		releasePlayer();
		if(cacheBound) {
			unbindService(cacheConnection);
		}
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
		stopForeground(true);
		super.onDestroy();
	}

	private void playTrack(int index) {
		// A missing playlist or invalid index leaves the current player and state untouched.
		if(playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		playlist.setCurrentIndex(index);
		currentTrackIndex = index;
		currentItem = playlist.getItem(index);
		// The old player is released before a new one is made, so at most one exists.
		releasePlayer();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The player holds a partial wake lock while it plays, so the CPU keeps running with the
		// screen off.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		setNowPlayingText(currentItem.title != null ? currentItem.title : currentItem.uri);
		Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
		trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
		broadcast(trackChanged);
		// Receivers get the new text first, then the track index, then Preparing.
		setState(PlayerState.Preparing);
		try {
			// Reset for every track, so flags from the previous track never carry over.
			playingCachedFile = false;
			streaming = false;
			if(currentItem.isAsset()) {
				String folder = playlist.folder;
				// Example: folder "audio" and uri "intro.mp3" open "audio/intro.mp3"; a null or
				// empty folder opens "intro.mp3".
				AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else if(cacheService != null && cacheService.hasCachedFile(currentItem.uri)) {
				player.setDataSource(cacheService.getFilePath(currentItem.uri));
				playingCachedFile = true;
			}
			else {
				player.setDataSource(currentItem.uri);
				streaming = true;
			}
			// Preparation runs asynchronously; onPrepared or onError follows.
			player.prepareAsync();
		} catch(Exception e) {
			// A missing asset or an unusable path or url ends the same way as a player error:
			// stop, then an error broadcast.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void resume() {
		if(player != null && prepared) {
			// The seek is applied before start, so playback begins at the saved position.
			if(pendingSeek > 0) {
				player.seekTo(pendingSeek);
				pendingSeek = 0;
			}
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			player.start();
			setState(PlayerState.Playing);
		}
	}

	private void pause() {
		if(state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
			// The position is broadcast on pause so screens can store where the track stopped.
			broadcastPosition(player.getCurrentPosition());
		}
	}

	private void stop() {
		releasePlayer();
		// Clearing active lets the next unbind end the service.
		active = false;
		setState(PlayerState.Stopped);
	}

	private void releasePlayer() {
		if(player != null) {
			player.release();
			player = null;
		}
		// Cleared even when there was no player, so isTrackLoaded stays false.
		prepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		resume();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Example with three tracks, current index 2: OFF gives 3, which is invalid, so playback
		// stops; ALL_TRACKS wraps to 0 and reshuffles first under SHUFFLE; ONE_TRACK keeps 2 and
		// replays the track. With no playlist the service always stops.
		int index = playlist != null ? playlist.getCurrentIndex() : -1;
		Playlist.RepeatMode repeat = getRepeatMode();
		if(repeat != Playlist.RepeatMode.ONE_TRACK) {
			index++;
		}
		if(playlist != null && !playlist.isValidIndex(index) && repeat == Playlist.RepeatMode.ALL_TRACKS) {
			if(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			index = 0;
		}
		if(playlist != null && playlist.isValidIndex(index)) {
			playTrack(index);
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stop();
		Intent error = new Intent(BROADCAST_ERROR);
		// The message names nowPlayingText, which playTrack set to the failing track's title or
		// uri.
		error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_player_error, nowPlayingText));
		broadcast(error);
		// Returning true marks the error as handled, so onCompletion is not called for it.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Reports the position once a seek has landed.
		broadcastPosition(mp.getCurrentPosition());
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if(focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			// Playback resumes only if a transient loss paused it and it is still paused; a user
			// pause since then changes the state to Paused too, so autoResume is what tells the
			// cases apart.
			if(autoResume && state == PlayerState.Paused) {
				resume();
			}
			autoResume = false;
		}
		else if(state == PlayerState.Playing) {
			pause();
			// A permanent loss never resumes by itself; transient losses, including those that
			// allow ducking, pause and resume on regain.
			autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if(playlist != null) {
			// Copied into the playlist so code holding the playlist can see the state without the
			// service.
			playlist.playerState = newState;
		}
		Intent changed = new Intent(BROADCAST_STATE_CHANGED);
		// The state travels as its enum name.
		changed.putExtra(EXTRA_STATE, newState.name());
		changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
		changed.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		broadcast(changed);
		updateNotification();
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text != null ? text : "";
		Intent changed = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		changed.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcast(changed);
	}

	private void broadcastPosition(int position) {
		Intent changed = new Intent(BROADCAST_POSITION_CHANGED);
		changed.putExtra(EXTRA_SEEK_POSITION, position);
		changed.putExtra(EXTRA_FILE, currentItem != null ? currentItem.uri : null);
		broadcast(changed);
	}

	private void broadcast(Intent intent) {
		// Receivers only match if their intent filters list CATEGORY_DEFAULT, because an intent's
		// categories must all be in the filter.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Foreground while playing, a plain notification while paused, none when stopped. A tap opens
	 * the screen that owns the playlist.
	 */
	private void updateNotification() {
		if(state == PlayerState.Stopped) {
			// Passing true also removes the notification.
			stopForeground(true);
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOngoing(state != PlayerState.Paused);
		if(playlist != null && playlist.ownerClassName != null) {
			Intent open = new Intent().setClassName(this, playlist.ownerClassName);
			// Lets the opened screen tell that it was started from the notification.
			open.putExtra("fromNotification", true);
			// NEW_TASK is needed to start an activity from a service; SINGLE_TOP reuses the screen
			// if it is already on top.
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Every update uses request code 0, so FLAG_UPDATE_CURRENT replaces the extras of the
			// one existing PendingIntent.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		if(state == PlayerState.Paused) {
			// The service leaves the foreground but keeps its notification; notify with the same
			// id then swaps in the dismissible paused version.
			stopForeground(false);
			notificationManager.notify(NOTIFICATION_ID, builder.build());
		}
		else {
			// Preparing and Playing both run in the foreground with an ongoing notification.
			startForeground(NOTIFICATION_ID, builder.build());
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isStreaming() {
		// Reports false once stopped, even though the flag still holds its value from the last
		// track.
		return streaming && state != PlayerState.Stopped;
	}

	public boolean isPlayingCachedFile() {
		return playingCachedFile && state != PlayerState.Stopped;
	}

	public boolean isTrackLoaded() {
		return player != null && prepared;
	}

	public int getDuration() {
		// Gives -1 before preparation and after release; the same holds for getCurrentPosition.
		return isTrackLoaded() ? player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int ms) {
		if(isTrackLoaded()) {
			player.seekTo(ms);
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Stored in both places, so the mode is kept while no playlist is set. A playlist with its
		// own non-null mode overrides it.
		repeatMode = mode;
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Example: a playlist with ALL_TRACKS wins over a service field of OFF; a playlist with a
		// null mode falls back to the field.
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Falls back to SEQUENTIAL when there is no playlist or it has no shuffle mode.
		return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
