/*
 * Runs playlist loads, expansions and saves one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * updates the volatile field and also commits the status to shared preferences, where the static
 * query helpers read it. A load reads a file, checks its age and stores the result in the static
 * sharedPlaylist. An expand builds a new playlist from that shared one plus four resource string
 * arrays, replaces it and can then save it, while a save writes the shared playlist to a file.
 * onStartCommand sees a cancel on the main thread before it is queued, and marks the running file
 * or expander cancelled so the worker's checks after each step report it.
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

public class Podcast_1597234990_8db0725d5d_PlaylistManager extends IntentService
{
   /**
    * Extra keys use EXTRA_PREFIX, which differs from ACTION_PREFIX. Senders and receivers must
    * build keys from these constants, not from getActionPrefix().
    */
   private static String
      ACTION_PREFIX = "com.mivorio.dev455392.app1038549.Podcast_1597234990_8db0725d5d.PlaylistManager.",
      ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
      ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
      ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
      ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
      BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",
      BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
      BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
      BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
      BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
      EXTRA_PREFIX = "com.mivorio.dev455392.app1038549.PlaylistManager.extra.",
      EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
      EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
      EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
      EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
      EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
      EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
      EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
      EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
      EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
      
      // Preference file and key under which the current status is persisted.
      PREFS_NAME = "com.mivorio.dev455392.app1038549.Podcast_1597234990_8db0725d5d.PlaylistManager",
      PREFS_PLAYLIST_STATUS = "STATUS";
   
   /**
    * Last playlist loaded or expanded; static, so it outlives a single service instance and is the
    * input to both ACTION_EXPAND and ACTION_SAVE. It is assigned before each success broadcast so
    * receivers can call getSharedPlaylist.
    */
   private static Playlist sharedPlaylist = null;
   
   /**
    * Volatile because the worker thread writes it while onDestroy and onStartCommand on the main
    * thread read it.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Kept in fields, not locals, so a cancel or onDestroy on the main thread can reach the object
    * the worker is using; each load or save replaces playlistFile, and each expand that reaches
    * the resources replaces playlistExpander.
    */
   private volatile Playlist.PlaylistFile playlistFile;
   private volatile Playlist.PlaylistExpander playlistExpander;
   private android.support.v4.content.LocalBroadcastManager broadcastManager;
   /**
    * Set only by ACTION_CANCEL and never reset on this instance, so every later load or expand
    * handled by the same instance reports itself cancelled.
    */
   private volatile boolean cancelled;
   
   public Podcast_1597234990_8db0725d5d_PlaylistManager()
   {
      super("Podcast_1597234990_8db0725d5d_PlaylistManager");
   }
   
   /**
    * A max age of 0 makes loadPlaylist skip the age check, unlike the 24-hour default that
    * onHandleIntent applies when the extra is absent.
    */
   static Intent createLoadIntent(Context context, String playlistFilename)
   {
      Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast_1597234990_8db0725d5d_PlaylistManager.class);
      loadIntent.putExtra (EXTRA_FILENAME, playlistFilename);
      loadIntent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
      return loadIntent;
   }
   
   /**
    * Returns null when the file is missing, unreadable, stale or cancelled. Only a successful read
    * sets FRESH and notifies AudioService. If open reports a cancel or failure without throwing,
    * the status is ERROR_LOADING (onHandleIntent turns a cancel into CANCELLED_LOADING).
    */
   private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
   {
      Playlist playlist = null;
      
      playlistFile = new Playlist.PlaylistFile();
      PlaylistStatus errorStatus = null;
      
      try
      {
         // Sampled before open so the age is measured from the start of the call.
         long currentTime = System.currentTimeMillis();
         playlistFile.open(this, playlistFilename);
            
         if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
         {
            // A negative age means the file timestamp is later than currentTime.
            long playlistAge = currentTime - playlistFile.timestamp;
               
            // Example: with maxAgeMillis 86,400,000, a file 90,000,000 ms old fails the check and
            // gives STALE, and a file 1,000 ms old is read; with 0 or less, any age is accepted.
            if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis))
            {
               playlist = playlistFile.read(this);
               setStatus (PlaylistStatus.FRESH);
               // AudioService is told about the playlist before onHandleIntent broadcasts
               // PLAYLIST_LOADED.
               AudioService.onPlaylistLoaded(playlist);
            }
            else
            {
               errorStatus = PlaylistStatus.STALE;
            }
         }
         else
         {
            errorStatus = PlaylistStatus.ERROR_LOADING;
         }
      }
      catch (FileNotFoundException e)
      {
         errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
         e.printStackTrace();
         errorStatus = PlaylistStatus.ERROR_LOADING;
      }
         
      // On success FRESH was already set, so the status is written only once on each path.
      if (errorStatus != null)
      {
         setStatus (errorStatus);
      }
      
      return playlist;
   }
   
   /**
    * The preference write is what isLoadingOrExpanding and the other static checks see; the field
    * alone is seen only by this instance.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      saveStatusPreference(PREFS_PLAYLIST_STATUS, newStatus);
   }
   
   private void saveStatusPreference(String pref, PlaylistStatus newStatus)
   {
      SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      
      if (settings != null)
      {
         SharedPreferences.Editor settingsEditor = settings.edit();
         
         if (settingsEditor != null)
         {
            settingsEditor.putString(pref, newStatus.name());
            // commit writes synchronously, so the status is stored before the caller goes on to
            // broadcast.
            settingsEditor.commit();
         }
      }
   }
   
   /**
    * Returns UNKNOWN when no status was ever stored; the stored string must be a PlaylistStatus
    * constant name, as saveStatusPreference writes, or valueOf throws IllegalArgumentException.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
      
      SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      
      if (settings != null && settings.contains(PREFS_PLAYLIST_STATUS))
      {
         newStatus = PlaylistStatus.valueOf(settings.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      
      return newStatus;
   }
   
   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }
   
   static void setSharedPlaylist(Playlist playlist)
   {
      Podcast_1597234990_8db0725d5d_PlaylistManager.sharedPlaylist = playlist;
   }
   
   static Playlist getSharedPlaylist()
   {
      return sharedPlaylist;
   }
   
   /**
    * These checks use the persisted status, so they reflect the last setStatus call of any
    * instance, not this instance's field.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus theStatus = getStatus(context);
      return (theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING);
   }
   
   static boolean isExpanding(ContextWrapper context)
   {
      return (getStatus(context) == PlaylistStatus.EXPANDING);
   }
   
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus theStatus = getStatus(context);
      return (theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING);
   }
   
   private void savePlaylist(Playlist playlist, String playlistFilename)
   {
      boolean success = false;
      
      // A null playlist, or a null or empty filename, skips the write and falls through to
      // ERROR_SAVING.
      if (playlist != null && playlistFilename != null && (!"".equals (playlistFilename)))
      {
         setStatus (PlaylistStatus.SAVING);
         playlistFile = new Playlist.PlaylistFile(playlist);
         
         try
         {
            playlistFile.save(this, playlistFilename);
            success = true;
            // SAVED is committed before the broadcast, so a receiver that queries getStatus sees
            // it.
            setStatus (PlaylistStatus.SAVED);
            broadcastPlaylistSaved (playlistFilename);
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      
      if (!success)
      {
         setStatus (PlaylistStatus.ERROR_SAVING);
         // The filename may be null here, in which case broadcastError leaves the filename extra
         // out.
         broadcastError (playlistFilename, null);
      }
   }
   
   private void broadcastPlaylistSaved(String playlistFilename)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      // All broadcast helpers use this manager, so none may run before onCreate.
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {
      // Cancel a pending load unless a save is in progress, and any pending expansion
      if (status != PlaylistStatus.SAVING)
      {
         if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
         {
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
         }
      }
      // The expander is cancelled whatever the status, unlike the file above.
      if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
      {
         playlistExpander.cancel();
      }
      
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         
         if (ACTION_LOAD.equals(action))
         {
            // Set before the filename check, so a missing filename still goes LOADING then
            // ERROR_LOADING.
            setStatus (PlaylistStatus.LOADING);
            
            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Default of 24 × 60 × 60 × 1000 = 86,400,000 ms applies only when the extra is
            // missing.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);  // 24 hours
            
            if (null != playlistFilename && !"".equals (playlistFilename))
            {
               Playlist playlist = loadPlaylist (playlistFilename, maxAgeMillis);
               
               // Cancellation is checked before the result, so a playlist that finished reading
               // before the cancel arrived is still discarded.
               if (cancelled || (playlistFile != null && playlistFile.isCancelled()))
               {
                  setStatus (PlaylistStatus.CANCELLED_LOADING);
                  broadcastError (playlistFilename, null);
               }
               else if (playlistExpander != null && playlistExpander.isCancelled ())
               {
                  setStatus (PlaylistStatus.CANCELLED_LOADING);
                  broadcastError (playlistFilename, null);
               }
               else if (playlist != null)
               {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  sharedPlaylist = playlist;
                  broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
               else
               {
                  // EXTRA_STATUS carries the reason set by loadPlaylist, such as STALE, NOT_FOUND
                  // or ERROR_LOADING.
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
            else
            {
               setStatus (PlaylistStatus.ERROR_LOADING);
               broadcastError (playlistFilename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            // Set first so isExpanding and isSavingOrExpanding report true for the whole step.
            setStatus (PlaylistStatus.EXPANDING);
            Playlist playlist = sharedPlaylist;
            String playlistID = null;
            
            if (playlist != null)
            {
               final Playlist sourcePlaylist = playlist;
               playlistID = playlist.id;
               
               // An absent extra gives ID 0, which getStringArray cannot resolve and so throws
               // Resources.NotFoundException; all four must be supplied.
               final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);  // For use when saving expanded playlist
               // A null filename passes the empty check, so a null name with the flag set still
               // tries to save and ends in ERROR_SAVING.
               final boolean saveAfterExpanding = (!"".equals (playlistFilename))
                  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               
               if (cancelled)
               {
                  // Reported once below as CANCELLED_EXPANDING.
                  playlist = null;
               }
               else
               {
                  final Resources resources = getResources();  // holds the string arrays describing the tracks
                     
                  if (resources != null)
                  {
                     // The new playlist takes the source's id, title, author, description, image
                     // and link, and its tracks come from the four arrays.
                     playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        
                     final String[] filePaths = resources.getStringArray(filesResID);
                     final String[] titles = resources.getStringArray(titlesResID);
                     final String[] descriptions = resources.getStringArray(descriptionsResID);
                     final String[] trackTypeStrings = resources.getStringArray(trackTypesResID);
                           
                     playlistExpander.author = playlist.author;
                     playlistExpander.description = playlist.description;
                     playlistExpander.imageUrl = playlist.imageUrl;
                     playlistExpander.link = playlist.link;
                           
                     playlist = playlistExpander
                        .expand (filePaths, titles, descriptions, trackTypeStrings).build();
                  }
                  else
                  {
                     playlist = null;
                  }
               }
               // Checked after expanding, so a cancel that arrives during expand discards the
               // built playlist.
               if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
               {
                  setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError (null, playlistID);
               }
               else if (playlist != null)
               {
                  setStatus (PlaylistStatus.EXPANDED);
                  // AudioService receives the source playlist, while sharedPlaylist and the
                  // broadcast get the expanded one.
                  AudioService.onPlaylistExpanded(sourcePlaylist);
                  
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  sharedPlaylist = playlist;
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
                  
                  if (saveAfterExpanding)
                  {
                     // Runs after EXPANDED is broadcast, so the status then moves on to SAVING and
                     // ends SAVED or ERROR_SAVING.
                     savePlaylist (playlist, playlistFilename);
                  }
               }
               else
               {
                  setStatus (PlaylistStatus.ERROR_EXPANDING);
                  broadcastError (null, playlistID);
               }
            }
            else
            {
               // Nothing has been loaded; playlistID is still null, so the error broadcast carries
               // only the status.
               setStatus (PlaylistStatus.ERROR_EXPANDING);
               broadcastError (null, playlistID);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // savePlaylist sets SAVING again when its arguments are valid; otherwise the status
            // goes straight to ERROR_SAVING.
            setStatus (PlaylistStatus.SAVING);
            savePlaylist (sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancellation is handled in onStartCommand
         }
      }
   }
   
   /**
    * Runs on the main thread for every start request, before the intent is queued, so a cancel
    * takes effect while the worker is busy.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         
         if (ACTION_CANCEL.equals(action))
         {
            // The flag is set first so the worker's checks see the cancel even after it replaces
            // playlistFile or playlistExpander.
            cancelled = true;
            
            // Cancel pending loads and expansions
            if (playlistFile != null) { playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED; }
            if (playlistExpander != null) { playlistExpander.cancel(); }
            
            stopSelf();
         }
      }
      
      // The cancel intent is still passed to super, which queues it; onHandleIntent does nothing
      // for it.
      return super.onStartCommand (intent, flags, startId);
   }
   
   /**
    * Load and save failures pass a filename and expansion failures pass a playlist ID, so a
    * receiver can tell them apart by which extra is present; the status is always included.
    */
   private void broadcastError(String playlistFilename, String playlistID)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra (EXTRA_STATUS, status.name());
      if (playlistFilename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename); }
      if (playlistID != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID); }
      broadcastManager.sendBroadcast(broadcastIntent);
   }
}
