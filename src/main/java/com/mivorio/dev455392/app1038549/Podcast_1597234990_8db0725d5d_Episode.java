/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * delete and share it. In onStart the activity gets the playlist, shows the track at trackIndex,
 * binds to AudioService and AudioCacheService and registers three local broadcast receivers;
 * onStop saves the cache, unbinds and unregisters them. Playback and download requests go to the
 * services as intents or direct calls, and the screen changes when the services broadcast back.
 * Each file-specific notice is compared with getCurrentFilename, the uri of the item at
 * trackIndex, so notices about other episodes are ignored. showTrack sets trackIndex after
 * checking that the playlist has an item there, and onCreate can restore it from saved state.
 */
package com.mivorio.dev455392.app1038549;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast_1597234990_8db0725d5d_Episode extends MivorioActivity {

    /**
     * Set from the WeakBinder reference when the player connects, and cleared on disconnect and in
     * onStop; nearly every method tests it for null before use, so null simply means the player is
     * not reachable.
     */
    private AudioService audioService;
    /**
     * playerBound turns true once the connection delivers a service; playerBinding turns true as
     * soon as a bind is requested and stays true until onStop. onStart checks both so it never
     * issues a second bind, and onStop unbinds only when playerBinding is set.
     */
    private boolean playerBound;
    private boolean playerBinding;
    private TextView statusView;
    /**
     * Flipped by each run of the blinker runnable, so the next run picks the opposite visibility
     * for the current time.
     */
    private boolean timeBlinkVisible;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    // Blinks the current time while playback is paused.
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // Does nothing until currentTimeView has been looked up by setCurrentTime; each run
            // shows or hides the time and flips the flag, so successive runs alternate.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Filled from the shared playlist manager in onStart or onNewIntent, or replaced by the
     * player's own playlist object when the player holds the same list; stays null until one of
     * these runs.
     */
    private Playlist playlist;
    /**
     * Position of this screen's class name in the activity class array, found in onCreate; -1
     * means not yet found or not present.
     */
    int activityIndex = -1;
    /**
     * Index into playlist of the episode in view; -1 means none. It is saved under "Track" in
     * onSaveInstanceState and read back in onCreate.
     */
    private int trackIndex = -1;

    /**
     * Captured in onCreateOptionsMenu; all four stay null until the menu has been built, which is
     * why each updater checks them.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false
     * it removes the item.
     */
    private boolean showShareOption = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container around the play and pause buttons; updatePlayPauseButtons swaps its click listener
     * so a tap on it does whichever button is showing.
     */
    private View buttonsView;

    /**
     * Read from PodcastPreferences on every onStart; the play button and the play context item
     * pass it to playTrack.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Created on the main thread with the activity, so the delayed status reset after a delete
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Overwritten by applyTint with either the caller's color or the toolbar theme's primary text
     * color.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Holds the last swatch passed to onToolbarSwatchReady other than -1, used as the background
     * of the controls and header.
     */
    private int swatchColor;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Looked up lazily from R.id.download_progress by the downloader receiver and
     * getDownloadProgress.
     */
    private ProgressBar downloadProgress;

    /**
     * Same bound/binding pair as the player flags, for AudioCacheService; onStart binds only when
     * neither is set.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Static, so it applies to every instance; gates the download items in both the options and
     * context menus.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Get notified when a track starts playing in the playlist I'm working
    // with.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Runs for the five actions registered in onStart; only STATE_CHANGED is filtered by
         * player type and track, the others are matched by file name or handled as is.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // See if the current track has started or stopped playing.
            String action = intent.getAction();

            // A state change is applied to the controls only when it concerns the track in view;
            // any other change resets the seek bar and shows the play button.
            if ("com.mivorio.dev455392.app1038549.broadcast.STATE_CHANGED".equals(action)) {

                String newState = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.STATE");

                // See if this is a change in where a track is playing.
                int incomingPlayerType = intent.getIntExtra("com.mivorio.dev455392.app1038549.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev455392.app1038549.extra.CURRENT_ITEM");

                // Player type 2 is the value this screen puts in its own play intents. All five
                // tests must pass: the playlist's current index must equal trackIndex and the
                // broadcast item must be the same track as the playlist's current item.
                if ((incomingPlayerType == 2)
                        && (playlist != null)
                        && (currentItem != null)
                        && (playlist.getCurrentIndex() == trackIndex)
                        && (currentItem.isSameTrack(playlist.getCurrentItem()))) {

                    // Make sure the play/pause button is correct.
                    AudioService.PlayerState newPlayerState = AudioService.PlayerState.valueOf(newState);
                    // Enum.valueOf throws if the STATE extra is null or names no PlayerState
                    // constant, so the sender must put a constant name there.
                    boolean playing = (newPlayerState == AudioService.PlayerState.Playing);
                    updatePlayPauseButtons(playing);

                    // Update the current status.
                    CacheItem.CacheStatus status;
                    // On Playing, updateSeekBar resyncs the bar and starts the one-second updater;
                    // the status comes from the cache, so a downloaded file keeps showing
                    // DOWNLOADED and only a file with cache status NONE shows PLAYING.
                    if (newPlayerState == AudioService.PlayerState.Playing) {

                        // Just start playing?
                        updateSeekBar();

                        // Stop the blinker while the time runs.
                        stopBlinking();

                        // Set the right status.
                        status = resolveCacheStatus(getCurrentFilename(), CacheItem.CacheStatus.PLAYING);

                    } else if (newPlayerState == AudioService.PlayerState.Paused) {

                        // Blink the time while paused.
                        startBlinking();
                        // Paused shows PAUSED whatever the cache says, while the blinker flashes
                        // the frozen time.
                        status = CacheItem.CacheStatus.PAUSED;

                    } else if (newPlayerState == AudioService.PlayerState.Stopped) {
                        // Stopped resets the bar to 0:00; resolveCacheStatus falls back to
                        // STOPPED, which setStatusText renders as empty text.
                        resetSeekBar();

                        // Stop the blinker.
                        stopBlinking();
                        status = resolveCacheStatus(getCurrentFilename(), CacheItem.CacheStatus.STOPPED);

                    } else if (newPlayerState == AudioService.PlayerState.Preparing) {

                        // Stop the blinker while the track is prepared.
                        stopBlinking();

                        // Only a remote file that is not yet in the cache shows the buffering
                        // text; local or cached files leave the status unchanged.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemoteFile()) {
                                    if ((cacheService == null) || (!cacheService.hasCachedFile(item.uri))) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                        // Returns before setStatusText so the buffering message stays on screen,
                        // and before the goto item check.
                        return;
                    } else {
                        // Any other player state leaves the status text and menus as they are.
                        return;
                    }

                    // Reached only for Playing, Paused and Stopped, each of which assigned status
                    // above.
                    setStatusText(status);

                    // Make sure the goto current track item is correct.
                    if (newPlayerState == AudioService.PlayerState.Playing) {
                        // The goto current track item is rechecked only when playback starts,
                        // since that is when the playlist's current index can move away from the
                        // track in view.
                        updateGotoCurrentItem();
                    }
                } else {

                    // The player is working on another track; reset the controls.
                    resetSeekBar();

                    // Make sure the play/pause button is correct.
                    updatePlayPauseButtons(false);

                    // Stop the blinker.
                    stopBlinking();
                }

            } else if ("com.mivorio.dev455392.app1038549.broadcast.POSITION_CHANGED".equals(action)) {

                // Make sure this notice is for the file we are focused on.
                String filename = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.FILE");
                // isCurrentFile rejects null and empty names, so a notice without a FILE extra is
                // dropped.
                if (isCurrentFile(filename)) {

                    // Also update the seek bar.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev455392.app1038549.extra.SEEK_POSITION", 0);
                    // getSeekBar assigns the seekBar field as a side effect, which is why the next
                    // line can use the field directly.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
                    }

                    // Update our progress.
                    if (cacheService != null) {
                        // Storing the position in milliseconds against the file means a later
                        // visit to this track restores the same place through
                        // restorePlaybackPosition.
                        cacheService.setProgress(filename, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev455392.app1038549.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to show for the now playing text.

            } else if ("com.mivorio.dev455392.app1038549.broadcast.TRACK_CHANGED".equals(action)) {
                // The extra defaults to -1; showTrack returns without changing trackIndex when the
                // playlist has no item at the given index.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev455392.app1038549.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }

            } else if ("com.mivorio.dev455392.app1038549.broadcast.ERROR".equals(action)) {
                // The error text is shown only while the player is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    // Get notified when download progress changes.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles progress, cancel and error notices from the downloader; each branch acts only
         * when the FROM_URI extra equals the file in view.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // See what the downloader is doing.
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String cacheFrom = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI");
                // A null or empty source uri cannot match any track, so those notices are skipped
                // before the name comparison.
                if ((cacheFrom != null) && (!cacheFrom.isEmpty())) {

                    // See if this is my current file.
                    if (cacheFrom.equals(getCurrentFilename())) {

                        // Update the status.
                        long progress = intent.getLongExtra("com.mivorio.dev455392.app1038549.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev455392.app1038549.extra.TOTAL_BYTES", 0);

                        // A total of 0 means the size is unknown, so only the byte count is shown
                        // and the bar is left alone.
                        if (total > 0) {

                            // Change the status.
                            String status = FormatUtils.formatBytesProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(status);

                            // Show a progress bar.
                            int intProgress = FormatUtils.toIntExact(progress);
                            // The progress bar takes int values, so both byte counts are narrowed
                            // with FormatUtils.toIntExact.
                            int intTotal = FormatUtils.toIntExact(total);
                            // The bar is looked up here on first use, because a progress notice
                            // can arrive before anything else has touched it.
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(intTotal);
                                downloadProgress.setProgress(intProgress);
                                // The bar stays visible while bytes remain and hides at
                                // completion; for 500 of 2000 bytes it shows with max 2000 and
                                // progress 500, and at 2000 of 2000 it is GONE.
                                downloadProgress.setVisibility((intProgress < intTotal) ? View.VISIBLE : View.GONE);
                            }

                        } else {

                            // Change the status.
                            setStatusMessage(FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        // updateDownloadMenuItems invalidates the menu only when a visibility
                        // changes, so calling it on every progress notice does not redraw the menu
                        // each time.
                        updateDownloadMenuItems();
                    }
                }

            } else if ("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cacheFrom = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI");
                if ((cacheFrom != null) && (!cacheFrom.isEmpty())) {

                    // See if this is my current file.
                    if (cacheFrom.equals(getCurrentFilename())) {
                        // A cancelled download shows CANCELLED and removes the bar so no stale
                        // progress remains.
                        setStatusText(CacheItem.CacheStatus.CANCELLED);

                        // Hide the progress bar.
                        hideDownloadProgress();

                        // Update menu items so they reflect the current status.
                        updateDownloadMenuItems();
                    }
                }

            } else if ("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.ERROR".equals(action)) {
                String cacheFrom = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI");
                if ((cacheFrom != null) && (!cacheFrom.isEmpty())) {

                    // See if this is my current file.
                    if (cacheFrom.equals(getCurrentFilename())) {
                        // A non-empty error message from the downloader is shown inside the
                        // error_message string; otherwise the generic ERROR status text is used.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));

                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();

                        // Update menu items so they reflect the current status.
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    // Get notified when cache downloads occur.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles notices from AudioCacheService; most branches act only when the file named in
         * the intent is the one in view.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // See what the cache service is doing.
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app1038549.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.FILENAME");
                // The two names are the cache files this screen selects and merges in
                // cacheConnection and onStart; a load of either can change what is cached, so the
                // menu is rechecked.
                if ((cacheFile != null)
                        && ((cacheFile.equals("audio_cache.dat")
                    || (cacheFile.equals("Podcast_1597234990_8db0725d5d_cache.dat"))))) {

                    // Make sure the download menu is in the correct state.
                    updateDownloadMenuItems();
                }

            } else if ("com.mivorio.dev455392.app1038549.AudioCache.broadcast.DOWNLOADING".equals(action)) {

                // Update the download menu options.
                String cacheFrom = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI");
                // Reads FROM_URI and refreshes the menus so download is hidden and cancel can
                // appear once the file is downloading.
                if ((cacheFrom != null) && (cacheFrom.length() > 0)) {

                    // Make sure this is my file.
                    if (cacheFrom.equals(getCurrentFilename())) {
                        updateDownloadMenuItems();
                    }
                }

            } else if ("com.mivorio.dev455392.app1038549.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev455392.app1038549.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // The file is now in the cache.
                String cacheFrom = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI");
                // Both a finished download and a file that was already cached lead to the same
                // result, so they share one branch.
                if ((cacheFrom != null) && (cacheFrom.length() > 0)) {

                    // Make sure this is my file.
                    if (cacheFrom.equals(getCurrentFilename())) {

                        // Hide the progress bar.
                        hideDownloadProgress();

                        // Update menu items so they reflect the current status.
                        updateDownloadMenuItems();

                        // DOWNLOADED is shown at once, before the cache status below is saved.
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        // Save the downloaded status, along with the player position if there is one.
                        if ((cacheService != null) && (playlist != null)) {
                            // -1 stands for "no player bound"; in that case only the DOWNLOADED
                            // status is written and no position is passed.
                            int position = -1;
                            if (audioService != null) {
                                position = audioService.getCurrentPosition();
                            }
                            if (position != -1) {
                                cacheService.setProgressAndStatus(cacheFrom, position, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(cacheFrom, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev455392.app1038549.AudioCache.broadcast.DELETED".equals(action)) {
                // Reads FROM_URI; the message shown here is replaced by the delayed runnable
                // below.
                String cacheFrom = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI");
                if ((cacheFrom != null) && (cacheFrom.length() > 0)) {

                    // Make sure this is my file.
                    if (cacheFrom.equals(getCurrentFilename())) {

                        // Show the status and then go back to what it was before.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // Reset the status after a few seconds.
                        // After 4500 ms the status falls back to playing, paused or the cache
                        // status. Fields are read when the runnable runs, so if the services
                        // are unbound by then the nulls skip the refresh and only the menus
                        // update.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            setStatusText(cacheService.getStatus(getCurrentFilename()));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentFilename()));
                                    }
                                }

                                // Make sure the menus are correct.
                                updateDownloadMenuItems();
                            }
                        }, 4500);

                        // Show a message saying it was removed.
                        Toast.makeText(Podcast_1597234990_8db0725d5d_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev455392.app1038549.AudioCache.broadcast.CANCELLED".equals(action)) {
                // This branch reads the FILENAME extra rather than FROM_URI, so a cancel notice
                // must carry the file under that key to be matched.
                String cacheFrom = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.FILENAME");
                if ((cacheFrom != null) && (cacheFrom.length() > 0)) {

                    // Make sure this is my file.
                    if (cacheFrom.equals(getCurrentFilename())) {

                        setStatusText(CacheItem.CacheStatus.CANCELLED);

                        // Make sure the menus are correct.
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev455392.app1038549.AudioCache.broadcast.ERROR".equals(action)) {
                // This branch reads the FILE extra; as in the downloader receiver, a non-empty
                // ERROR_MESSAGE wins over the generic ERROR text.
                String cacheFrom = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.FILE");
                if ((cacheFrom != null) && (cacheFrom.length() > 0)) {

                    // Make sure this is my file.
                    if (cacheFrom.equals(getCurrentFilename())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));

                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        // Update menu items so they reflect the current status.
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev455392.app1038549.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes are matched on the FILE extra and ignored when no STATUS extra is
                // present.
                String fileName = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.FILE");
                if ((fileName != null) && (fileName.length() > 0)) {

                    // Make sure this is my file.
                    if (fileName.equals(getCurrentFilename())) {
                        String cacheStatusString = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.STATUS");
                        if (cacheStatusString != null) {
                            // Enum.valueOf throws on a string that names no CacheStatus constant,
                            // so the sender must use a constant name.
                            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(cacheStatusString);
                            setStatusText(cacheStatus);

                            // Update menu items so they reflect the current status.
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Plays the track in view with the preferred mode from PodcastPreferences.
     */
    private final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			playTrack(playMode);
		}
	}

	/**
	 * Pauses only through pausePlayback, which ignores the tap unless the player holds this
	 * playlist at this track.
	 */
	private final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

    /**
     * Prefers the cache's status and uses the default only when the cache has none or is unbound;
     * for example a downloaded file that starts playing shows DOWNLOADED, while an unknown file
     * shows the given PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileName, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            cacheStatus = cacheService.getStatus(fileName);
        }
        if (cacheStatus == CacheItem.CacheStatus.NONE) {
            cacheStatus = defaultStatus;
        }
        return cacheStatus;
    }

    /**
     * Caches the view in the field so later calls skip findViewById; returns null if the layout
     * has no such view.
     */
    private ProgressBar getDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        return downloadProgress;
    }

    private void hideDownloadProgress() {
        ProgressBar downloadProgress = getDownloadProgress();
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * getCurrentFilename returns "" when nothing is in view, and an empty name is rejected here,
     * so no broadcast matches in that case.
     */
    private boolean isCurrentFile(String filename) {
        return ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFilename())));
    }

    /**
     * Pausing needs both the same playlist and the same track index in the player, so a pause tap
     * while the player is on another episode does nothing.
     */
    private void pausePlayback() {

        // Only pause if the player is playing the track in view from my playlist.
        boolean canPause = (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.currentTrackIndex == trackIndex));
        // The cache status is set to PAUSED before the intent is sent, so the stored status is
        // updated even before the player reports its new state.
        if (canPause) {

            if (cacheService != null) {
                cacheService.setStatus(getCurrentFilename(), CacheItem.CacheStatus.PAUSED);
            }

            // The pause goes as a PAUSE action through startService rather than a direct call, so
            // it reaches AudioService whether or not this screen's binding has finished.
            Intent pauseIntent = new Intent("com.mivorio.dev455392.app1038549.audio.action.PAUSE",
                    null, getApplicationContext(),
                    AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Checks only which playlist and track the player holds, not its state, so callers that need
     * active playback also test isPlaying or isPaused.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.currentTrackIndex == trackIndex));
    }

    /**
     * False when either the player or the playlist is missing; true whenever the player holds the
     * same list, whatever track it is on.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingMyPlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            playingMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playingMyPlaylist;
    }

    /**
     * Returns false when the cache is unbound; used to offer cancel in the options and context
     * menus.
     */
    private boolean isQueuedOrDownloading(String filename) {
        boolean queuedOrDownloading = false;
        if (cacheService != null) {
            CacheItem.CacheStatus itemStatus = cacheService.getStatus(filename);
            queuedOrDownloading = (itemStatus == CacheItem.CacheStatus.QUEUED) || (itemStatus == CacheItem.CacheStatus.DOWNLOADING);
        }
        return queuedOrDownloading;
    }

    /**
     * Returns false when the cache is unbound, which hides the download options; otherwise a file
     * that is queued, downloading, downloaded or playing cannot be downloaded again.
     */
    private boolean canDownload(String filename) {
        boolean canDownload = false;
        if (cacheService != null) {
            CacheItem.CacheStatus itemStatus = cacheService.getStatus(filename);
            canDownload = (itemStatus != CacheItem.CacheStatus.QUEUED)
                    && (itemStatus != CacheItem.CacheStatus.DOWNLOADING)
                    && (itemStatus != CacheItem.CacheStatus.DOWNLOADED)
                    && (itemStatus != CacheItem.CacheStatus.PLAYING);
        }
        return canDownload;
    }

    /**
     * Unlike isQueuedOrDownloading, a queued file does not count here.
     */
    private boolean isDownloading(String filename) {
        boolean downloading = false;
        if (cacheService != null) {
            CacheItem.CacheStatus itemStatus = cacheService.getStatus(filename);
            downloading = (itemStatus == CacheItem.CacheStatus.DOWNLOADING);
        }
        return downloading;
    }

    /**
     * Compares with the playlist's own current index, which follows the player only when the
     * playlist object is the one shared with AudioService.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Shows or hides the download, cancel and delete menu items for the track in view.
     */
    private void updateDownloadMenuItems() {

        // See if the cache service is available.
        boolean changed = false;
        // Needs both the cache and the playlist; without either every download item is hidden in
        // the else branch.
        if ((cacheService != null) && (playlist != null)) {

            // Enable the cancel download menu options if this track is in the download queue.
            String trackFileName = getCurrentFilename();

            // Is the currently display file from the playlist?
            boolean fileInPlaylist = false;
            // trackIndex may be -1 or stale, so the item can be null, which keeps fileInPlaylist
            // false.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // fileInPlaylist means a remote file that is not cached yet; only such files get
                // download or cancel.
                fileInPlaylist = (item.isRemoteFile() && (!cacheService.hasCachedFile(trackFileName)));
            }
            if (downloadItem != null) {
                boolean oldDownloadVisible = downloadItem.isVisible();
                // Each item is set only if its visibility differs, and changed records that a
                // redraw is needed.
                boolean downloadVisible = fileInPlaylist && canDownload(trackFileName);
                if (oldDownloadVisible != downloadVisible) {
                    downloadItem.setVisible(downloadVisible);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldCancelVisible = cancelDownloadItem.isVisible();
                // Here cancel appears only while downloading, whereas onPrepareOptionsMenu also
                // shows it for queued files.
                boolean cancelVisible = fileInPlaylist && isDownloading(trackFileName);

                if (oldCancelVisible != cancelVisible) {
                    cancelDownloadItem.setVisible(cancelVisible);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean oldDeleteVisible = deleteItem.isVisible();
                // Delete is offered for remote files already in the cache, the opposite of the
                // fileInPlaylist test.
                boolean deleteVisible = (item != null) && item.isRemoteFile() && cacheService.hasCachedFile(getCurrentFilename());
                if (oldDeleteVisible != deleteVisible) {
                    deleteItem.setVisible(deleteVisible);
                    changed = true;
                }
            }

        } else {

            // Make sure none of the download items are visible.
            if ((downloadItem != null) && (downloadItem.isVisible())) {
                // Hidden items are left as they are, so changed is true only when something
                // actually disappears.
                downloadItem.setVisible(false);
                changed = true;
            }
            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        // Update the options menus if anything changed, otherwise they don't get redrawn.
        if (changed) {
            // Without this call the toolbar keeps the old items until the next natural menu
            // rebuild.
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks up the time view on first use; the blinker also relies on this field being set.
     */
    private void setCurrentTime(String timeStr) {

        // Make sure we have a reference to the current time view.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Same lazy lookup for the total duration text.
     */
    private void setTotalTime(String timeStr) {

        // Make sure we have a reference to the total time view.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Posted on the seek bar; each run refreshes the position and reposts itself after one second
     * only while the player is playing, so pausing or stopping ends the loop after one more run.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // Only update while the player is playing or paused.
            if (seekBar != null && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {

                // The bar moves only when the player is on this playlist and track; otherwise the
                // runnable still reposts while playing but changes nothing.
                boolean playingTrack = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));
                if (playingTrack) {

                    // See if there is a position available.
                    int timeMillis = audioService.getCurrentPosition();
                    // A position of 0 or a negative value from the player shows as 0:00 rather
                    // than being formatted.
                    if (timeMillis > 0) {
                        seekBar.setProgress(timeMillis);
                        setCurrentTime(FormatUtils.formatDurationMillis(timeMillis));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Reposting on the seek bar view ties the loop to that view's message queue.
                if (audioService.isPlaying()) {
                    // Loop this runnable every second.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

	/**
	 * Connects to AudioService and reconciles which playlist the player and this screen share.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder wraps a weak reference; a cleared reference leaves audioService null and
            // the method returns before marking the player bound.
            audioService = (AudioService) ((WeakBinder) iBinder).reference.get();
            if (audioService == null) {
                return;
            }
            // updateSeekBar runs first so the bar reflects the player before any playlist change
            // below.
            playerBound = true;

            // Initialize the seek bar.
            updateSeekBar();

            // Make sure the player works on this playlist.
            if (playlist != null) {

                // If the player isn't already working on this playlist, then set it.
                Playlist currentList = audioService.getPlaylist();
                // An empty or missing player list is simply replaced with this screen's playlist.
                if ((currentList == null) || (currentList.size() == 0)) {

                    // Start playback for this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {

                    // Check to see if the new list is the same as this one.
                    if (playlist.isSamePlaylist(currentList)) {

                        // If so, use the player's copy since it is the same playlist.
                        playlist = currentList;
                    } else {

                        // Check to see if the playlist is in a state where I can't replace it.
                        AudioService.PlayerState playerState = currentList.playerState;
                        // A list that is preparing, playing or paused is left in place, so opening
                        // an episode never interrupts other playback; only an idle list is
                        // replaced.
                        if ((playerState == AudioService.PlayerState.Preparing) || (playerState == AudioService.PlayerState.Playing) || (playerState == AudioService.PlayerState.Paused)) {
                            // Leave it alone.
                        } else {

                            // The lists aren't the same, so change the list.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Now see if it is the current list.
                supportInvalidateOptionsMenu();

                // See if the audio player is paused on my current track.  If so, blink the time.
                boolean pausedOnThisTrack = ((playlist.getCurrentIndex() == trackIndex)
                    && (audioService.getState() == AudioService.PlayerState.Paused));
                // Blinking starts only when the playlist's current index is the track in view, the
                // player is paused, and the player's item is the same track.
                if (pausedOnThisTrack) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    if ((trackItem != null) && (trackItem.isSameTrack(audioService.getCurrentItem()))) {

                        // Start the animation.
                        startBlinking();
                    }
                }

            } else {

                // If the audio service is playing a file from this playlist, then set my current playlist to
                // that playlist.
                Playlist currentList = audioService.getPlaylist();
                // With no playlist of its own, the screen adopts the player's list when the player
                // type matches and the list belongs to this activity.
                if ((currentList != null) && (currentList.size() > 0) && (audioService.playerType == 2)) {

                    // Check to see if this is a playlist from this activity.
                    String activityName = Podcast_1597234990_8db0725d5d_Episode.this.getClass().getName();
                    // Ownership holds if the owner class name equals this class's full name, or if
                    // this class name contains the owner id.
                    boolean isMyPlaylist = activityName.equals(currentList.ownerClassName) || activityName.contains(currentList.ownerId);
                    if (isMyPlaylist) {

                        // Point to the player's playlist.
                        playlist = currentList;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the fields are cleared; playerBinding stays true so onStart does not bind again
            // and onStop still unbinds.
            playerBound = false;
            audioService = null;
        }
    };

    // Manages the service that downloads files in the background.
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // cacheBound is set even when the weak reference is empty, so later code tests
            // cacheService itself.
            cacheService = (AudioCacheService) ((WeakBinder) iBinder).reference.get();
            cacheBound = true;

            // Let the cache service know which cache files we are working with.
            if (cacheService != null) {
                // The shared cache file is selected first and this screen's own file is merged
                // into it afterwards; each onStart repeats the pair when already bound.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1597234990_8db0725d5d_cache.dat");

                // Update the status for the current file in my playlist.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {

                        // Update the status on the screen.
                        refreshStatus(item.uri);

                        // The position should be the player's if the player is working on the same track in the same playlist.
                        boolean isPlayerTrack = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
                        // When the player is on this track its live position, set by
                        // updateSeekBar, is kept; otherwise the last saved position for the file
                        // is shown.
                        if (!isPlayerTrack) {

                            // Restore the progress.
                            restorePlaybackPosition(item.uri);
                        }
                    }
                    // Called inside the playlist check, so with no playlist the menus keep
                    // whatever visibility they had.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Picks one of four paths for the item at trackIndex: local or asset file, cached remote file,
     * streamed remote file, or download then play. An invalid index or missing playlist returns at
     * once.
     */
    private void playTrack(PlayerType newPlayerType) {
        if ((playlist == null)
                || (!playlist.isValidIndex(trackIndex))) {
            return;
        }

        // Make sure the audio service is set up.
        if (audioService != null) {
            // The player is pointed at this playlist first so the TRACK_INDEX in the play intent
            // refers to the right list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        // Live streams and items that are neither local, asset nor remote reach none of the
        // branches below, so nothing is sent.
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {

            // If this is a local file, play it directly.
            if ((item.isLocalFile()) || (item.isAsset())) {

                // The play intent carries the track index, player type 2 and a start position
                // taken from the seek bar in milliseconds.
                Intent playIntent = new Intent("com.mivorio.dev455392.app1038549.audio.action.PLAY",
                        null, getApplicationContext(),
                        AudioService.class);
                playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYER_TYPE", 2);

                // Add the seek position.
                int seekPosition = getSeekProgress();
                // The seek bar value is where the user left the thumb or where the saved progress
                // put it, so playback resumes there.
                playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.SEEK_TO", seekPosition);

                // Save the offset.
                if (cacheService != null) {
                    cacheService.setProgress(item.uri, seekPosition);
                }

                // Set the status to playing.
                setStatusText(CacheItem.CacheStatus.PLAYING);

                // Starting and binding go together; a bind here also triggers the connection
                // callback that reconciles playlists.
                startAndBind(playIntent);
                return;

            } else if ((!item.type.isLiveStream()) && item.isRemoteFile()) {

                // Remote files need the cache to know whether a local copy exists, so without it
                // only the toast below is shown.
                if (cacheService != null) {

                    // Play the cached file.
                    if (cacheService.hasCachedFile(item.uri)) {
                        Intent playIntent = new Intent("com.mivorio.dev455392.app1038549.audio.action.PLAY",
                                null, getApplicationContext(),
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYER_TYPE", 2);

                        // Add the seek position.
                        int seekPosition = getSeekProgress();
                        playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.SEEK_TO", seekPosition);

                        cacheService.setProgress(item.uri, seekPosition);

                        // Set the status to playing.
                        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.PLAYING;
                        // If the player is already streaming this same file, the status says
                        // STREAMING instead of PLAYING.
                        if ((audioService != null) && (audioService.getCurrentItem() != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                            cacheStatus = CacheItem.CacheStatus.STREAMING;
                        setStatusText(cacheStatus);

                        startAndBind(playIntent);
                        return;
                    }

                    // Stream or cache the file, depending on the play mode.
                    if (newPlayerType == PlayerType.STREAM) {

                        // Stream mode sends the same play intent as the cached path; AudioService
                        // fetches the remote file itself.
                        Intent playIntent = new Intent("com.mivorio.dev455392.app1038549.audio.action.PLAY",
                                null, getApplicationContext(),
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYER_TYPE", 2);

                        // Add the seek position.
                        int seekPosition = getSeekProgress();
                        playIntent.putExtra("com.mivorio.dev455392.app1038549.extra.SEEK_TO", seekPosition);

                        cacheService.setProgress(item.uri, seekPosition);

                        // Set the status to streaming or playing.
                        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.STREAMING;
                        // If the player is already on this file from the cache, PLAYING is shown
                        // instead of STREAMING.
                        if ((audioService != null) && (audioService.getCurrentItem() != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile())
                            cacheStatus = CacheItem.CacheStatus.PLAYING;
                        setStatusText(cacheStatus);

                        startAndBind(playIntent);
                        return;
                    }

                    // Save the current file and download and play it.
                    if ((!canDownload(item.uri))) {
                        // A file that is queued, downloading, downloaded or playing is not
                        // downloaded again, and nothing plays from here.
                        return;
                    }

                    // Make sure there is a file name to download.
                    String filename = item.uri;
                    // An empty uri cannot be downloaded, so the method stops.
                    if ((filename == null) || (filename.length() <= 0)) {
                        return;
                    }

                    // Make sure the Android media is available for writing.
                    if (ConnectivityUtils.isExternalStorageWritable()) {

                        // Store the current offset.
                        cacheService.setProgress(item.uri, getSeekProgress());

                        // Start downloading this item; the cache plays it once it is downloaded.
                        if (!cacheService.download(filename, false, true, Podcast_1597234990_8db0725d5d.createPlayPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId()))) {
                            // download returns false when the cache could not start; the pending
                            // intent built above carries a fresh request id from IdGenerator.
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Shown when ConnectivityUtils reports no writable external storage,
                        // before any progress is stored.
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                    return;

                } else {
                    // Reached only for a remote, non-live file when the cache service is unbound.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The service is both started and bound, so it keeps running after onStop unbinds.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        // A fresh bind makes onServiceConnected refresh the seek bar; when already bound that
        // callback will not fire again, so the bar is refreshed directly.
        if (!playerBound) {
            playerBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Exactly one of the two buttons is visible, and the container's click listener is swapped to
     * match so a tap anywhere in it does the same thing.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The value 0xffffffff passed from onCreate means "use the theme"; any other value is taken as
     * the tint as given.
     */
    private void applyTint(int tintColor) {

        // See if I need to use the default tinting color.
        if (tintColor == 0xffffffff) {
            // A zero resource id means the theme has no toolbar theme, and this.tintColor keeps
            // its earlier value.
            int toolbarThemeRes = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                tintColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemedContext(this, toolbarThemeRes));
                // Stored in the field so the views below and later calls use the resolved theme
                // color.
                this.tintColor = tintColor;
            }
        } else {
            this.tintColor = tintColor;
        }

        ImageView buttonView = (ImageView)findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
    }

    /**
     * The time is forced visible because the blinker may stop during a hidden phase.
     */
    private void stopBlinking() {
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nothing happens until setCurrentTime has looked up the time view, so blinking can only start
     * after a time has been shown.
     */
    private void startBlinking() {

        // Get the title blinker going if necessary.
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only a positive saved position moves the bar; 0 or a missing value leaves the bar at
     * whatever it already shows.
     */
    private void restorePlaybackPosition(String fileName) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(fileName);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatDurationMillis(progress));
                }
            }
        }
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int result = 0;
        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }
        return result;
    }

    /**
     * Lazy lookup that also fills the seekBar field, which onStop clears.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns "" rather than null when there is no playlist or item, so string comparisons
     * elsewhere never see null from here.
     */
    private String getCurrentFilename() {
        String result = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                result = item.uri;
            }
        }
        return result;
    }

    /**
     * Also writes "0:00" even if the seek bar view is missing.
     */
    private void resetSeekBar() {
        // Make sure we have a reference to the seek view.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * STOPPED and READY show an empty status line; every other status uses its own display text.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            String statusText = "";
            if ((status != CacheItem.CacheStatus.STOPPED)
                    && (status != CacheItem.CacheStatus.READY)) {
                statusText = status.getDisplayText(this);
            }
            statusView.setText(statusText);
        }
    }

    /**
     * Used for free text such as buffering, byte progress and error messages that have no
     * CacheStatus.
     */
    private void setStatusMessage(String statusText) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(statusText);
        }
    }

    /**
     * Does nothing while the cache is unbound, leaving the previous status text.
     */
    private void refreshStatus(String filename) {
        if (cacheService != null) {
            setStatusText(cacheService.getStatus(filename));
        }
    }

    /**
     * Visible only when the player is bound, a track is in view, the player holds this playlist,
     * and the playlist's current track differs from the one in view.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentItem != null) {

            // See if this item needs to be visible.
            boolean oldMenuVisible = gotoCurrentItem.isVisible();
            // For example, with the player on track 4 of this list and track 2 in view, the item
            // shows; viewing track 4 hides it.
            boolean menuVisible = ((audioService != null) && (trackIndex != -1) && (isPlayingThisPlaylist()) && (!isCurrentTrack()));

            if (oldMenuVisible != menuVisible) {
                gotoCurrentItem.setVisible(menuVisible);

                // Update the menu items so they reflect the current status.
                supportInvalidateOptionsMenu();
            }
        }
    }

    // Updates the controls and status to match the audio player's state.
    private void syncPlayerState() {
        // Does the same state handling as the STATE_CHANGED branch, but reads the state straight
        // from the service and does not check which track the player is on.
        if (audioService != null) {
            // The pause button shows whenever the player is playing, even if updateSeekBar later
            // decides per track.
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlayerState playerState = audioService.getState();
            CacheItem.CacheStatus status;
            if (playerState == AudioService.PlayerState.Playing) {
                updateSeekBar();
                stopBlinking();
                status = resolveCacheStatus(getCurrentFilename(), CacheItem.CacheStatus.PLAYING);

            } else if (playerState == AudioService.PlayerState.Paused) {
                startBlinking();
                // Paused always shows PAUSED and flashes the time.
                status = CacheItem.CacheStatus.PAUSED;

            } else if (playerState == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                stopBlinking();
                status = resolveCacheStatus(getCurrentFilename(), CacheItem.CacheStatus.STOPPED);

            } else {
                // Preparing shows buffering for remote uncached files, like the receiver; other
                // unknown states only return.
                if (playerState == AudioService.PlayerState.Preparing) {
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if ((item != null) && item.isRemoteFile()
                                && ((cacheService == null) || (!cacheService.hasCachedFile(item.uri)))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                // Returning skips setStatusText so a buffering message is not overwritten.
                return;
            }

            setStatusText(status);
        }
    }

    /**
     * Refreshes the whole screen for a new index: texts, status, download bar, saved position,
     * duration, menus and player state.
     */
    private void showTrack(int newTrackIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(newTrackIndex);
        if (item == null) {
            return;
        }

        // Assigned only after the item is found, so an invalid index leaves the previous track in
        // view.
        trackIndex = newTrackIndex;

        // Show the current item.
        String titleText = item.title;
        String descText = item.description;
        String artistText = "";

        // If there is a publish date on this item, show how long ago it was published.
        String publishedDateText = null;
        // A parsed date becomes a relative span measured from now at minute resolution with
        // abbreviated units; a date the parser cannot read is shown as the raw string.
        if ((item.date != null) && (item.date.length() > 0)) {
            Date date = DateParser.parse(item.date);
            Date today = new Date();
            if (date != null) {
                publishedDateText = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                publishedDateText = item.date;
            }
        }

        TextView textView = (TextView)findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(titleText);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The display is 1-based: trackIndex 0 in a playlist of 12 passes 1 and 12 to the
            // x_of_y string.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        textView = (TextView)findViewById(R.id.date_text);
        if ((publishedDateText != null) && (publishedDateText.length() > 0)) {
            if (textView != null) {
                textView.setText(publishedDateText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        textView = (TextView)findViewById(R.id.description_text);
        if (textView != null) {
            // A null description shows the no_description text; an empty one is shown as empty.
            textView.setText((descText != null) ? descText : getString(R.string.no_description));
        }

        // Show the artists if there are any.
        TextView artistTextView = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        textView = (TextView)findViewById(R.id.artist_text);
        // artistText is set to "" above, so the artist heading, line and text take the GONE
        // branch.
        if (artistText.length() > 0) {
            if (artistTextView != null) {
                artistTextView.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(artistText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Show the cache status of this track.
        refreshStatus(item.uri);

        // If this isn't the file being downloaded, hide the progress bar.
        if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            // The bar stays only while this file is downloading; when the cache is unbound
            // getCacheStatus returns NONE and the bar is hidden.
            hideDownloadProgress();
        }

        // Show the saved seek position if there is one.
        restorePlaybackPosition(item.uri);

        // Set up the total time if it is available.
        if (item.duration > 0) {
            // The item duration is in seconds, while the bar works in milliseconds, so 1800
            // seconds gives a max of 1,800,000; without a duration the max is left unchanged.
            setTotalTime(FormatUtils.formatDuration(item.duration));

            // Set the seek bar range.
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Make sure the gotoCurrentTrack item is visible if it should be.
        updateGotoCurrentItem();

        // Make sure the download menu item status is correct.
        updateDownloadMenuItems();

        // Make sure the player status is correct.
        syncPlayerState();

    }

    /**
     * Returns NONE while the cache is unbound.
     */
    private CacheItem.CacheStatus getCacheStatus(String filename) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(filename);
        }
        return status;
    }

    /**
     * Called by MivorioActivity when the toolbar colors are known; the tint is applied with the
     * body text color in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int bodyTextColor) {
        // -1 means no swatch, so the backgrounds keep their layout colors.
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout controlGroup = (LinearLayout)findViewById(R.id.music_controls);
            if (controlGroup != null) {
                controlGroup.setBackgroundColor(swatchColor);
            }

            LinearLayout headerGroup = (LinearLayout)findViewById(R.id.episode_header);
            if (headerGroup != null) {
                headerGroup.setBackgroundColor(swatchColor);
            }
        }

        applyTint(bodyTextColor);
    }

    /**
     * Supplies the episode layout to MivorioActivity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is in place after super.onCreate, so the findViewById calls below can find
		// the controls.
		super.onCreate(savedInstanceState);

        // Get the local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1597234990_8db0725d5d_activity_title);

        // See if the header includes the player controls.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls sit in a ViewStub; inflating it with NO_ID keeps the inflated layout's own
        // id, so the play and pause buttons can be found by their ids afterwards.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View playControls = viewStub.inflate();
            if (playControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set up play and pause buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long presses on the play button, pause button and their container open the context
            // menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Only one class array is searched; the label lets the match leave both loops at once. If
        // the package-qualified name sits at position 3, activityIndex becomes 3.
        if (activityIndex == -1) {
            // Loop through the list of activity class names in case they were reordered with drag and drop.
            int[] moduleClassArrays = {R.array.activity_000_classes};
            finder:
            for (int i=0; i <= 0; i++) {
                int classArrayResId = moduleClassArrays[i];
                String[] moduleClassNames = getResources().getStringArray(classArrayResId);
                String packageName = getPackageName() + ".";
                for (int j=0; j < moduleClassNames.length; j++) {
                    String fullClassName = packageName + moduleClassNames[j];
                    if ("com.mivorio.dev455392.app1038549.Podcast_1597234990_8db0725d5d".equals(fullClassName)) {
                        activityIndex = j;
                        break finder;
                    }
                }
            }
        }

        // The restored index is kept even when the playlist is not loaded yet; onStart shows it
        // once the playlist is available.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        // Load the current episode.
        if ((playlist != null) && (trackIndex == -1)) {
            // Used only when a playlist exists but no track is in view; the launch intent supplies
            // the index under TRACK_INDEX.
            Intent launchIntent = getIntent();
            if (launchIntent != null) {
                int newTrackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1597234990_8db0725d5d_PlaylistManager.getSharedPlaylist();
                showTrack(newTrackIndex);
            }
        }

        // Update with the ad server.
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Make sure the volume control is mapped to the audio stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set the initial tint value.
        applyTint(0xffffffff);
	}

    /**
     * Loads the banner again into the same content layout when the base class signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Order matters: the playlist and track are shown first, then the services are bound, then the
     * receivers registered, and finally the seek bar is synced with whatever is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playlist is kept across stop and start, so the shared one is fetched only when none
        // is held yet.
        if (playlist == null) {

            // Get the current playlist if possible.
            playlist = Podcast_1597234990_8db0725d5d_PlaylistManager.getSharedPlaylist();
        }
        if (playlist != null) {
            // Load the current track.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent launchIntent = getIntent();
                if (launchIntent != null) {
                    int newTrackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        // Preferences may change while the screen is stopped, so the play mode is reread each
        // time.
        playMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!playerBound && !playerBinding) {
            // The flag is set before bindService so an early second onStart cannot issue another
            // bind.
            playerBinding = true;

            Intent locateIntent = new Intent("com.mivorio.dev455392.app1038549.audio.action.START",
                    null, getApplicationContext(),
                    AudioService.class);
            locateIntent.putExtra("com.mivorio.dev455392.app1038549.extra.PLAYER_TYPE", 2);

            // The player is only bound here, not started; BIND_AUTO_CREATE creates it for the
            // binding, and startAndBind starts it when playback is requested.
            bindService(locateIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Open the cache for file downloads (make sure the cache
        // service has been started/bound).
        if ((!cacheBound) && (!cacheBinding)) {
            // Same guard pattern as the player binding above.
            cacheBinding = true;

            Intent locateIntent = new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.START",
                    null, getApplicationContext(),
                    AudioCacheService.class);
            // The cache is started as well as bound so it outlives this screen's binding, and
            // BIND_IMPORTANT raises its priority while bound.
            startService(locateIntent);
            bindService(locateIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {

            // The cache service is already bound; make sure it works on our cache files.
            if ((cacheBound) && (cacheService != null)) {
                // When the binding survived, the connection callback will not run again, so the
                // cache files are reselected here.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1597234990_8db0725d5d_cache.dat");
            }
        }

        // Get notified about the current audio and download status.
        if (audioReceiver == null) {
            // Each receiver is created only when its field is null; onStop unregisters it and
            // clears the field so the next onStart registers a new one.
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1038549.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1038549.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1038549.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1038549.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app1038549.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (downloaderReceiver == null) {
            // The filter also lists the downloader's DOWNLOADED action, which
            // FileDownloaderReceiver has no branch for.
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (cacheReceiver == null) {
            // Eight cache actions are registered, matching the branches in
            // AudioCacheServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1038549.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app1038549.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev455392.app1038549.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev455392.app1038549.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev455392.app1038549.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1038549.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev455392.app1038549.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app1038549.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Show the seek bar progress if the player is playing.
        updateSeekBar();
    }

    /**
     * Tears down in the reverse of onStart: save the cache, unbind both services, then unregister
     * the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save request runs before cacheService is cleared below, since it is passed the
        // current reference.
        AudioCacheService.requestSave(this, cacheService);

    	// Unbind
    	if (playerBinding) {
    		// Unbinding is keyed on the binding flag, which covers both a bind still pending and
    		// one that has connected.
    		unbindService(playerConnection);
    		playerBound = false;
            playerBinding = false;
    		audioService = null;
    	}
        if (cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Clearing these views makes later calls look them up again.
        statusView = null;
        seekBar = null;
    }

    /**
     * Only the track index is saved; the playlist is fetched again from the playlist manager.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the track in view.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so the update methods can
     * toggle them later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Show the share icon on the menu.
        if (showShareOption) {
	        // The share item is forced onto the toolbar with a share icon.
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null ) {
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        }
        } else {
        	menu.removeItem(R.id.share);
        }

        // Uses the base class's three-argument onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes every item each time the menu is prepared, so it corrects any visibility set
     * earlier by the update methods.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu ) {

        // Only show the goto current item option if the player is working on this list
        // and on a different track.
        if (gotoCurrentItem != null) {
            // Defaults to hidden, so with no playlist, no player or another list in the player the
            // item is hidden.
            boolean gotoCurrentTrackVisible = false;
            if ((playlist != null) && (audioService != null)) {

                // This option only makes sense if the player is on this list.
                boolean onThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (onThisPlaylist) {

                    // Only show this item if the playing track isn't the track the user is viewing.
                    int newPlayerIndex = playlist.getCurrentIndex();
                    // Hidden when the playlist has no current track (-1) or its current track is
                    // the one in view.
                    gotoCurrentTrackVisible = ((newPlayerIndex != -1) && (newPlayerIndex != trackIndex));
                }
            }

            gotoCurrentItem.setVisible(gotoCurrentTrackVisible);
        }

        // Only show the download options if download is available.
        if ((showDownloadOptions) && (cacheService != null) && (playlist != null)) {

            // Enable the cancel download menu options if this track is in the download queue.
            String trackFileName = getCurrentFilename();

            // Is the currently display file from the playlist?
            boolean fileInPlaylist = false;
            // Same visibility rules as updateDownloadMenuItems, except that cancel also covers
            // queued files.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                fileInPlaylist = (item.isRemoteFile() && (!cacheService.hasCachedFile(trackFileName)));
            }
            if (downloadItem != null) {
                downloadItem.setVisible(fileInPlaylist && canDownload(trackFileName));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(fileInPlaylist && isQueuedOrDownloading(trackFileName));
            }

            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isRemoteFile() && cacheService.hasCachedFile(getCurrentFilename()));
            }

        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Creates the context menu for the player controls.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // Rebuilt on each long press from the current cache and player state; with no cache or
        // playlist only the header title is set.
        super.onCreateContextMenu(menu, view, contextMenuInfo);
        if (menu == null) {
            return;
        }

        // Set up the menu to play the current track and stop playing.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Set the first item to be either stream or download and play.  If downloading is not available,
        // don't show the option.
        if ((cacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            // True for a remote file not yet cached; such files get download, cancel and stream
            // options instead of a plain play.
            boolean fileInPlaylist = (item != null) && (item.isRemoteFile() && (!cacheService.hasCachedFile(getCurrentFilename())));
            if (fileInPlaylist) {

                // Only allow downloading if the service is available for it.
                if (showDownloadOptions && canDownload(getCurrentFilename())) {
                    // Both download choices are offered only while the file can still be queued.
                    addMenuItemIfMissing(menu, MENU_DOWNLOAD_AND_PLAY_ITEM, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, MENU_DOWNLOAD_ONLY_ITEM, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFilename())) {
                    addMenuItemIfMissing(menu, MENU_CANCEL_DOWNLOAD_ITEM, R.string.audio_context_menu_cancel_download);
                }

                // Don't let the user choose stream as an option if it is being downloaded or played.
                boolean canStream = false;
                if (cacheService != null) {
                    CacheItem.CacheStatus cacheStatus = cacheService.getStatus(getCurrentFilename());
                    // Streaming is blocked while the file is streaming, downloading, downloaded,
                    // playing or paused.
                    canStream = ((cacheStatus != CacheItem.CacheStatus.STREAMING)
                            && (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
                            && (cacheStatus != CacheItem.CacheStatus.DOWNLOADED)
                            && (cacheStatus != CacheItem.CacheStatus.PLAYING)
                            && (cacheStatus != CacheItem.CacheStatus.PAUSED));
                }
                if (canStream) {
                    addMenuItemIfMissing(menu, MENU_STREAM_ITEM, R.string.audio_context_menu_stream);
                }

                // Let the user pause or stop if this is the current track.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    // Pause needs the player on this exact track and actively playing; stop also
                    // accepts paused.
                    addMenuItemIfMissing(menu, MENU_PAUSE_ITEM, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, MENU_STOP_ITEM, R.string.audio_context_menu_stop);
                }

            } else {

                // With no player, isPlayingCurrentTrack is false, so the test below short-circuits
                // before touching audioService and play is always offered.
                if (audioService == null) {

                    // Let the user play only if it isn't already being played.
                    if (!isPlayingCurrentTrack() || (!audioService.isPlaying())) {
                        // Play is offered when the player is not on this track or not playing it.
                        addMenuItemIfMissing(menu, MENU_PLAY_ITEM, R.string.audio_context_menu_play);
                    }

                } else {

                    // Let the user play only if it isn't already being played.
                    if (!isPlayingCurrentTrack() || (!audioService.isPlaying())) {
                        addMenuItemIfMissing(menu, MENU_PLAY_ITEM, R.string.audio_context_menu_play);
                    }

                    // Let the user pause only if it is being played.
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, MENU_PAUSE_ITEM, R.string.audio_context_menu_pause);
                    }

                    // Let the user stop if it is being played.
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, MENU_STOP_ITEM, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Allow rewinding if the track has a position.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                // Rewind is offered whenever the seek bar shows a position above 0, even from a
                // saved position.
                addMenuItemIfMissing(menu, MENU_REWIND_ITEM, R.string.audio_context_menu_rewind);
            }

            // Add the delete menu item if the file has been downloaded.
            if (cacheService.hasCachedFile(getCurrentFilename())) {
                // Delete is offered for any file the cache already holds.
                addMenuItemIfMissing(menu, MENU_DELETE_ITEM, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Item ids used both when adding context items and in onContextItemSelected; they must stay
     * distinct from ids added by the base class.
     */
    private static final int MENU_STREAM_ITEM = 14;
    private static final int MENU_PLAY_ITEM = 15;
    private static final int MENU_PAUSE_ITEM = 16;
    private static final int MENU_STOP_ITEM = 17;
    private static final int MENU_REWIND_ITEM = 18;
    private static final int MENU_DELETE_ITEM = 19;
    private static final int MENU_DOWNLOAD_AND_PLAY_ITEM = 11;
    private static final int MENU_DOWNLOAD_ONLY_ITEM = 12;
    private static final int MENU_CANCEL_DOWNLOAD_ITEM = 13;

    /**
     * Skips an id already in the menu, since super.onCreateContextMenu may have added some items.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int textId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, textId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // PLAY, STREAM and a found DOWNLOAD_AND_PLAY item break out of the switch to the final
        // return; the others return directly.
        switch (item.getItemId()) {
            case MENU_CANCEL_DOWNLOAD_ITEM:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFilename());
                }
                return true;

            case MENU_PLAY_ITEM:
                // The play item uses the stored play mode, while the stream item forces STREAM.
                playTrack(playMode);
                break;

            case MENU_STREAM_ITEM:
                playTrack(PlayerType.STREAM);
                break;

            case MENU_PAUSE_ITEM:
                if (isPlayingCurrentTrack()) {
                	pausePlayback();
                }
                return true;

            case MENU_STOP_ITEM:
                // Stop is sent whenever the player holds this playlist, whichever track it is on.
                if (isPlayingThisPlaylist()) {
                    Intent stopIntent = new Intent("com.mivorio.dev455392.app1038549.audio.action.STOP",
                            null, getApplicationContext(),
                            AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case MENU_REWIND_ITEM:
                // Rewinds the player's current track, which may differ from the one in view; the
                // zero progress is saved under the playlist's current item, and the bar is reset
                // only when the player is on the track in view.
                if (isPlayingThisPlaylist()) {

                    // Return to the beginning of the track.
                    audioService.seekTo(0);

                    // Update where to start in this track.
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                cacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {

                            // Update the progress bar.
                            seekBar.setProgress(0);

                            // Update the display.
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case MENU_DELETE_ITEM:
                // Deletes directly when bound; otherwise a DELETE intent starts the cache service
                // with the file uri.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFilename());

                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI", getCurrentFilename());
                    startService(deleteIntent);
                }
                return true;

            case MENU_DOWNLOAD_AND_PLAY_ITEM:
                // Without a playlist or item the case returns true without queuing anything.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        // Create the play request that the cache sends to AudioService once the download is done.
                        // Each download-and-play request gets a new request code, so its
                        // pending intent plays this playlist at this track.
                        PendingIntent contentIntent = Podcast_1597234990_8db0725d5d.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title,
                                IdGenerator.nextId());

                        // Queue the download with the cache.
                        if (cacheService != null) {
                            // The pending intent goes with the download so the cache can start
                            // playback when it finishes; the unbound path sends the same intent
                            // through AUTOPLAY_INTENT.
                            cacheService.download(getCurrentFilename(), false, true, contentIntent);

                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI", getCurrentFilename());
                            downloadIntent.putExtra("com.mivorio.dev455392.app1038549.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev455392.app1038549.extra.AUTOPLAY_INTENT", contentIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;

            case MENU_DOWNLOAD_ONLY_ITEM:

                // Queue the download with the cache.
                if (cacheService != null) {
                    // Queues the file with autoplay off; the unbound path sends AUTOPLAY false to
                    // the same effect.
                    cacheService.downloadAutoplay(getCurrentFilename(), false);

                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI", getCurrentFilename());
                    downloadIntent.putExtra("com.mivorio.dev455392.app1038549.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by cases that break rather than return.
        return true;
    }

    /**
     * Same class array that onCreate searches for activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Handles a new launch while the activity is already open; the track changes only when the
     * intent has a TRACK_INDEX.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Storing the intent makes later getIntent calls, such as in onStart, see the new
            // extras.
            setIntent(intent);
            Playlist newPlaylist = Podcast_1597234990_8db0725d5d_PlaylistManager.getSharedPlaylist();
            if (newPlaylist != null) {
                // An empty playlist manager leaves the current playlist in place.
                playlist = newPlaylist;
            }

            // Show a new track.
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Share and preferences build an intent and break to startActivity; every other handled
        // item returns directly.
        switch (item.getItemId()) {
            case R.id.cancel_download:
                // Cancels by the uri of the track in view; nothing happens while the cache is
                // unbound.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFilename());
                }
                return true;
            case R.id.download:

                // Queue the download with the cache.
                if (cacheService != null) {
                    // Same download-only request as the context menu item.
                    cacheService.downloadAutoplay(getCurrentFilename(), false);

                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI", getCurrentFilename());
                    downloadIntent.putExtra("com.mivorio.dev455392.app1038549.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFilename());

                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev455392.app1038549.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev455392.app1038549.extra.FROM_URI", getCurrentFilename());
                    startService(deleteIntent);
                }
                return true;
            case R.id.share:
            	// Builds "title (album, artist, date) uri" from whichever parts exist. For
            	// example, album A, artist B and a parseable date give "Title (A, B, <date>)
            	// uri"; dates that fail to parse are left out.
            	String contentText = "";
            	// The activity title is the fallback, used when there is no playlist.
            	String titleText = getTitle().toString();
            	if (playlist != null) {
            		AudioItem audioItem = playlist.getItem(trackIndex);
            		if (audioItem != null) {
            			titleText = audioItem.title;
            			String album = audioItem.album;
            			String artist = audioItem.artist;
            			String date = audioItem.date;
            			boolean haveAlbum = (album != null) && (album.length() > 0);
            			boolean haveArtist = (artist != null) && (artist.length() > 0);
            			boolean haveDate = (date != null) && (date.length() > 0);
	            		if (haveAlbum || haveArtist || haveDate) {
		            		titleText += " (";
		            		if (haveAlbum) {
		            			titleText += album;
		            			if (haveArtist) {
				            		titleText += ", " + artist;
			            		}
		            			if (haveDate) {
			            			Date dateValue = DateParser.parse(date);
			            			if (dateValue != null) {
			                    		titleText += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		                    		}
		            			}
		            		} else if (haveArtist) {
		            			titleText += artist;
		            			if (haveDate) {
			            			Date dateValue = DateParser.parse(date);
			            			if (dateValue != null) {
			                    		titleText += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		                    		}
		            			}
		            		} else if (haveDate) {
		            			Date dateValue = DateParser.parse(date);
		            			if (dateValue != null) {
		            				titleText += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		            			}
		            		}
		            		titleText += ")";
		            	}

            			// A space separates the descriptive text from the uri that ends the shared
            			// text.
            			titleText += " ";
        				titleText += audioItem.uri;
        				contentText = titleText;
            		}
            		titleText = contentText;
            	}

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The assembled text is placed in the listening_to string and sent as plain text
                // through ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, titleText));
                break;

            case R.id.stop:
                // Same stop request as the context menu.
                if (isPlayingThisPlaylist()) {
                    Intent stopIntent = new Intent("com.mivorio.dev455392.app1038549.audio.action.STOP",
                            null, getApplicationContext(),
                            AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.rewind:
                // Same rewind steps as the context menu, with the same split between the player's
                // track and the one in view.
                if (isPlayingThisPlaylist()) {

                    // Return to the beginning of the track.
                    audioService.seekTo(0);

                    // Update where to start in this track.
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                cacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {

                            // Update the progress bar.
                            seekBar.setProgress(0);

                            // Update the display.
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.preferences:
            	// Opens the preferences screen; the new play mode is read on the next onStart.
            	intent = new Intent(this, PodcastPreferences.class);
            	break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the playlist's current track, or shows a toast when the playlist
                    // has none.
                    int newTrackIndex = playlist.getCurrentIndex();
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Show the activity.
        startActivity(intent);
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
		return true;
	}

    @Override
	protected boolean isToolbarEnabled() {
    	return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1597234990_8db0725d5d_activity_title);
    }

    /**
     * Syncs the bar with the player when it has this track loaded, otherwise with the saved
     * progress, then reattaches the change listener and sets the play/pause buttons.
     */
    private void updateSeekBar() {

        // Looked up on every call, so the bar is found again after onStop cleared the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {

            // See what the audio service is working on.
            boolean isCurrentTrack = (playlist != null
                    ) && (playlist.isSamePlaylist(audioService.getPlaylist()))
                    && (audioService.currentTrackIndex == trackIndex);

            // Check to see if the audio service has this track loaded.
            boolean trackLoaded = audioService.isTrackLoaded() && isCurrentTrack;
            // The player's numbers are used only when it has a track loaded and that track is this
            // playlist's track in view.
            if (trackLoaded) {

                // The player's duration and positions are both in milliseconds, so the max and
                // progress agree.
                seekBar.setMax(audioService.getDuration());

                int timeMillis = audioService.getCurrentPosition();
                if (timeMillis > 0) {
                    seekBar.setProgress(timeMillis);
                    setCurrentTime(FormatUtils.formatDurationMillis(timeMillis));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // A duration of 0 or less shows 0:00 as the total.
                int totalMillis = audioService.getDuration();
                setTotalTime((totalMillis > 0) ? FormatUtils.formatDurationMillis(totalMillis) : "0:00");

                // Starts the one-second progressUpdater loop only while playing.
                if (audioService.isPlaying()) {
                    // Update progress after 1 second.
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {

                // Get the current item.
                AudioItem item = null;
                // The fallback uses the saved position for the item in view, so a half-heard
                // episode shows where it stopped.
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                // If there is a cached item.
                if ((cacheService != null) && (item != null)) {

                    // Get the current progress.
                    int timeMillis = cacheService.getProgress(item.uri);
                    // A saved position of 0 or less shows 0:00.
                    if (timeMillis > 0) {
                        seekBar.setProgress(timeMillis);
                        setCurrentTime(FormatUtils.formatDurationMillis(timeMillis));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                } else {
                    // Without the cache or an item the bar is zeroed but the time text is left
                    // unchanged.
                    seekBar.setProgress(0);
                }
            }

            // Implement a SeekBar change listener.
            seekBar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        // Only the user's own drags act; programmatic setProgress calls from the
                        // updater come with fromUser false and are ignored.
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress, boolean fromUser) {
                            // The player is sought only when it is on this track, but the time
                            // text and the saved progress change either way, so a later play
                            // starts at the dragged position.
                            if (fromUser && (audioService != null)) {

                                // Only update the audio player if it is playing a track from
                                // my playlist.
                                boolean isCurrentTrack = (playlist != null)
                                        && (playlist.isSamePlaylist(audioService.getPlaylist())
                                        && (audioService.currentTrackIndex == trackIndex));
                                if (isCurrentTrack) {
                                    audioService.seekTo(progress);
                                }

                                // Set the text value directly.
                                setCurrentTime(FormatUtils.formatDurationMillis(progress));

                                // Update where to start in this track.
                                if (cacheService != null) {
                                    // The progress is saved under the file in view, matching what
                                    // restorePlaybackPosition reads.
                                    cacheService.setProgress(getCurrentFilename(),
                                            progress);
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

            // See if the player is playing the current track.
            boolean playingCurrentTrack = audioService.isPlaying() && isCurrentTrack;
            // The pause button shows only when the player is playing this very track.
            updatePlayPauseButtons(playingCurrentTrack);
        }
    }

    @Override
    public void onPause() {
    	super.onPause();
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

}
