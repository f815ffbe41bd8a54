/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. Every status
 * change goes through setStatus, which updates the volatile field and also commits the status name
 * to a private SharedPreferences file. Because of that, the static readStatus, isLoading,
 * isExpanding and isSaving helpers can check progress from another component without binding to
 * the service. The loaded or expanded playlist is kept in a static field, so EXPAND and SAVE
 * requests need a prior successful LOAD or a call to setCurrentPlaylist. CANCEL intents are
 * handled in onStartCommand on the main thread, which sets flags that the worker checks after a
 * load or expansion.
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
public class Audio598302_PlaylistManager
        extends IntentService
{
    /**
     * Also used to build the broadcast action names, so incoming actions and outgoing broadcasts
     * share one namespace.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev455392.app1038549.Audio598302.PlaylistManager.";

    /**
     * onHandleIntent dispatches on these actions. CANCEL is handled earlier, in onStartCommand.
     */
    static final String ACTION_LOAD             = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND           = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE             = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL           = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_ACTION_PREFIX         = ACTION_PREFIX + "broadcast.";

    /**
     * These are sent only through the local broadcast manager, so only receivers registered with
     * LocalBroadcastManager in this process receive them.
     */
    static final String BROADCAST_ACTION_ERROR          = BROADCAST_ACTION_PREFIX + "ERROR";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED= BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED
                                                        = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED
                                                        = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * Extras use a prefix without the "Audio598302." segment, so their keys can't be built from
     * ACTION_PREFIX. Use these constants.
     */
    static final String EXTRA_PREFIX            = "com.mivorio.dev455392.app1038549.PlaylistManager.extra.";

    static final String EXTRA_FILENAME          = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS            = EXTRA_PREFIX + "STATUS";
    /**
     * Read as a long. If the extra is absent, onHandleIntent falls back to
     * DEFAULT_MAX_AGE_MILLISECS. A value of 0 turns off the staleness check.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID      = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID     = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID
                                                = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING
                                                = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 24*60*60*1000 = 86,400,000, which fits in an int, so the int product does not overflow
     * before it is widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000; // 1 day
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev455392.app1038549.Audio598302.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Assigned in onCreate. The service lifecycle runs onCreate before any onHandleIntent call
     * that broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread. It
     * mirrors the value committed to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives this service instance. An IntentService stops when its queue drains,
     * and the playlist stays available to the next instance and to getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private volatile  Playlist.PlaylistFile playlistFile;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this class. Once true, every
     * load or expand request this instance handles takes its cancelled branch. A new instance
     * starts with false.
     */
    private volatile boolean cancelled;

    public Audio598302_PlaylistManager()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio598302_PlaylistManager");
    }
    
    /**
	 * Constructs Loading Intent.
	 * 
	 * @param filename of playlist.
	 * @return action for IntentService.
	 */
	static Intent loadIntent(Context context,
			String filename)
	{

		// Explicit intent aimed at this class. The 0L max age makes the load accept a file of any
		// age, instead of the one-day default used when the extra is missing.
		Intent result = new Intent(ACTION_LOAD, null, context, Audio598302_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

    /**
     * Loads the playlist from a file, unless it is older than the given age.
     * @param filename of the playlist.
     * @param maxAgeMillisecs maximum age, or 0 for any age.
     * @return the playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMillisecs)
    {
        Playlist result = null;
        // Stored in the field before open so that onStartCommand and onDestroy can mark it
        // CANCELLED while it is opening or reading.
        playlistFile = new Playlist.PlaylistFile();
        try
        {
            // Taken before open, so a slow open does not add to the measured age.
            long now = System.currentTimeMillis();
            playlistFile.open(this, filename);
            // A cancelled or failed open ends as ERROR_LOADING here (and as CANCELLED_LOADING
            // in onHandleIntent) and returns null.
            boolean failed = playlistFile.isCancelled() || playlistFile.hasFailed();
            if (!failed)
            {
                // Example: max age 86,400,000 and a timestamp 90,000,000 ms ago gives age
                // 90,000,000 > max, so the status is STALE and null is returned. A timestamp in
                // the future (negative age) also counts as stale. With max age 0 the file is
                // always read.
                long age = now - playlistFile.timestamp;
                if ((maxAgeMillisecs > 0) &&
                        ((age < 0) || (age > maxAgeMillisecs)))
                {
                    // We've got a stale result.
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    // Only this branch assigns result. An IOException from read is reported as
                    // ERROR_LOADING below.
                    result = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Hand it to the audio service.
                    AudioService.onPlaylistLoaded(result);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e)
        {
            // This handler must come before the IOException handler because FileNotFoundException
            // is a subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Null whenever the status ended as STALE, NOT_FOUND or ERROR_LOADING.
        return result;
    }

    /**
     * Reads the last saved status.
     * @param context
     * @return  status, or UNKNOWN if not saved.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Any ContextWrapper, such as an Activity, opens the same app-private file, so callers
        // outside the service see the status setStatus last committed.
        SharedPreferences sp = context.getSharedPreferences(
                SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if (sp != null)
        {
            if (sp.contains(PREFS_KEY_STATUS))
            {
                // The stored string is always an enum name written by saveStatus. valueOf throws
                // IllegalArgumentException for any other string. The default is never used because
                // contains was checked first.
                status = PlaylistStatus.valueOf(sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix(){return ACTION_PREFIX;}

    /**
     * Allows a playlist to be injected.
     * @param playlist being injected.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Save it in Playlist Manager.
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist.
     * @param playlist to save.
     * @param filename to use.
     */
    private void savePlaylist(
            Playlist playlist,
            String filename)
    {
        // A null or empty filename, or no playlist, fails without touching any file.
        // broadcastError then omits the filename extra if it is null.
        if ((playlist == null) ||
                (filename == null) ||
                ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // Set here as well as in onHandleIntent because EXPAND with save-after reaches this
            // method while the status is EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field. onDestroy skips marking it cancelled while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            try
            {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is assigned before saving because broadcastError reads status from the field.
     * commit makes the new value visible to readStatus callers before this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        Intent outgoing = new Intent();
        outgoing.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        // An IntentFilter matches only if it lists every category of the intent, so receivers must
        // include CATEGORY_DEFAULT in their filters.
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(outgoing);
    }

    /**
     * Write the result.
     */
    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences sp = this.getSharedPreferences(
                SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if (sp != null)
        {
            // We have a place to save our preferences
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null)
            {
                // We have an editing interface
                ed.putString(key, value.name());
                // commit writes synchronously on the calling thread, here usually the worker,
                // unlike apply.
                ed.commit();
            }
        }
    }

    private void broadcastError(String filename, final String playlistId)
    {
        Intent outgoing = new Intent();
        outgoing.setAction(BROADCAST_ACTION_ERROR);
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        // The reason comes from the field, so callers set the status first. Example: a LOAD with
        // an empty filename sends ERROR with STATUS "ERROR_LOADING" and no FILENAME extra.
        outgoing.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            outgoing.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            outgoing.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(outgoing);
    }

    /**
	 * Accessor for the current playlist.
	 * 
	 * @return the current playlist, or null.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
        // Based only on the persisted status, not on this instance's fields, so it works without a
        // running service.
        if (readStatus(context) == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		return false;
	}
	
	
	static boolean isLoading(ContextWrapper context)
	{
        PlaylistStatus status = readStatus(context);
		// EXPANDING is counted as loading as well.
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
		{
			return true;
		}
		return false;
	}

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING is counted as saving as well.
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
        {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate()
    {
        // The superclass starts the worker thread, so call it first.
        super.onCreate();
        // Get the broadcaster.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the file being written is left alone. A load, or a save
        // whose status has already moved on, is marked CANCELLED so its work can stop.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistFile != null) &&
                ((playlistFile.isLoading() || playlistFile.isSaving())))
        {
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null)
        {
            // cancel is called only on an expander that has not finished.
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        // IntentService's onDestroy stops the worker's looper, so it is called after the
        // cancellation flags are set.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action;
        String filename;

        if (intent != null)
        {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is committed before the filename is validated, so even a rejected
                // request passes through LOADING.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // loadIntent always supplies 0, so this default applies only to intents built
                // elsewhere.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename == null) ||
                        ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Go get the  playlist.
                    Playlist playlist = loadPlaylist(
                            filename,
                            maxAgeMillisecs);

                    // Checked only after loadPlaylist returns, so a cancelled open first records
                    // ERROR_LOADING and is then overwritten with CANCELLED_LOADING. An expander
                    // still held from an earlier request is checked too.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist == null)
                        {
                            // Broadcast an unsuccessful loading.
                            Intent outgoing = new Intent();
                            outgoing.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                            // At this point status is STALE, NOT_FOUND or ERROR_LOADING.
                            outgoing.putExtra(EXTRA_STATUS, status.name());
                            outgoing.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(outgoing);
                        }
                        else if (playlist != null)
                        {
                            // Broadcast the successful loading.
                            Intent outgoing = new Intent();
                            outgoing.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a stale or failed
                            // load keeps the previous playlist.
                            currentPlaylist = playlist;
                            outgoing.putExtra(EXTRA_FILENAME, filename);
                            outgoing.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(outgoing);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // Works on a local snapshot of the static field, so later assignments to
                // currentPlaylist don't change which playlist this request expands.
                Playlist originalPlaylist = currentPlaylist;
                String originalPlaylistId = null;
                // Each id must name a string-array resource when a playlist is present.
                // getStringArray throws Resources.NotFoundException for an id such as 0 that names
                // none.
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfter = false;


                if (originalPlaylist != null)
                {
                    originalPlaylistId = originalPlaylist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An empty filename disables save-after. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (("".equals(filename)))
                    {
                        saveAfter = false;
                    }

                    // A CANCEL received earlier skips the expansion entirely.
                    if (cancelled)
                    {
                        // Reported once below as CANCELLED_EXPANDING.
                    }
                    else
                    {
                        // Get the strings.
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Go get the playlist's expander.
                            expander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id, originalPlaylist.title);
                            // We've got the details for the URLs etc.
                            String[] urls = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.description = originalPlaylist.description;
                            expander.artist = originalPlaylist.artist;
                            expander.album = originalPlaylist.album;
                            expander.imageUrl = originalPlaylist.imageUrl;

                            // Now expand the playlist.
                            result = expander.expand(urls, titles, descriptions, trackTypes).build();
                        }
                    }

                    // This check runs after expand returns, so a cancel during expansion still
                    // discards any result.
                    if (cancelled || ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else
                    {
                        if (result != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Pass the original playlist on to the audio service.
                            AudioService.onPlaylistExpanded(originalPlaylist);
                            // Broadcast the successful expansion.
                            Intent outgoing = new Intent();
                            outgoing.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = result;
                            outgoing.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(outgoing);
                            if (saveAfter)
                            {
                                // Runs after the EXPANDED broadcast, so receivers see it before
                                // the SAVED or ERROR broadcast.
                                savePlaylist(result, filename);
                            }
                        }
                        else
                        {
                            // The result is null only when getResources returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Broadcast an unsuccessful expansion.
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so neither a filename
                    // nor a playlist id is reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist commits SAVING again, or ERROR_SAVING if there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist originalPlaylist = currentPlaylist;

                filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(originalPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread for every start request, before the intent is queued, so a
        // CANCEL reaches flags and objects that the worker is using for the request in progress.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistFile != null)
                {
                    // The state is set directly rather than through a method on PlaylistFile.
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf without a start id asks the whole service to stop, which also triggers
                // the cancellation checks in onDestroy.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }


}
