/*
 * An Android activity that lists a playlist of audio tracks in a RecyclerView and controls
 * playback and caching through two bound services: AudioService plays, AudioCacheService downloads
 * and tracks per-track cache status. onStart binds both services and registers four local
 * broadcast receivers, and onStop unbinds and unregisters them, so the service references and
 * receivers are live only between those two calls. The playlist is either built at once from
 * resource arrays or, when the arrays call for expansion, loaded or expanded by the playlist
 * manager service, which reports back by broadcast. When the cache service connects, a background
 * CacheSyncTask checks cache entries against files on disk and against the player state. Per-row
 * context menus start downloads, player commands, ringtone assignment behind two permission steps,
 * share intents and a track-info dialog filled by background metadata lookups.
 */
package com.mivorio.dev455392.app1038549;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for its control buttons and also the adapter's item-click and
 * context-menu listener; refreshList passes this same instance three times when it builds the
 * PlaylistAdapter.
 */
public class Audio598314 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Each context menu entry uses one of these values as its group id and the playlist row index
     * as its item id, so onContextItemSelected switches on the group and reads the row back from
     * getItemId. The three ringtone groups also serve as permission request codes, which lets
     * onRequestPermissionsResult route a grant back to the right ringtone type.
     */
    static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    static final int CONTEXT_MENU_GROUP_SHARE = 4;
	static final int CONTEXT_MENU_TRACK_INFO = 6;
	static final int CONTEXT_MENU_DOWNLOAD = 11;
	static final int CONTEXT_MENU_CACHE_ONLY = 12;
	static final int CONTEXT_MENU_CANCEL_DOWNLOAD_AND_DELETE = 13;
	static final int CONTEXT_MENU_PLAY = 14;
	static final int CONTEXT_MENU_FORWARD_PLAY = 15;
	static final int CONTEXT_MENU_PAUSE = 16;
	static final int CONTEXT_MENU_STOP = 17;
	static final int CONTEXT_MENU_RESET = 18;
	static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

	private static boolean firstRun = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate asks NavigationHelper; share texts use it to fetch the activity
	 * title when no track text is available.
	 */
	int activityIndex = -1;

	/**
	 * Remember which ringtone action and which row wait behind a permission dialog or the system
	 * write-settings screen. Both are -1 when nothing waits, and every path that finishes, denies
	 * or cancels the request puts both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it before
	 * retrying the pending ringtone action.
	 */
	private static final int PERMISSION_WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Ids for the activity's managed dialogs: the finished track-info dialog and the indeterminate
	 * progress dialog shown while metadata is fetched.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	/**
	 * Read again from the podcast preferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Created once by showToast and reused, so a new message replaces the text of the current
	 * toast instead of queueing another one.
	 */
	private Toast toast = null;

	/**
	 * Both start at the same value; applyThemeColors later resolves them from the toolbar theme.
	 * Playback controls use activeColor, and the shuffle and repeat indicators use inactiveColor
	 * while their mode is off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * Non-null only after onServiceConnected has read the service from the binder; serviceBound
	 * drops to false on disconnect or in onStop.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;

	/**
	 * cacheBound and audioCacheService mirror serviceConnection's fields for the cache service;
	 * cacheBindRequested guards against a second bind and tells onStop whether to unbind.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart never binds
	 * twice and onStop unbinds even a bind that is still connecting.
	 */
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean cacheBindRequested;
	private LocalBroadcastManager broadcastManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Last text given to setTrackTitle, kept even while titleView is null; it is written to the
	 * saved state and compared with the "no track" string to decide when the title may be
	 * overwritten.
	 */
	private String statusText;

	/**
	 * The activity's own playlist; it can be replaced by the service's instance in
	 * onServiceConnected or by the manager's result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheConnectionHolder pendingDownload;

	// Context menu and share options
	private boolean showRingtoneMenu = true;
	/**
	 * All start true; they decide which context menu entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Flipped by the blinker runnable on every tick.
	 */
	private boolean blinkState = false;

	/**
	 * Each tick toggles the current-time label between visible and invisible, so the time flashes
	 * while playback is paused. stopBlinking stops the ticks and forces the label back to VISIBLE,
	 * so a stop never leaves it hidden.
	 */
	private TitleBlinker blinker = new TitleBlinker(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs the
	 * activity; track-info results are moved through it before dialogs are changed.
	 */
	private final Handler handler = new Handler();

	// Keep track of display rotation changes
	private int displayRotation = -1;	// Undefined state

	/**
	 * Row index from the launch intent's "AutoPlayTrack" extra, -1 when absent. It is cleared
	 * after the first play so that a rotation, which runs onCreate again with the same intent,
	 * does not start the track a second time.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * True when startProgress asked for the refresh spinner before the refresh menu item existed;
	 * onCreateOptionsMenu then starts it. It is kept in the saved state.
	 */
	private boolean progressPending;

	/**
	 * playlistExpandable means the list comes from the playlist manager rather than straight from
	 * the resource arrays; needsRefreshAction keeps the refresh item in the options menu. Both
	 * survive recreation through the saved state.
	 */
	private boolean playlistExpandable;
	private boolean needsRefreshAction;

	/**
	 * Runs on the main thread when the audio service connects; every playback-dependent update
	 * waits for this callback because audioService is null until then.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a WeakBinder; the service is read from its reference, and later code
			// checks audioService for null because get() can return null.
			Audio598314.this.audioService = (AudioService) ((WeakBinder) binder).reference.get();
			Audio598314.this.serviceBound = true;

			// Make seekbar current
			updateSeekBar();

			// After a reconnect, for example following a rotation, a service paused on this
			// playlist resumes the flashing time display.
			if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: the service holds this same playlist, so the activity adopts the
				// service's instance and both share one current index and state; the service holds
				// a different non-empty playlist, which is left alone; or the service holds
				// nothing, so this playlist is handed over.
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(playlist.isSamePlaylist(servicePlaylist)) {
						// Playlist still here. After rotation, get reference to this new instance.
						playlist = servicePlaylist;
						// Every hand-over of a playlist to the service in this activity is
						// followed by startIndex = 0 and setAutoResume(false).
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service playlist is empty. Copy this activity's playlist to service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}

				// Auto-play waits for this callback because playTrack needs audioService. A
				// requested row wins over autoPlayPending, and both are cleared so that a later
				// reconnect does not replay.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);

					// Reset pending playlist state (avoid playing again after rotate)
					autoPlayTrack = -1;
					autoPlayPending = false;

				} else if(autoPlayPending) {
					playTrack(0);

					// Reset pending playlist state (avoid playing again after rotate)
					autoPlayPending = false;
				}
			}

			// Refreshed after the playlist may have been swapped, since getShuffleMode and
			// getRepeatMode fall back to the playlist and the service.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio598314.this.serviceBound = false;
		}
	};

	/**
	 * Runs when the cache service connects; it attaches the cache to the list rows and starts the
	 * background consistency check.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The same WeakBinder pattern as the audio service, but the result is not checked for
			// null before it is used.
			audioCacheService = (AudioCacheService) ((WeakBinder) binder).reference.get();
			cacheBound = true;

			// Both calls run before the adapter sees the cache and before the sync task starts, so
			// those read the entries after the merge.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio598314_cache.dat");

			// The adapter is still null when the playlist is being loaded or expanded by the
			// manager; refreshList attaches the cache when it builds the adapter later.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}

			// The cache entries are matched with the files and the service once the cache is known.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio598314.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingDownload = null;
		}
	};

	/**
	 * Keeps the seek bar and the time label moving: each run reads the service position and
	 * schedules itself again one second later, but only while the service reports playing. The
	 * chain ends when playback stops, when the service reference is gone, or when onStop has
	 * nulled seekBar.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null ){
					int progress = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the label then shows 0:00. For
					// example 83,000 ms is formatted by FormatUtils and shown as the current time.
					if(progress != -1) {
						seekBar.setProgress(progress);

						setCurrentTime(FormatUtils.formatDurationMillis(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Checks every playlist entry against the cache on a background thread and returns whether any
	 * cache entry was changed. The activity field must be set before execute; onPostExecute, on
	 * the UI thread, redraws the list only for an uncancelled run that changed something.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
		Audio598314 activity;

		@Override
		protected final Boolean doInBackground(Object[] params) {
			boolean changed = false;
			if(activity.playlist != null && activity.audioCacheService != null) {
				// Both connectivity flags are read once per run. fileFound below requires
				// wifiReady, so with Wi-Fi off every downloaded entry counts as missing.
				boolean wifiReady = ConnectivityUtils.isWifiConnected();
				boolean networkAvailable = ConnectivityUtils.isAvailable();

				if(activity.audioService != null) {
					// isService tells whether the service is playing from this same playlist; only
					// then is the service's current item compared with each row, otherwise each
					// row is compared with AudioItem.empty().
					boolean isService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playing = isService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop also stops as soon as cancel has been called, so onStop does not
					// wait for the whole playlist.
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uriString = item.uri;
							boolean isPlaying = item.isSameTrack(playing);
							if(activity.audioCacheService.isInCache(uriString)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

								// Check if status is consistent for current playlist item
								if(cacheItem.downloaded) {
									// Entries flagged as downloaded stay pinned only while their
									// named file is found in the cache folder; otherwise they are
									// unpinned and the run counts as a change.
									boolean fileFound = wifiReady && activity.audioCacheService != null &&
											cacheItem.filename != null && cacheItem.filename.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists();

									if(!fileFound) {
										activity.audioCacheService.setPinned(uriString, false);
										changed = true;
									}
								} else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// An entry whose status is DOWNLOADED but which was not
									// flagged as downloaded gets pinned when its file exists and
									// reset to NONE when not; either way the list must be redrawn.
									boolean fileFound = wifiReady && activity.audioCacheService != null &&
											cacheItem.filename != null && cacheItem.filename.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists();

									if(fileFound) {
										activity.audioCacheService.setPinned(uriString, true);
									} else {
										// Downloaded but file is gone -- remove from cache
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.NONE);
									}

									// Set for both outcomes above because both change what the row
									// shows.
									changed = true;
								}

								// The status is read from the cache item fetched before the
								// pinning above, so a reset to NONE in the same pass does not
								// change which branch runs next.
								CacheItem.CacheStatus itemStatus = cacheItem.status;
								// Queued items start downloading only when a network is available,
								// and never for live streams or items that are not downloadable.
								if(networkAvailable && itemStatus == CacheItem.CacheStatus.QUEUED) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadAutoplay(item.uri, false);
									}
								} else if((itemStatus == CacheItem.CacheStatus.PLAYING || itemStatus == CacheItem.CacheStatus.STREAMING)
										&& (!isService || !isPlaying)) {
									// A PLAYING or STREAMING status left on any row other than the
									// track the service is now playing from this playlist becomes
									// STOPPED, clearing statuses left from an earlier session.
									activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							// The track the service is playing from this playlist then takes its
							// status straight from the player: STREAMING or PLAYING while playing,
							// PAUSED while paused, and no change when stopped.
							if(isService && isPlaying) {
								// Reset cache status to match service
								if(activity.audioService.isPlaying()) {
									// isStreaming picks between the two playing statuses, for
									// example a live stream row shows STREAMING.
									CacheItem.CacheStatus status = activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
									activity.audioCacheService.setStatus(uriString, status);
									changed = true;
								} else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Service is not started
					int count = activity.playlist.size();
					// Without a bound service only the file checks run: queued downloads are not
					// started and play statuses are left as they are.
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uriString = item.uri;
							if(activity.audioCacheService.isInCache(uriString)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

								// An entry flagged as downloaded whose file is found needs no
								// change, so the continue skips the changed flag; a missing file
								// unpins it.
								if(cacheItem.downloaded) {
									boolean fileFound = wifiReady && activity.audioCacheService != null &&
											cacheItem.filename != null && cacheItem.filename.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists();

									if(!fileFound) {
										activity.audioCacheService.setPinned(uriString, false);
									} else {
										continue;
									}

									changed = true;
								} else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// Same rule as in the service branch: pin when the file
									// exists, reset to NONE when not.
									boolean fileFound = wifiReady && activity.audioCacheService != null &&
											cacheItem.filename != null && cacheItem.filename.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.filename)).exists();

									if(fileFound) {
										activity.audioCacheService.setPinned(uriString, true);
									} else {
										// Downloaded but file is gone -- remove from cache
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		/**
		 * Nothing to undo on cancel because the background work never touches views.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// A task cancelled after doInBackground finished still reaches this point, so the
			// check keeps a stopped activity's list from being redrawn.
			if(!isCancelled()) {
				if(changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Text shown by the track-info dialog. setTrackInfo, TrackMetadataCallback and
	 * MetadataErrorRunnable fill it; onSaveInstanceState and onCreate carry it across recreation;
	 * onPrepareDialog copies it into the views.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Inflated anew by onCreateDialog each time the info dialog is created; onPrepareDialog looks
	 * up its sections and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The item whose info is being fetched. It is set before the progress dialog is shown, read by
	 * onPrepareDialog to start the lookup, stored as a Parcelable in the saved state, and cleared
	 * once a result or error arrives.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared when a result arrives.
	 */
	CancellableTask trackInfoTask;
	/**
	 * True while the info dialog should show; the OK button and cancel reset it, and
	 * onPrepareDialog fills the views only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Last stream url whose status lookup failed with one of the two codes ShoutcastInfoCallback
	 * records; isNewBadHtml then skips a new query for that url. It is volatile because the error
	 * callback writes it and the UI thread reads it.
	 */
	volatile String lastBadHtml;


	/**
	 * Builds the view, restores saved state, then either builds the fixed playlist at once or
	 * hands loading and expansion to the playlist manager. The broadcast manager is taken first
	 * because onStart registers every receiver through it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Instantiate a broadcast manager to get/handle local broadcast messages
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio598314_activity_title);

		/// Setup Play and Pause
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		// The stub is present only on the first inflation; after inflate() it leaves the hierarchy
		// and findViewById returns null for it.
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout instead of taking
			// one from the stub.
			stub.setInflatedId(View.NO_ID);

			View inflatedView = stub.inflate();
			if(inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The button fields are filled lazily here and in updatePlayPauseButtons, whichever runs
		// first.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler view; it is used without a null check here and in
		// many later methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Declares that the recycler's own size does not depend on the adapter's contents, which
		// lets item changes skip a full relayout.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Computed once; a later onCreate on the same instance keeps the value.
		if(activityIndex == -1) {
			activityIndex = NavigationHelper.getActivityIndex(this);
		}

		// True when the restored state shows the info dialog or a pending lookup; its only use is
		// to pick the cache age for loading the playlist.
		boolean gettingTrackInfo;

		// Every key read here must match the key written in onSaveInstanceState.
		if(savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the title now keeps the last text visible before the service reconnects;
			// updateSeekBar later keeps it unless it is the "no track" string.
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}

			// Restored so a spinner requested before the rotation starts again once the options
			// menu exists.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		// A missing extra gives -1, which refreshList and onServiceConnected treat as no requested
		// track.
		Intent intent = getIntent();
		if(intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		// autoPlayPending starts false on every create, so row 0 is not started on its own.
		autoPlayPending = false;

		// When the manager is idle the activity decides the playlist source now; when the manager
		// is still busy, its finishing broadcast brings the playlist instead.
		if(!Audio598314_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the arrays of track types and files call for expansion is decided by
			// Playlist.isExpandable from those two resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio598314_track_types, R.array.Audio598314_track_files);
			if(playlistExpandable) {
				needsRefreshAction = true;

				// Load from JSON cache
				long cacheDuration = !showingTrackInfo && !gettingTrackInfo ? 24L*60L*60L*1000L : 0L;
				// The maximum cache age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; it
				// becomes 0 when an info dialog was showing or being fetched, so the age depends
				// on whether track info is on screen.
				loadPlaylist(cacheDuration);
			} else {
				// A fixed playlist is built synchronously from the four resource arrays; its name
				// and owner class identify it in isSamePlaylist checks against the service's list.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio598314/playlist_1";

				builder.fromResources(this, R.array.Audio598314_track_files, R.array.Audio598314_track_titles, R.array.Audio598314_track_descriptions, R.array.Audio598314_track_types);
				// Both modes come from the saved preferences, so the new list starts with the
				// user's last choice.
				builder.creationMode = Playlist.CreationMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();

				this.playlist = builder.build();
				refreshList();
			}
		} else {
			// With a fresh start the expandable flags are recomputed; after recreation the
			// restored values stand.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio598314_track_types, R.array.Audio598314_track_files);
				needsRefreshAction = playlistExpandable;
			}

			// The refresh item may not exist yet; startProgress then leaves progressPending set
			// for onCreateOptionsMenu.
			if(Audio598314_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Set media volume on hardware buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ad
		AdHelper.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is recorded on every create, so each new configuration stores its own
		// value.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to resolve the colors from the toolbar theme instead of using a
		// given color.
		applyThemeColors(-1);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds both services and registers all four receivers; every step is guarded so a repeated
	 * onStart without onStop neither binds nor registers twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if(!this.serviceBound && !this.bindRequested) {
			// Set before bindService so the guard above holds even while the connection is still
			// pending.
			this.bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev455392.app1038549.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Bind to the cache service too. It is also started, so downloads go on after onStop
		// unbinds it.
		if(!cacheBindRequested) {
			// The cache service is started as well as bound, so it keeps running for downloads
			// after onStop unbinds it.
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, which keeps registration and unregistration paired.
		if(cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev455392.app1038549.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev455392.app1038549.AudioCache.broadcast.DELETED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		// Bind to receive messages from audio service
		if(audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev455392.app1038549.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev455392.app1038549.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev455392.app1038549.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev455392.app1038549.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev455392.app1038549.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if(ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev455392.app1038549.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev455392.app1038549.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if(playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev455392.app1038549.Audio598314.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev455392.app1038549.Audio598314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev455392.app1038549.Audio598314.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev455392.app1038549.Audio598314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev455392.app1038549.Audio598314.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}

		// At this point the service is usually not connected yet, so this often shows the disabled
		// seek bar first; onServiceConnected calls it again with the service in place.
		updateSeekBar();
	}

	/**
	 * The scroll position is stored on every pause, so a restart or a later refreshList can scroll
	 * back to it.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		// Cleared here; it is set again only if the system retains the instance for a
		// configuration change.
		retainingInstance = false;
	}

	/**
	 * Undoes onStart in order: save the expanded playlist, stop the sync task, unbind the audio
	 * service, unregister all receivers, unbind the cache service, and drop view references.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save expanded playlist
		if(playlistExpandable && !Audio598314_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is already saving or expanding, so two writes of the
			// playlist file do not overlap.
			savePlaylist();
		}

		// cancel(true) stops the loop at its next isCancelled check and makes onPostExecute skip
		// the redraw.
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still connecting, or lost with its service, is unbound too.
		if(bindRequested) {
			// Unbinding also covers a bind that never connected; both flags are cleared so the
			// next onStart binds again.
			unbindService(serviceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		// Unregister broadcast receivers
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if(cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Unbinding ends only the binding; the started cache service keeps running.
		if(cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBindRequested = false;
			cacheBound = false;
		}

		// Both views are looked up again on next use. With seekBar null, the progress runnable
		// stops rescheduling itself at its next run.
		titleView = null;
		seekBar = null;

		// Removes the refresh spinner; a spinner still needed is requested again by the manager's
		// status in onCreate or onRestart.
		stopProgress();
	}

	/**
	 * Ends a metadata lookup that might still report back to this activity, then drops the service
	 * reference before the framework tears the activity down.
	 */
	@Override
	public void onDestroy() {
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// Cleared so a later lookup starts from nothing.
		pendingTrackInfoItem = null;

		// Dropped so no code path uses a service reference after destruction; serviceBound was
		// already cleared in onStop.
		audioService = null;
		super.onDestroy();
	}


	/**
	 * Writes everything onCreate restores; the key names must stay identical on both sides.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only while a lookup is pending; onCreate treats the presence of this Parcelable
		// as a lookup in progress.
		if(pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position can be read only while the dialog's views exist; otherwise the last
		// stored value is written.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Marks that the system is keeping this instance for a configuration change; onPause clears
	 * the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Coming back from a stop, an expandable playlist is brought up to date from the manager's
	 * last status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Playlist is expandable. Update it from the saved state
		if(playlistExpandable) {
			// Only activities with expandable playlists report the restart to AdHelper.
			AdHelper.onActivityRestarted();

			// Only EXPANDED and SAVED lead to work; every other status leaves the current playlist
			// in place.
			PlaylistStatus listStatus = Audio598314_PlaylistManager.getStatus(this);
			// An EXPANDED status starts a new expansion.
			if(listStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				// A SAVED playlist is reloaded from its JSON file with a maximum age of one day,
				// 86,400,000 ms.
				if(listStatus == PlaylistStatus.SAVED) {
					loadPlaylist(24L*60L*60L*1000L);
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio598314_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Dispatches the control buttons by view id; playback commands go to the service as start
	 * intents, while prev and next move only the local index when the service is not playing this
	 * playlist.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
		    switch (view.getId()) {
				// Play always hands the activity's playlist to the service first, then asks it to
				// start at the playlist's current index, or at 0 when there is no playlist.
				case R.id.play:
					if(audioService != null) {
						int index;

						// Handing over the list here lets the play button take over a service that
						// was playing another list.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						Intent intent = new Intent(audioService.getPlayAction(), null, Audio598314.this, audioService.getClass());
						// The index is the list's current index, so play continues the row last
						// chosen with prev, next or a click.
						index = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.mivorio.dev455392.app1038549.extra.TRACK_INDEX", index);
						intent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYER_TYPE", 0);
						startService(intent);
					}
					break;

				case R.id.pause:
					if(audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio598314.this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if(audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, Audio598314.this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					// When the service plays this playlist it moves to the previous track itself;
					// otherwise only the local current index moves and the rows are redrawn,
					// without starting playback.
					if(isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, Audio598314.this, audioService.getClass());
						startService(intent);
					} else if(playlist != null) {
                        // With no playlist at all the user gets a toast instead.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio598314.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
					break;

				case R.id.next:
					if(isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, Audio598314.this, audioService.getClass());
						startService(intent);
					} else if(playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio598314.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
					break;

				// Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other mode
				// becomes SEQUENTIAL, each with a confirming toast.
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffle = getShuffleMode();
					if(shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {// turning off
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}

					break;

				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for the new mode.
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeat = getRepeatMode();
					switch(repeat) {
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;

						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
					}
					break;
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The shared checker is asked with the key "material" whether the parent activity can be
	 * reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this,"material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A color other than -1 becomes the active color; -1 asks for the primary text color of the
	 * toolbar theme, and when the theme attribute is missing the previous active color is kept.
	 */
	private void applyThemeColors(int color) {
		if(color != -1) {
			activeColor = color;
		} else {
			int resource = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if(resource != 0) {
				this.activeColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemedContext(this, resource));
			}
		}

		// The inactive color equals the active one unless the toolbar theme supplies a secondary
		// text color derived from it.
		this.inactiveColor = this.activeColor;
		int resource = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if(resource != 0) {
			inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, resource), activeColor);
		}

		// Play, pause, prev, next and the time and title labels take the active color; shuffle and
		// repeat start in the inactive color until their indicators are updated.
		int controlColor = activeColor;

		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(controlColor);
		}

		textView = (TextView) this.findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(controlColor);
		}

		imageView = (ImageView) this.findViewById(R.id.prev);
		if(imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.next);
		if(imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators tinted here are tinted again by updateShuffleIndicator and
		// updateRepeatIndicator according to the current modes.
		imageView =	(ImageView) this.findViewById(R.id.indicator_shuffle);
		if(imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView =	(TextView) this.findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(controlColor);
		}
	}

	/**
	 * Receives the toolbar palette colors; -1 for the background means none, leaving the panel
	 * color unchanged, and the text color is passed on in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if(backgroundColor != -1) {
			this.toolbarColor = backgroundColor;

			LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
			if (panel != null) {
				panel.setBackgroundColor(toolbarColor);
			}
		}

		// A text color of -1 makes applyThemeColors fall back to the theme.
		applyThemeColors(textColor);
	}

	/**
	 * Looks the seek bar up anew on every call because onStop nulls it. The bar is enabled only
	 * when the service plays this playlist; otherwise every indicator is reset and the rows are
	 * redrawn.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar == null) {
			return;
		}

        // isPlayingCurrentPlaylist already checks audioService; the extra check keeps the calls
        // below on a non-null service.
        if(audioService != null && isPlayingCurrentPlaylist()) {
        	seekBar.setEnabled(true);
			if(audioService.isTrackLoaded()) {
				// The bar's maximum is the track duration in milliseconds, so progress values and
				// seekTo positions share one unit.
				seekBar.setMax(audioService.getDuration());

				// The title is overwritten only when no title view is cached, no status exists, or
				// the status is the "no track" string; playTrack nulls titleView so the new
				// track's title always appears, while error text stays otherwise.
				if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				String timeText;
				if(position != -1) {
					seekBar.setProgress(position);
					timeText = FormatUtils.formatDurationMillis(position);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTime(timeText);

				int duration = audioService.getDuration();
				setTotalTime(duration != -1 ? FormatUtils.formatDurationMillis(duration) : "0:00");

				// Starts the once-a-second refresh chain only while playing.
				if(audioService.isPlaying()){
					seekBar.postDelayed(progressRunnable, 1000L);
				}

			} else {
				seekBar.setProgress(0);
			}

			// A new listener is installed on every call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act: they seek the service when it plays this playlist, and
					// the time label follows the thumb either way.
					if(fromUser && audioService != null) {
						if(isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}

						setCurrentTime(FormatUtils.formatDurationMillis(progress));
                    }
                }

				@Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });

			// The button pair follows the service's playing state.
			updatePlayPauseButtons(audioService.isPlaying());
        } else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);

			// Reset position indicators to 0, set title to "No track" when unloaded
			setCurrentTime("0:00");
			setTotalTime("0:00");

			setTrackTitle(getString(R.string.no_track));

			stopBlinking();

			// recyclerView is used here without a null check, as in the rest of the activity.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
        }

	}

	/**
	 * Used when the service reports Stopped; it finds the bar again if onStop dropped it, so the
	 * reset reaches the current view.
	 */
	private void resetSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Stores the request, then one of three paths: a rationale dialog whose OK asks the system, a
	 * direct system request, or, with permission already granted, the ringtone action at once. The
	 * ringtone request codes equal the context menu groups, so onRequestPermissionsResult can
	 * route the answer back.
	 */
	private void handleStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Checks write access to external storage.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The system decides whether a rationale is due, typically after an earlier denial;
			// the dialog explains the request before the system prompt appears.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still holds requestCode at this point, so the
								// system answer arrives with the same code.
								ActivityCompat.requestPermissions(Audio598314.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							// The negative button, and any button other than OK, abandons the
							// request.
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission is already granted. Execute the request
			switch(requestCode) {
				// Only the three ringtone codes lead to an action; any other code just clears the
				// pending pair.
				case CONTEXT_MENU_GROUP_RINGTONE:
					setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
					setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case CONTEXT_MENU_GROUP_ALARM_SOUND:
					setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Cleared after the action so a later permission result cannot replay it.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Routes system permission answers back to the stored row: a grant for one of the three
	 * ringtone codes runs setTrackAsRingtone with pendingTrackIndex; a denial does nothing, and
	 * any other code goes to the parent class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case CONTEXT_MENU_GROUP_RINGTONE:
				// An empty result array, which a cancelled request can give, counts as not
				// granted.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Both are cleared for every request code, including codes handled by the parent class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On API 23 and later changing system settings needs a separate grant, which
	 * Settings.System.canWrite reports; setting a ringtone needs it before the storage check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true; // Permission is granted at install time
		}
	}

	/**
	 * Stores the request and shows a dialog; OK opens the system write-settings screen for this
	 * package and the answer comes back through onActivityResult.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The settings screen is opened for this package; its result code is
						// matched in onActivityResult.
						Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				   		i.setData(Uri.parse("package:com.mivorio.dev455392.app1038549"));
				   		startActivityForResult(i, PERMISSION_WRITE_SETTINGS_REQUEST_CODE);
						break;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button value; back or
	 * a touch outside goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(Audio598314.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The result code from the settings screen is not used; the grant is checked again with
	 * canWriteSettings instead.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERMISSION_WRITE_SETTINGS_REQUEST_CODE) {
			if(canWriteSettings()) {
				// Permission granted, retry the action
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					// With write settings granted, the request continues into the storage
					// permission step, which may show its own dialog.
					handleStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// The parent class also receives every result, including the settings one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Gate for most UI updates: true only when both exist and the service's playlist is this one
	 * by isSamePlaylist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Counts a device as having telephony unless it reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager also counts as telephony.
	 */
	private boolean hasTelephony() {
		 TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		 return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Ringtone assignment stops with a toast unless external storage is mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * False for a null url and for the url of the last failed status lookup, so both show info
	 * without a new server query.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Fills the dialog fields for a live stream. The info is compared by reference with
	 * ShoutcastInfo.empty(); any other non-null info adds the current song to the title and builds
	 * a five-line server block. Artist, album and year are always blank for streams.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcast;
		if(info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// The song title follows the item title after two line separators, for example "Radio"
			// and "Song" give "Radio", a blank line, then "Song"; an empty song title leaves only
			// the item title.
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// Lines in order: online or offline depending on a non-zero serverStatus, current and
			// unique listeners, peak listeners, maximum listeners, bitrate.
			shoutcast = new StringBuilder()
					.append(getString(info.serverStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a stream status lookup has finished; the task is cleared at once, then the
	 * dialog switch runs through the handler's thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clearing both marks the lookup finished, so a later cancel of the progress dialog finds
		// no task to stop.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		// The posted work removes the progress dialog, fills the fields, resets the scroll
		// position and shows the info dialog, in that order.
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
				setTrackInfo(item, info);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_ID_TRACK_INFO);
			}
		});
	}

	/** Ends the running lookup, as showTrackInfo does. */
	void cancelTrackInfoRequest() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** New track info opens at the top. */
	void updateTrackInfo() {
		trackInfoScrollY = 0;
	}

	/** Drops an info dialog still built for another track, so showDialog builds its views anew. */
	void refreshTrackInfoViews() {
		removeDialog(DIALOG_ID_TRACK_INFO);
	}

	/**
	 * Runs before every showDialog. The info dialog copies the stored fields into its views; the
	 * progress dialog starts the metadata lookup for the pending item, so each showing of it
	 * starts one lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case DIALOG_ID_TRACK_INFO:
				// Nothing is filled unless the dialog should be showing and its views exist.
				if(showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(textView != null) {
						// An empty or null title shows a fixed "no title" string.
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title);

						textView.setText(title);
					}

					// Each optional section has a heading, a divider and a text view, shown
					// together when the field is non-empty and hidden together with GONE when it
					// is empty or null; the same rule repeats for album, year, stream status and
					// description.
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Scroll to saved position after the layout resizes
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// Only the description section restores the scroll position, so a
							// dialog without a description always opens at the top.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Picks the lookup by item kind: live streams query the stream server, assets are read
			// through a file descriptor, and other items go to LocalMetadataTask with their uri.
			case DIALOG_ID_GETTING_TRACK_INFO: {
				AudioItem item = pendingTrackInfoItem;
				if(item != null) {
					// Live streams carry no tag metadata, so their info comes from the stream
					// server's status page instead.
					if(item.type.isLiveStream()) {
						// Query the stream server for its status
						if(isNewBadHtml(item.uri)) {
							// The callback receives the item so the finished dialog can show its
							// title and description.
							ShoutcastInfoCallback callback = new ShoutcastInfoCallback(this, item);
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(item.uri);
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						// Get ID3 metadata
						TrackMetadataCallback callback = new TrackMetadataCallback(this, item);

						// Assets are opened from the APK, so the task gets an asset file
						// descriptor instead of a uri.
						if(item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							trackInfoTask = assetTask;

							try {
								String path = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is put in front of the uri: folder
								// "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
								// folder opens the uri as it is.
								String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;

								assetTask.execute(getAssets().openFd(assetPath));
							} catch(IOException ex) {
								// When the asset cannot be opened, the lookup is cleared and an
								// error runnable is posted, which shows the info dialog with title
								// and description only.
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								handler.post(new MetadataErrorRunnable(this, item));
							}
						} else {
							// Non-asset items are read by uri.
							LocalMetadataTask localTask = new LocalMetadataTask(callback);
							trackInfoTask = localTask;
							localTask.execute(item.uri);
						}

					}
				} else {
					// With no pending item, for example when nothing survived recreation, the
					// progress dialog is removed and a toast reports that no info could be
					// fetched.
					handler.post(new DismissTrackInfoRunnable(this));
				}
				break;
			}

		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * statusText is always updated, even when the title view cannot be found, so later checks and
	 * the saved state see the last text.
	 */
	void setTrackTitle(String text) {
		statusText = text;

		if(titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if(titleView != null) {
			titleView.setText(text);
		}
	}

	void setCurrentTime(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	void setTotalTime(String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Builds the managed dialogs; the info dialog gets freshly inflated views each time it is
	 * created, which refreshTrackInfoViews forces by removing the old dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_ID_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated without a parent because the alert dialog supplies its own container.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)

						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear the flag, so onPrepareDialog and the
								// saved state stop treating the dialog as open.
								showingTrackInfo = false;
							}
						})

						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})

						.create();
				break;

			case DIALOG_ID_GETTING_TRACK_INFO:
				// An indeterminate progress dialog shown while a lookup runs.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancel the task when the dialog is cancelled
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the dialog stops the running lookup and clears the pending
						// item, so no result reopens a dialog afterwards; when no task is set,
						// nothing is cancelled.
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Adapts the inflated menu: the share item becomes an always-visible action or is removed, and
	 * the refresh item stays only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is pinned to the toolbar with a share icon.
		if(showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is remembered so startProgress and stopProgress can swap its action
		// view.
		if(needsRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed starts now.
			if(progressPending) {
				startProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles the options menu; items that set handled to true stop here, others also go to the
	 * parent class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share:
				// The share text is chosen in order: the service's now-playing text with the uri
				// of a remote file, otherwise the local current track's description, otherwise the
				// activity title.
				String bodyText = "";
				// The service's text is used whenever a track is loaded, even when the service
				// plays another playlist.
				if(audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						bodyText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					// Remote files add their uri after a space, for example "Listening to Song"
					// followed by a space and the file's uri.
					if(currentItem != null && currentItem.isRemoteFile()) {
						if (bodyText.length() > 0) {
							bodyText += " ";
						}
						bodyText += currentItem.uri;
					}

				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					// Only a playlist with a current index other than -1 is described.
					AudioItem currentItem = playlist.getCurrentItem();
					bodyText = describeTrack(currentItem);
				}

				// An empty text at this point falls back to the activity title inside the same
				// "listening to" string.
				if(bodyText.length() == 0) {
					String activityTitle = NavigationHelper.getActivityTitle(this, activityIndex);
					bodyText = getString(R.string.listening_to, activityTitle);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, bodyText);
				startActivity(intent);

				handled = true;
				break;

			// The two shuffle items leave handled false, so the parent class also receives them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			// Scrolls to the current row, or shows a toast when no row is current.
			case R.id.goto_current_track:
				if(playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first so the rebuilt list can return to it after
				// expansion.
				saveListPosition();
				expandPlaylist();

				handled = true;
				break;

			case R.id.stop:
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio598314.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}

		// Items not marked handled are passed on to the parent class.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if(menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// SEQUENTIAL checks the shuffle-off entry; any other mode checks shuffle-on.
				int subMenuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(subMenuItemId);
				if(subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if(menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Starts from the off entry, so any repeat mode other than ALL_TRACKS and
				// ONE_TRACK checks off.
				int subMenuItemId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ALL_TRACKS:
						subMenuItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						subMenuItemId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}

				MenuItem subItem = subMenu.findItem(subMenuItemId);
				if(subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Plays the clicked row; a negative index, such as a position the adapter could not resolve,
	 * is ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if(index < 0) {
			return;
		}

		playTrack(index);
	}

	/**
	 * Adds one entry per allowed action, each with its action as group id and the row as item id;
	 * an invalid row gets no menu entries at all.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row's item exists.
				menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is added only on devices that count as having telephony;
			// notification and alarm entries need only their flags.
			if(showRingtoneMenu && hasTelephony()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if(showNotificationMenu) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if(showAlarmMenu) {
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(showShareMenu) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}

			// The cache and player items, once the cache service is bound.
			if(audioCacheService != null && item != null) {
				// The cache and player entries need both the bound cache service and the item.
				CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
				// Downloads are offered only for downloadable, non-live items without a cached
				// file.
				if(item.isDownloadable() && !item.type.isLiveStream() && !audioCacheService.hasCachedFile(item.uri)) {
					// While queued or downloading the row offers cancel instead of the two
					// download entries.
					if(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD_AND_DELETE, index, 0, R.string.audio_context_menu_cancel_download);
					} else {
						menu.add(CONTEXT_MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download_and_play);
						menu.add(CONTEXT_MENU_CACHE_ONLY, index, 0, R.string.audio_context_menu_download);
					}
				}

				// current is true only for the service's current row of this playlist, so pause,
				// stop and a position-based rewind apply only there.
				boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index);
				if(current && audioService.isPlaying()) {
					menu.add(CONTEXT_MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
				} else {
					menu.add(CONTEXT_MENU_PLAY, index, 0, R.string.audio_context_menu_play);
				}
				// Stop is offered for the current row unless the service is already stopped.
				if(current && !audioService.isStopped()) {
					menu.add(CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);
				}
				// Reads as (current and position > 0) or saved progress > 0: a row that is not
				// current but has 5,000 ms of saved progress still offers rewind.
				if(current && audioService.getCurrentPosition() > 0 || audioCacheService.getProgress(item.uri) > 0) {
					menu.add(CONTEXT_MENU_RESET, index, 0, R.string.audio_context_menu_rewind);
				}
				// Delete is offered whenever a cached file exists, even for the row that is
				// playing.
				if(audioCacheService.hasCachedFile(item.uri)) {
					menu.add(CONTEXT_MENU_DELETE_FROM_CACHE, index, 0, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * The item id is the playlist row and the group id the action; handled groups return true,
	 * unknown groups and the NO_ID item go to the parent class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
		// Entries added without a row, which carry NO_ID, are left to the parent class.
		if(index != View.NO_ID) {
			Intent intent;

			switch (item.getGroupId()) {
				case CONTEXT_MENU_DOWNLOAD:
					if(playlist != null) {
						// An index outside the playlist is passed to getItem unchecked; the null
						// check below covers a missing item.
						AudioItem audioItem = playlist.getItem(index);
						// The same download conditions as in the menu are checked again, since the
						// list can change while the menu is open.
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Extras are ignored when PendingIntents are matched, and the flags
							// here (FLAG_IMMUTABLE only) neither update nor cancel a matching
							// one. A fresh request code keeps each download's play intent and
							// its own track index from reusing an earlier one.
							int requestCode = IdGenerator.nextId();
							String title = audioItem.title;

							// Intent to start playing once the download finishes
							Intent playIntent = new Intent("com.mivorio.dev455392.app1038549.audio.action.PLAY",
									null, this, AudioService.class);
							// The play intent names the track by index, the playlist by id and the
							// manager by its preference name, and carries a PendingIntent that
							// starts the manager's load of the saved JSON file.
							playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYER_TYPE", 0);
							playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYLIST_ID", playlist.id);
							playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYLIST_MANAGER_PREFIX",
									Audio598314_PlaylistManager.getPrefsName());
							if(title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.TITLE", title);
							}
							// The load PendingIntent gets its own fresh request code, so it never
							// matches the play PendingIntent or an earlier one.
							Intent loadIntent = Audio598314_PlaylistManager.createLoadIntent(this, "Audio598314_playlist.json");
							playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
							if(playPendingIntent != null) {
								// With the cache service bound the download starts by a direct
								// call; otherwise the same request goes to the cache service as a
								// DOWNLOAD start intent with the uri, the autoplay flag and the
								// play intent as extras.
								if(audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev455392.app1038549.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev455392.app1038549.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
							} else {
								Toast.makeText(this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Downloads without playing afterwards, through the bound service when there is
				// one and otherwise by a start intent with autoplay false.
				case CONTEXT_MENU_CACHE_ONLY:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if(audioCacheService == null) {
								Intent downloadIntent = new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev455392.app1038549.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								audioCacheService.downloadAutoplay(audioItem.uri, false);
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; without it nothing happens.
				case CONTEXT_MENU_CANCEL_DOWNLOAD_AND_DELETE:
					if(playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case CONTEXT_MENU_RESET:
					if(audioService != null && playlist != null) {
						boolean changed = false;
						// Reset, pause and stop touch the service only when it holds this playlist
						// and isCurrentIndex(index) allows it.
						boolean sameContent = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						// For the service's current row of this playlist the player seeks back to
						// 0 and the saved progress is cleared; for any other row only the saved
						// progress is cleared.
						if(sameContent) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getTrackUri(index), 0);
							}
							changed = true;
						} else if(audioCacheService != null) {
							// Without a bound cache service a row that is not current is left
							// unchanged.
							audioCacheService.setProgress(playlist.getTrackUri(index), 0);
							changed = true;
						}

						// The rows are redrawn only when something was reset, so the progress
						// display updates.
						if(changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case CONTEXT_MENU_PAUSE:
					if(audioService != null && playlist != null) {
						boolean sameContent = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						// Pause is sent only for the service's current row of this playlist; any
						// other row is ignored.
						if(sameContent) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getPauseAction(), null, Audio598314.this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				// Both play entries start the row through playTrack.
				case CONTEXT_MENU_PLAY:
				case CONTEXT_MENU_FORWARD_PLAY:
					playTrack(index);
					break;


				case CONTEXT_MENU_DELETE_FROM_CACHE:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							// Deleting works with or without the bound cache service; without it a
							// DELETE start intent carries the uri.
							if(audioCacheService == null) {
								Intent deleteIntent = new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							} else {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					break;

				// Stop follows the same rule as pause: it reaches the service only for the
				// service's current row of this playlist.
				case CONTEXT_MENU_STOP:
					if(audioService != null && playlist != null) {
						boolean sameContent = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						if(sameContent) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);

							Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio598314.this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;

				// Setting a ringtone takes two grants in order: write settings first, through the
				// settings screen, then storage access, before setTrackAsRingtone runs.
				case CONTEXT_MENU_GROUP_RINGTONE:
					if(showRingtoneMenu) {
						if (canWriteSettings()) {
							handleStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, index);
						} else {
							requestWriteSettings(CONTEXT_MENU_GROUP_RINGTONE, index);
						}
					}

					break;

				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
					if(showNotificationMenu) {
						if(canWriteSettings()) {
							handleStoragePermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index);
						} else {
							requestWriteSettings(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index);
						}
					}
					break;

				case CONTEXT_MENU_GROUP_ALARM_SOUND:
					if(showAlarmMenu) {
						if(canWriteSettings()) {
							handleStoragePermission(CONTEXT_MENU_GROUP_ALARM_SOUND, index);
						} else {
							requestWriteSettings(CONTEXT_MENU_GROUP_ALARM_SOUND, index);
						}
					}
					break;

				// Shares a description of the chosen row as plain text; a missing playlist or item
				// shows a toast and starts no share.
				case CONTEXT_MENU_GROUP_SHARE:
					if(showShareMenu) {
						intent = null;
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null) {
								// describeTrack returns the text wrapped in the "listening to"
								// string; the length check below falls back to the activity title.
								String bodyText = describeTrack(audioItem);
								if(bodyText.length() == 0) {
									bodyText = getString(R.string.listening_to, NavigationHelper.getActivityTitle(this, activityIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, bodyText);
							} else {
								Toast.makeText(Audio598314.this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio598314.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(intent != null) {
							startActivity(intent);
						}
					}

					break;

				// The lookup itself starts in onPrepareDialog, which reads the pending item once
				// the progress dialog is shown.
				case CONTEXT_MENU_TRACK_INFO:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
					break;

				// Groups this activity does not handle go to the parent class.
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
	 * notification or alarm throws.
	 */
	private String getRingtoneTypeName(int type) {
		int resourceId;

		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resourceId);
	}

	/**
	 * Checks in order, each failure ending with a toast: mounted storage, a playlist, a valid row,
	 * a non-live item, and telephony when the type is a phone ringtone. On success
	 * SetRingtoneService receives the item, the playlist folder and the type, and reports back by
	 * broadcast.
	 */
	private void setTrackAsRingtone(int index, int type) {
		if(!isExternalStorageMounted()) {
			Toast.makeText(Audio598314.this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		} else if(playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if(audioItem != null) {
				if(!audioItem.type.isLiveStream()) {
					// Notification and alarm sounds skip the telephony check; only phone ringtones
					// need a device with telephony.
					if(hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.mivorio.dev455392.app1038549.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev455392.app1038549.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

						intent.putExtra("com.mivorio.dev455392.app1038549.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(Audio598314.this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio598314.this,
						getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio598314.this,
					R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio598314.this,
				R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Turns the ringtone service's broadcasts into toasts; actions it does not know are ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev455392.app1038549.SetRingtoneService.RINGTONE_SET".equals(action)) {
				showToast(getString(R.string.ringtone_set));
			} else if("com.mivorio.dev455392.app1038549.SetRingtoneService.ERROR".equals(action)) {
				showToast(getString(R.string.unable_to_set_ringtone));
			}
		}
	}

	// Registered in code, not manifest
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Broadcasts from a service that is not playing this playlist are dropped, so another
		 * list's playback never changes this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only listen to messages from the service that belongs to this playlist
			if(!isPlayingCurrentPlaylist()) {
				return;
			}

			// Each player state updates the buttons, the time display and the title; the rows are
			// redrawn after every state change.
			if ("com.mivorio.dev455392.app1038549.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.STATE");

				switch(AudioService.PlayerState.valueOf(stateString)) {
					// Preparing shows the pause button and clears the position before the new
					// track starts.
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopBlinking();

						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// Stopped resets the bar and shows the play button; a title other than "no
					// track" is cleared to an empty string.
					case Stopped:
						resetSeekBar();

						updatePlayPauseButtons(false);

						stopBlinking();
						// Set status text back to default
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Playing goes through updateSeekBar, which sets the new maximum and restarts
					// the once-a-second refresh chain.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused keeps the position but starts flashing the current time.
					case Paused:
						updatePlayPauseButtons(false);

						// Blink the current time display
						startBlinking();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev455392.app1038549.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions arrive in milliseconds; a missing extra counts as 0.
				if(seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev455392.app1038549.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setCurrentTime(FormatUtils.formatDurationMillis(position));
				}

			} else if("com.mivorio.dev455392.app1038549.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text becomes the "no track" string.
				String text = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if ((audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) &&
						(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
					// While the service is stopped, a text that arrives while the title shows
					// anything other than "no track" blanks the title instead.
					text = "";
				}

				setTrackTitle(text);
			} else if("com.mivorio.dev455392.app1038549.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if("com.mivorio.dev455392.app1038549.broadcast.ERROR".equals(action)) {
				// The error message, when present, replaces the title text.
				String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the local one, a
	 * missing saved playlist starts an expansion, and an expansion error ends the spinner.
	 * PLAYLIST_SAVED is registered but has no branch.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A loaded playlist replaces the local one, keeps the user's saved modes, is aligned
			// with the service, redrawn, saved again and, when allowed, handed to the service.
			if("com.mivorio.dev455392.app1038549.Audio598314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean mustReset = true;
				// Reads as (no service) or (service has a list that is not this one): a service
				// holding another list keeps it, while a service holding nothing or this same list
				// gets the new instance.
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					mustReset = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the playlist over through its static current-playlist slot; a
				// null slot leaves everything unchanged.
				Playlist tempList = Audio598314_PlaylistManager.getCurrentPlaylist();
				if(tempList != null) {
					playlist = tempList;

					// The saved modes are applied over whatever the loaded file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Aligns the service's current index with the new list before the rows are
					// drawn.
					syncServicePlaylist(playlist);

					refreshList();

					// Make sure these update with any loaded playlist
					updateModeIndicators();

					// Saving right after loading writes the list back with the applied modes.
					savePlaylist();

					// audioService is non-null whenever mustReset is true, by the check above.
					if(mustReset) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Pick up the seekbar position from the service
					updateSeekBar();

					// A service already paused on this playlist resumes the flashing time display.
					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if("com.mivorio.dev455392.app1038549.Audio598314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist means the list is built from the resource arrays
				// instead.
				expandPlaylist();
			} else if("com.mivorio.dev455392.app1038549.Audio598314.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, except the list is not saved here because expandPlaylist
				// asked the manager to save after expanding.
				boolean mustReset = true;
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					mustReset = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist tempList = Audio598314_PlaylistManager.getCurrentPlaylist();
				if(tempList != null) {
					playlist = tempList;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateModeIndicators();

					if (mustReset) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				stopProgress();
			} else if("com.mivorio.dev455392.app1038549.Audio598314.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra(
						"com.mivorio.dev455392.app1038549.PlaylistManager.extra.STATUS");
				if(statusValue != null) {
					// Only an expansion error is acted on, by stopping the spinner; other statuses
					// are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch(status) {
						case ERROR_EXPANDING:
							stopProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Registered in code, not manifest
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Any status change or deletion redraws every row, since each row shows its cache status.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// The rows show the cache status.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" with missing parts and their commas left out, then adds
	 * the uri for remote files; without a title the uri alone is used. The result is always
	 * wrapped in the "listening to" string.
	 */
	private String describeTrack(AudioItem item) {
		// Create details
		String detailsText = "";
		// A null item gives an empty details text inside the wrapper.
		if(item != null) {
			String trackTitle = item.title;
			if(trackTitle != null && trackTitle.length() > 0) {
				String artistName = item.artist;
				String albumName = item.album;
				String year = item.date;

				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// For example title "Intro" with artist "Band" and no album or year gives "Intro
				// (Band)"; with album "Live" as well it gives "Intro (Band, Live)".
				if(hasArtist || hasAlbum || hasYear) {
					detailsText = trackTitle + " (";
					if (hasArtist) {
						detailsText += artistName;

						if (hasAlbum) {
							detailsText += ", " + albumName;
						}
						if (hasYear) {
							detailsText += ", " + year;
						}
					} else {
						if (hasAlbum) {
							detailsText += albumName;

							if (hasYear) {
								detailsText += ", " + year;
							}
						} else {
							if (hasYear) {
								detailsText += year;
							}
						}
					}

					detailsText += ")";
				} else {
					detailsText = trackTitle;
				}

				// A remote file adds its uri after a space.
				if(item.isRemoteFile()) {
					if(detailsText.length() > 0) {
						detailsText += " ";
					}

					detailsText += item.uri;
				}
			} else {
				// Without a title an empty uri leaves the details empty.
				String uriString = item.uri;
				if(uriString != null && uriString.length() > 0) {
					detailsText = item.uri;
				}
			}
		}

		// The details fill the placeholder of the "listening to" string.
		return getString(R.string.listening_to, detailsText);
	}

	// Align the loaded playlist with the one held by the service
	private void syncServicePlaylist(Playlist loadedList) {
		// Gives the loaded list to the service, but first copies over the service's position and
		// player state when the service holds the same playlist in a differing form. A service
		// holding another playlist keeps it and receives nothing.
		if(audioService != null && loadedList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// A service without a playlist gets the loaded list with no alignment.
			if (servicePlaylist != null) {
				if (!servicePlaylist.matches(playlist)) {
					// matches and isSamePlaylist are checked separately: a list that is the same
					// playlist but does not match has its position restored below, while a
					// different playlist stops the hand-over here.
					if (!servicePlaylist.isSamePlaylist(loadedList)) {
						return;
					}

					// Restore the list index
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service list's index is kept only when it points at the item the service
					// is playing; otherwise that item is searched in the loaded list.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Try first by same content, then by same uri
							currentIndex = loadedList.indexOf(currentItem);
							// The search tries equal content first and then the same uri; for
							// example, a track at row 3 in the old list that now sits at row 5 is
							// found at 5.
							if (currentIndex == -1) {
								currentIndex = loadedList.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// An index of -1 or one outside the loaded list leaves its current index
					// unchanged.
					if (loadedList.isValidIndex(currentIndex)) {
						loadedList.setCurrentIndex(currentIndex);
					}
				}

				// The loaded list takes over the player state so its rows show the service's
				// state.
				loadedList.playerState = audioService.getState();
			}

			// startIndex = 0 follows the hand-over, as everywhere else in this activity.
			audioService.setPlaylist(loadedList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Asks the manager to write the playlist to the JSON file on its own thread.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev455392.app1038549.Audio598314.PlaylistManager.action.SAVE", null, this, Audio598314_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME", "Audio598314_playlist.json");
		// The playlist is placed in the manager's static slot before the service starts, so the
		// save action finds it there.
		Audio598314_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * progressPending stays true only when the refresh item does not exist yet.
	 * onCreateOptionsMenu calls this again once it does.
	 */
	private void startProgress() {
		// progressPending stays true only when the refresh item does not exist yet.
		progressPending = true;
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		}
	}

	/**
	 * Clears the spinner and the pending request together, so a menu built later does not start it
	 * again.
	 */
	private void stopProgress() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}

		progressPending = false;
	}

	/**
	 * Asks the manager to load the JSON file; expireTime is the maximum age in milliseconds, for
	 * example 86,400,000 for one day.
	 */
	private void loadPlaylist(long expireTime) {
		Intent intent = new Intent("com.mivorio.dev455392.app1038549.Audio598314.PlaylistManager.action.LOAD", null, this, Audio598314_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME", "Audio598314_playlist.json");
		intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTime);
		startService(intent);
	}

	/**
	 * Starts the manager's expansion of the resource arrays into a playlist, saving the result
	 * afterwards, and shows the spinner until the EXPANDED or ERROR broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev455392.app1038549.Audio598314.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio598314_PlaylistManager.class);

		// The builder gets the same name and owner as the fixed playlist in onCreate, so
		// isSamePlaylist can relate the expanded list to it.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio598314/playlist_1";
		builder.creationMode = Playlist.CreationMode.AUTOMATIC;

		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();

		// The manager receives this built list through its static slot and the resource ids
		// through the intent.
		Audio598314_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598314_track_files);
		intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598314_track_titles);
		intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598314_track_descriptions);
		intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598314_track_types);
		intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME", "Audio598314_playlist.json");
		// With this flag the manager saves after expanding, which is why the EXPANDED branch of
		// PlaylistManagerReceiver does not call savePlaylist.
		intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner shows at once when the refresh item exists, otherwise once the menu is
		// created.
		startProgress();
	}

	/**
	 * Shows the current playlist and may start auto-play. The adapter is built once, with the
	 * cache attached when already bound; later calls only give it the new playlist.
	 */
	private void refreshList(){
		if(recyclerView == null) {
			return;
		}

		// The adapter gets this activity as its item-click and context-menu listener, plus the row
		// layout for this activity.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio598314));
			if(audioCacheService != null) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
			}
		} else {
			// Refresh list without rebuilding the adapter
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The list scrolls back to the row saved in the preferences before any auto-play starts.
		restoreListPosition();

		// Without a service the auto-play request is left in place, and onServiceConnected carries
		// it out instead.
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				// Reads as stopped, or (paused and holding another list): a service paused on this
				// playlist or playing anything is not interrupted. The request is cleared either
				// way.
				if(audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}

				// Reset pending playlist state (avoid playing again after rotate)
				autoPlayTrack = -1;
			} else {
				// Returning here leaves the pending flag as it is.
				if(!autoPlayPending) {
					return;
				}

				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}

			// Any auto-play decision, played or not, clears the pending flag.
			autoPlayPending = false;
		}
	}

	/**
	 * Holds the shuffle and repeat modes under one preference file name, separate from the
	 * per-activity file used for the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev455392.app1038549.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Tints the shuffle button for the mode: SEQUENTIAL resets the icon and uses the inactive
	 * color; SHUFFLE keeps the icon and uses the active color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton =	(ImageButton) this.findViewById(R.id.indicator_shuffle);
		if(imageButton == null) {
			return;
		}

		int color;

		// Any other mode resets the icon and tint and returns early.
		switch(mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;

			case SHUFFLE:
				color = activeColor;
				break;

			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Set mode of the Playlist in this activity
		if(playlist != null) {
			// Setting SHUFFLE also reshuffles the local list at once.
			playlist.shuffleMode = mode;

			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set mode of the Playlist in service
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		// The service's list takes the same mode; in SHUFFLE it is reshuffled only when its
		// contents differ from the local list, so a list holding the same contents, such as the
		// instance adopted in onServiceConnected, is not shuffled a second time.
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameContents(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}

		// The mode is written with commit, which stores it synchronously before the method
		// returns, so getShuffleMode reads it back at once.
		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if ( ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the repeat icon and tint: ONE_TRACK uses the single-track icon; OFF and ALL_TRACKS use
	 * the normal icon, OFF in the inactive color and ALL_TRACKS in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if(imageView == null) {
			return;
		}

		int color;

		switch(mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Both indicators are refreshed from the saved modes.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Sets the mode on the service and the local list, updates the icon and saves the mode
	 * synchronously, then shows the toast when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if ( ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * loadShuffleMode returns null only when no preferences object is returned; a missing key
	 * reads as SEQUENTIAL, so the saved choice wins over the playlist's and the service's modes.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * A saved value that names no ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}

		return mode;
	}

	/**
	 * Mirrors getShuffleMode: the saved repeat mode wins, and a missing key reads as OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			} else if(audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}

		return mode;
	}

	/**
	 * Reads the saved row from this activity's own preference file; 0 is the default, so a first
	 * start shows the top.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	// Save the first visible item of the list
	private void saveListPosition() {
		// Saves the first completely visible row; -1, meaning no row is fully visible, is stored
		// as 0.
		if(layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if(ed != null) {
					ed.putInt("listIndex", position);
					// With a playlist, its player state and current index are saved in the same
					// commit.
					if(playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	/**
	 * The pause button shows only while playing this playlist; otherwise the play button shows,
	 * for example while the service plays another list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean visible = isPlaying && this.isPlayingCurrentPlaylist();

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * TitleBlinker repeats the toggle until stopBlinking.
	 */
	private void startBlinking() {
		blinker.start();
	}

	private void stopBlinking() {
		// Does nothing until the current-time view has been looked up once by setCurrentTime.
		if(currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Makes the row current, hands the playlist to the service and sends a play intent with that
	 * index. Nothing is sent when the adapter has no item for the row or the service is not
	 * connected.
	 */
	private void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter, so a row can be played only after refreshList has built
		// the adapter.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if(item != null && audioService != null) {

			// Handing over the local list makes the service play this playlist even when it held
			// another one.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;

			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev455392.app1038549.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached title view makes updateSeekBar rewrite the title for the new
			// track.
			titleView = null;

			// When the service is not bound the play intent is also used to bind, and the seek bar
			// update waits for onServiceConnected.
			if(!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Empty or null texts show nothing.
	 */
	private void showToast(String text) {
		if(text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Receives the stream status lookup: a result opens the info dialog through showTrackInfo; an
	 * error only records the url for the two status-page codes.
	 */
	static final class ShoutcastInfoCallback implements Callbacks.Listener
	{
		final Audio598314 activity;
		final AudioItem item;

	    ShoutcastInfoCallback(Audio598314 activity, AudioItem item)
	    {
	        this.activity = activity;
	        this.item = item;
	    }

	    @Override
	    public final void onInfoReceived(ShoutcastInfo info)
	    {
	        // showTrackInfo posts the dialog work to the handler, so the result may arrive on any
	        // thread.
	        activity.showTrackInfo(item, info);
	    }

	    @Override
	    public final void onError(String streamUrl, int code)
	    {
	        // Only these two codes record the failed stream url; every other failure code is ignored.
	        if (code == ShoutcastInfoTask.NOT_A_STATUS_PAGE || code == ShoutcastInfoTask.NO_STATUS_PAGE)
	            activity.lastBadHtml = streamUrl;
	    }
	}

	/**
	 * Receives the tag lookup for assets and local files: it closes the progress dialog, fills the
	 * fields from the details or blanks them, and opens the info dialog with fresh views scrolled
	 * to the top.
	 */
	static final class TrackMetadataCallback
	    implements DialogCallback
	{
		final Audio598314 activity;
		final AudioItem item;

	    TrackMetadataCallback(Audio598314 activity, AudioItem item)
	    {
	        this.activity = activity;
	        this.item = item;
	    }

	    @Override
	    public final void onTrackDetails(TrackDetails details)
	    {
	        // The progress dialog is removed before the track details are filled in and the info
	        // dialog is shown.
	        activity.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
	        // Clears the running task and the pending item, as showTrackInfo does.
	        activity.cancelTrackInfoRequest();
	        activity.trackInfoTitle = item.title;
	        // Null details still open the dialog, with artist, album and year blank.
	        if(details != null)
	        {
	            activity.trackInfoArtist = details.artist;
	            activity.trackInfoAlbum = details.album;
	            activity.trackInfoYear = details.year;
	        } else
	        {
	            activity.trackInfoArtist = "";
	            activity.trackInfoAlbum = "";
	            activity.trackInfoYear = "";
	        }
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = item.description;
	        // A new result always opens at the top.
	        activity.updateTrackInfo();
	        // Set before showDialog, so the flag is already true while the info dialog is shown.
	        activity.showingTrackInfo = true;
	        // Removing the old dialog first makes showDialog build fresh views instead of reusing
	        // ones sized for another track.
	        activity.refreshTrackInfoViews();
	        activity.showDialog(DIALOG_ID_TRACK_INFO);
	    }
	}

	/**
	 * Posted when an asset cannot be opened: it closes the progress dialog and opens the info
	 * dialog with only the item's title and description.
	 */
	static final class MetadataErrorRunnable
	    implements Runnable
	{
		final Audio598314 activity;
		final AudioItem item;

	    MetadataErrorRunnable(Audio598314 activity, AudioItem item)
	    {
	        this.activity = activity;
	        this.item = item;
	    }

	    @Override
	    public final void run()
	    {
	        // The same order as the details callback: close the progress dialog, clear the
	        // request, drop old views, fill fields, then show.
	        activity.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
	        activity.cancelTrackInfoRequest();
	        activity.refreshTrackInfoViews();
	        activity.trackInfoTitle = item.title;
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = item.description;
	        activity.updateTrackInfo();
	        // Set before showDialog, as in the details callback.
	        activity.showingTrackInfo = true;
	        activity.showDialog(DIALOG_ID_TRACK_INFO);
	    }
	}

	/**
	 * Closes the progress dialog and tells the user by toast that no info could be fetched.
	 */
	static final class DismissTrackInfoRunnable
	    implements Runnable
	{
		final Audio598314 activity;

	    DismissTrackInfoRunnable(Audio598314 activity)
	    {
	        this.activity = activity;
	    }

	    @Override
	    public final void run()
	    {
	        // Removing the progress dialog ends the wait without opening the info dialog.
	        activity.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
	        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}
}
