/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in the volatile status field and in private shared preferences under "STATUS", which the
 * static query methods read from other components. The loaded or expanded playlist lives in a
 * static field shared through getCurrentPlaylist and setCurrentPlaylist. A CANCEL intent is caught
 * in onStartCommand on the main thread; it flags the running file or expander, and the worker
 * checks those flags after each step.
 */
package com.mivorio.dev455392.app1038549;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio598562_PlaylistManager extends IntentService
{
	/////////////////
	// Attributes

	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onDestroy runs on the main thread and reads it while the worker thread
	 * writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The file or expander of the current operation, kept so a cancel from the main thread can
	 * reach it; each operation replaces it and nothing clears it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never reset in this class, so any load or expand this instance
	 * handles afterwards is reported as cancelled.
	 */
	private volatile boolean cancelRequested;

	////////////////
	// Constructor

	public Audio598562_PlaylistManager()
	{
		super("Audio598562_PlaylistManager");
	}

	/////////////////////
	// Static Methods

	static Intent createLoadIntent(Context context, String filename)
	{
		// Explicit intent aimed at this class; the FILENAME extra is the one onHandleIntent reads
		// for LOAD.
		Intent intent = new Intent("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.action.LOAD", null, context, Audio598562_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME", filename);

		// A max age of 0 loads the file even if it's stale.

		intent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * without a service instance; returns UNKNOWN when the preferences or the key are absent.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager", android.content.Context.MODE_PRIVATE);

		if(preferences != null && preferences.contains("STATUS"))
		{
			currentStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return currentStatus;
	}

	/**
	 * Name of the preferences file used by getStatus and saveStatus, plus a trailing dot.
	 */
	public static String getPreferencePrefix()
	{
		return "com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns a playlist only when the file opens cleanly and is young enough; otherwise returns
	 * null and leaves the status STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis)
	{
		Playlist loadedPlaylist = null;

		playlistFile = new Playlist.PlaylistFile();
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

		try
		{
			// Taken before open, so the time spent opening does not count toward the file's age.
			long currentTimeMillis = System.currentTimeMillis();
			playlistFile.open(this, filename);

			if(!playlistFile.isCancelled() && !playlistFile.hasFailed())
			{
				long age = currentTimeMillis - playlistFile.timestamp;

				// With the default max age of 86,400,000 ms, a file stamped 90,000,000 ms ago
				// gives age > max and is STALE; a timestamp in the future gives a negative age and
				// is also STALE, unless maxAgeMillis is 0 or less.
				if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
				{
					loadedPlaylist = playlistFile.read(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService hears about the playlist before onHandleIntent stores it in
					// currentPlaylist or broadcasts it.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
				else
					setStatus(PlaylistStatus.STALE);
			}
			else
				errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		catch(FileNotFoundException ex)
		{
			errorStatus = PlaylistStatus.NOT_FOUND;
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}

		// errorStatus stays UNKNOWN after a success or a stale file; then the status set above
		// is kept. A cancel becomes CANCELLED_LOADING in onHandleIntent.
		if(errorStatus != PlaylistStatus.UNKNOWN)
			setStatus(errorStatus);

		return loadedPlaylist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Like the neighbouring checks, this reflects the last status committed by any instance, not
	 * only this one.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	// IntentService life-cycle

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast helper uses this manager, so they all depend on onCreate having run
		// first.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A file that is still loading or saving is marked cancelled, unless the service is saving.

		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;

		// Only a pending or running expander is cancelled; a finished one is left alone.
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.action.LOAD".equals(action))
			{
				// Persisted first, so isLoadingOrExpanding returns true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME");
				// Falls back to one day (24 × 60 × 60 × 1000 = 86,400,000 ms) when the extra is
				// missing; createLoadIntent always sets 0.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);

				if(filename != null && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylistFile(filename, maxAgeMillis);

					// Checked before the result, so a cancel wins even if loadPlaylistFile already
					// set FRESH and notified AudioService: the status becomes CANCELLED_LOADING
					// and an ERROR broadcast goes out.
					if(cancelRequested || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if(loadedPlaylist != null)
					{
						Intent localIntent = new Intent();

						localIntent.setAction("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.broadcast.PLAYLIST_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast, so a receiver calling getCurrentPlaylist
						// gets the new playlist.
						currentPlaylist = loadedPlaylist;

						localIntent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME", filename);
						localIntent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

						broadcastManager.sendBroadcast(localIntent);
					}
					else
					{
						Intent localIntent = new Intent();

						localIntent.setAction("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						localIntent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME", filename);

						broadcastManager.sendBroadcast(localIntent);
					}
				}
				else
				{
					// A null or empty filename never reaches the file layer.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, so a setCurrentPlaylist call during expansion does
				// not change this run.
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;

				if(oldPlaylist != null)
				{
					String playlistId = oldPlaylist.id;

					int filesResId = intent.getIntExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILES_RES_ID", 0);

					int titlesResId = intent.getIntExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist is still called and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if(cancelRequested)
					{
						// Reported once below as CANCELLED_EXPANDING.
					}
					else
					{
						Resources resources = (oldPlaylist != null ? this.getResources() : null);

						if(resources != null)
						{
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

							String[] files = resources.getStringArray(filesResId);
							String[] defaultTitles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The source fields are copied so the expanded playlist keeps the
							// origin of the old one.
							expander.sourceUrl = oldPlaylist.sourceUrl;
							expander.sourceExtra = oldPlaylist.sourceExtra;
							expander.sourceType = oldPlaylist.sourceType;
							expander.sourceFlags = oldPlaylist.sourceFlags;

							newPlaylist = expander.expand(files, defaultTitles, descriptions, trackTypes).build();
						}
					}

					// Checked after expand because a CANCEL may arrive on the main thread while
					// expand is running.
					if(cancelRequested || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else
					{
						if(newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(oldPlaylist);

							Intent localIntent = new Intent();

							localIntent.setAction("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = newPlaylist;

							localIntent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

							broadcastManager.sendBroadcast(localIntent);

							// The save runs on this same worker thread after the EXPANDED
							// broadcast, so the status then moves to SAVING and ends at SAVED or
							// ERROR_SAVING.
							if(saveAfterExpanding)
								savePlaylist(newPlaylist, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
				}
				else
				{
					// No current playlist to expand; the error broadcast carries neither filename
					// nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.action.SAVE".equals(action))
			{
				// Snapshot taken before SAVING is recorded; a null playlist ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;

				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			}
			else if("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches an
	 * operation still running on the worker; the CANCEL intent itself is then queued and ignored
	 * by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelRequested = true;

				if(playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;

				if(expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; a failed check or an IOException falls
	 * through to ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces playlistFile so a cancel or onDestroy acts on this save.
			playlistFile = new Playlist.PlaylistFile(playlist);

			try
			{
				playlistFile.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				// Returns early so a successful save does not fall through to the error path.
				return;
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Field and preferences are updated together so instance code and the static queries agree.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void sendSavedBroadcast(String filename)
	{
		Intent localIntent = new Intent();

		localIntent.setAction("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(localIntent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is visible to getStatus once
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * STATUS comes from the current field, so callers call setStatus before this, as every caller
	 * here does.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent localIntent = new Intent();

		localIntent.setAction("com.mivorio.dev455392.app1038549.Audio598562.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			localIntent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			localIntent.putExtra("com.mivorio.dev455392.app1038549.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(localIntent);
	}
}
