/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll it through getStatus
 * without binding to the service. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later expand and save requests read, so a load must come before either of
 * them. Cancel requests are caught in onStartCommand on the main thread, which sets flags that the
 * worker checks after each long step.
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

public class Audio598316_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager";

	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_MANAGER_BROADCAST_ERROR = "com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app1038549.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev455392.app1038549.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app1038549.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app1038549.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app1038549.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app1038549.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app1038549.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app1038549.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel request and never cleared, so it stays true for the rest of this service
	 * instance; a fresh instance starts false.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static so it outlives each service instance; it holds the last playlist that was loaded or
	 * expanded, and it is null until one succeeds.
	 */
	private static Playlist currentPlaylist;

	public Audio598316_PlaylistManager() {
		super("Audio598316_PlaylistManager");
	}

    public static String getPrefsName() {
		return "com.mivorio.dev455392.app1038549.Audio598316.PlaylistManager.";
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus of any instance, and it is
	 * UNKNOWN when nothing has been stored yet. Enum valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio598316_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a saved file of any age. Without this extra,
	 * onHandleIntent falls back to 86400000 ms, which is one day.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio598316_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop an unfinished load, but let a save run to its end
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isLoading() || playlistFile.isSaving()) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}			
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        		
        		if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
					// The cancel check comes first, so a cancelled load never replaces
					// currentPlaylist, even when the file was read completely.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
	                    (expander != null && expander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
					}

					else if (playlist != null) {
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
						currentPlaylist = playlist;
							
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);							
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Carries why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING, as
						// loadPlaylist set it.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());					
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
        		}
        		else {
        			// A null or empty filename skips loading entirely and is reported as
        			// ERROR_LOADING.
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist initialPlaylist = currentPlaylist;
                if (initialPlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                String playlistId = initialPlaylist.id;
              
                // A missing extra defaults to 0, and Resources.getStringArray throws
                // NotFoundException for that id, so callers must supply all four array ids.
                int urlsResourceArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string check; if the extra asks for a save,
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                if (cancelled) {
                    // Reported once below as CANCELLED_EXPANDING.
                }
                else if (initialPlaylist != null) {
                	Resources resources = getResources();
                	if (resources != null) {
                    	this.expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);

                    	String[] tracks = resources.getStringArray(urlsResourceArrayId);
                    	String[] trackTitles = resources.getStringArray(titlesResourceArrayId);
                    	String[] trackDescriptions = resources.getStringArray(descriptionsResourceArrayId);
                    	String[] trackTypes = resources.getStringArray(trackTypesResourceArrayId);
                    		
                    	expander.description = initialPlaylist.description;
                    	expander.album = initialPlaylist.album;
                    	expander.artist = initialPlaylist.artist;
                    	expander.imageUrl = initialPlaylist.imageUrl;
                    		
                    	// Can block for a long time. A cancel from onStartCommand calls
                    	// expander.cancel meanwhile, and the check right below catches it.
                    	playlist = expander.expand(tracks, trackTitles, trackDescriptions, trackTypes).build();	                   		
                    		
                	}
                }
                
                if (cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// Passes the playlist as it was before expansion; the expanded one is stored
                	// in currentPlaylist just below.
                	AudioService.onPlaylistExpanded(initialPlaylist);
                	
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);						
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
					broadcastManager.sendBroadcast(broadcastIntent);
                	
                	// The EXPANDED broadcast goes out before the save, so listeners see it before
                	// the SAVED or error broadcast.
                	if (saveAfterExpanding) {
                		savePlaylist(playlist, filename);                		
                	}
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);           	           	
        		// A null currentPlaylist (nothing loaded yet) or a null or empty filename ends in
        		// ERROR_SAVING and an error broadcast.
        		savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier request. The worker sees the flags because the fields
	 * are volatile.
	 */
	@Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
        	String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	this.cancelled =  true;
            	
                if (playlistFile != null) {
                	playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
	
				if (expander != null) {
					expander.cancel();
				}
            	
                stopSelf();
            }
        }

        // Cancel intents are still handed to the queue, where onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Stored in the field rather than a local so that onStartCommand and onDestroy can mark it
		// cancelled while it is open.
		playlistFile = new Playlist.PlaylistFile();
		try {
			// Taken before open, so the time spent opening the file does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
				
			playlistFile.open(this, filename);
				
			if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				// For example, with now = 10,000, timestamp = 4,000 and a max age of 5,000, the
				// age is 6,000, which exceeds the limit, so the status becomes STALE. A timestamp
				// later than now gives a negative age, which is also STALE unless the max age is 0
				// or less.
				long age = now - playlistFile.timestamp;
				// A max age of zero or less accepts a saved playlist of any age
				if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
					playlist = playlistFile.read(this);
					
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			} else {
				// A cancel becomes CANCELLED_LOADING in onHandleIntent.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// A missing file is caught before the general IOException, so it is reported as
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Succeeds only with a non-null playlist and a non-empty filename. Success sets SAVED,
	 * broadcasts it and returns early; every other path falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing playlistFile lets onDestroy see that a save is running, and onDestroy
			// leaves the file alone while the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);

			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);			
				broadcastSaved(filename);
				return;

			} catch (IOException e) {
				e.printStackTrace();
				// status is set below
			}
		} 

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field and the stored copy together; broadcastError reads the field, so this must
	 * run before any error broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
        	SharedPreferences.Editor editor =prefs.edit();
        	if (editor  != null) {
        		editor.putString(key, value.name());
	        	// commit writes synchronously, so a getStatus call made after this returns already
	        	// sees the new value.
	        	editor.commit();
        	}
    	}
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status is read at the time of sending, and the filename or playlist id is added only
	 * when it is non-null, so receivers must allow for either extra to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_MANAGER_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
