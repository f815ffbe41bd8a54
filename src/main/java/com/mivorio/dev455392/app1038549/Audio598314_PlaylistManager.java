/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with one shared prefix. A
 * cancel request is handled in onStartCommand before it is queued: it sets a flag and cancels the
 * active loader or expander, and onHandleIntent checks both after each step. Every status change
 * goes through setStatus, which keeps it in a volatile field and in private shared preferences, so
 * static helpers such as getStatus and isExpanding can query it from other components. The
 * playlist last loaded or expanded is kept in a static field, and the expand and save actions read
 * it as their input.
 */
package com.mivorio.dev455392.app1038549;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio598314_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.mivorio.dev455392.app1038549.Audio598314.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev455392.app1038549.Audio598314.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev455392.app1038549.Audio598314.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev455392.app1038549.Audio598314.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev455392.app1038549.Audio598314.PlaylistManager.action.CANCEL";
    /**
     * The suffixes appended in this class are PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED and ERROR.
     */
    private static final String ACTION_BROADCAST_PREFIX = "com.mivorio.dev455392.app1038549.Audio598314.PlaylistManager.broadcast.";

    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app1038549.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev455392.app1038549.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app1038549.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app1038549.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app1038549.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app1038549.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app1038549.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * Static, so it outlives each service instance and is shared with the static getters and
     * setters; the expand and save actions both read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus also mirrors each value into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistLoader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by the worker. Once set, it stays true
     * for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    public Audio598314_PlaylistManager() {
        super("Audio598314_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist file.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        // Explicit intent, so it is delivered only to this service class.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio598314_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would use the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null if the file is missing, older than maxAge (when maxAge is positive) or unreadable.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAge) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistFile();
        try {
            long start = System.currentTimeMillis();
            playlistLoader.open(this, playlistFile);
            // A cancelled or failed open reads nothing, the result stays null and the status is
            // ERROR_LOADING (the caller turns a cancel into CANCELLED_LOADING).
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                // Age is measured from when this load started back to the file's timestamp.
                // Example: start 1,000,000 and timestamp 900,000 give an age of 100,000, which is
                // within a positive maxAge of 86,400,000, so the file is read. A timestamp later
                // than start gives a negative age, which counts as stale whenever maxAge is
                // positive.
                long age = start - playlistLoader.timestamp;
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    result = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // This runs before onHandleIntent checks for cancellation, so AudioService is
                    // told even when the load is then reported as cancelled.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFile) {
        // Rejects a null playlist or a null or empty file name with ERROR_SAVING; broadcastError
        // leaves out a null file name.
        if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistLoader lets a cancel in onStartCommand or onDestroy reach the save in
        // progress.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        try {
            playlistLoader.save(this, playlistFile);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFile);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
        }
    }

    /**
     * Keeps the field and the persisted copy in step; broadcastError and the not-loaded broadcast
     * read the field afterwards.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String playlistFile) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, which here is the worker, and
                // its boolean result is not checked.
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFile, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status just set, so a receiver can tell which failure or cancellation
        // occurred.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFile != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFile);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the playlist that was most recently loaded or expanded successfully.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than an instance field, so callers need only a
     * context and no reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a loader that is still running is marked cancelled, and never while the status is
        // SAVING, so an unfinished save is not flagged.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // Cancels an expansion that is pending or running when the service goes away.
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests on the worker thread and broadcasts the results.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without touching the status.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the file name is checked, so isLoadingOrExpanding reports
            // true from the start of the request.
            setStatus(PlaylistStatus.LOADING);

            String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            // An intent without this extra gets DEFAULT_MAX_AGE of one day, while createLoadIntent
            // always passes 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

            if (playlistFile == null || "".equals(playlistFile)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFile, null);
                return;
            }

            Playlist newPlaylist = loadPlaylist(playlistFile, maxAge);
            // The cancel flag is checked first, so a cancel always ends as CANCELLED_LOADING, even
            // if a playlist was read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFile, null);
                return;
            }

            // A cancelled loader, or an expander left cancelled by an earlier expand, also ends the
            // load as cancelled.
            if ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFile, null);
                return;
            }

            // A null result that was not cancelled means NOT_FOUND, STALE or ERROR_LOADING, and
            // that status travels in the not-loaded broadcast.
            if (newPlaylist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = newPlaylist;
                loadedIntent.putExtra(EXTRA_FILENAME, playlistFile);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFile);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist newPlaylist = null;
            Playlist oldPlaylist = currentPlaylist;

            // Expansion needs a current playlist, which only a successful load, expand or
            // setCurrentPlaylist provides.
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String oldPlaylistId = oldPlaylist.id;
            // Each id defaults to 0 and is passed to getStringArray, so every one must name a
            // string-array resource.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name is not equal to "", so save then depends only on the extra, and
            // savePlaylist turns the null name into ERROR_SAVING.
            boolean save = (!"".equals(playlistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            if (cancelled) {
                // Reported once below as CANCELLED_EXPANDING.
            } else if (oldPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The new expander starts from the old playlist's id and title, then copies
                    // its folder, extension, ownerId and prefix before expanding with the four
                    // arrays.
                    playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);

                    playlistExpander.folder = oldPlaylist.folder;
                    playlistExpander.extension = oldPlaylist.extension;
                    playlistExpander.ownerId = oldPlaylist.ownerId;
                    playlistExpander.prefix = oldPlaylist.prefix;
                    newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                }
            }

            // Cancellation wins over success: a built playlist is dropped if the flag or the
            // expander says cancelled.
            if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
            } else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the old playlist, before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(oldPlaylist);

                Intent expandedIntent = new Intent();
                expandedIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = newPlaylist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(expandedIntent);
                // The save runs after the EXPANDED broadcast, so the status then moves on to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(newPlaylist, playlistFile);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist stores SAVING again unless it rejects its input; with no current
            // playlist the result is ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, playlistFile);
        } else if (ACTION_CANCEL.equals(action)) {
            // Do nothing because onStartCommand takes care of this
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread as soon as the cancel arrives, not after earlier
                // queued work, so it reaches the load or expansion already running on the worker.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which also cancels any loader or
                // expander still active.
                stopSelf();
            }
        }
        // The super call still queues every intent, including the cancel, which onHandleIntent
        // then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
