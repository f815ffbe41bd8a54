/*
 * Keeps an in-memory map of downloaded audio items, keyed by URI, for the currently selected cache
 * file, and coordinates the helper services that download, save, load and update those items.
 * Requests arrive as start commands or direct calls from bound clients, and work is handed to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater through intents. Their
 * results come back as local broadcasts to four receivers registered in onCreate, which update
 * item statuses and the pending set and re-broadcast the outcome to the app. Each started download
 * calls startForeground and increments activeDownloads, and each finishing broadcast for a pending
 * item decrements it. When the count reaches zero the service saves if anything changed and leaves
 * the foreground. A static registry maps cache file names to maps, so a map built or loaded under
 * one name can later be found and made current.
 */
package com.mivorio.dev455392.app1038549;

import static com.mivorio.dev455392.app1038549.CacheItem.CacheStatus.CANCELLED;
import static com.mivorio.dev455392.app1038549.CacheItem.CacheStatus.DOWNLOADED;
import static com.mivorio.dev455392.app1038549.CacheItem.CacheStatus.DOWNLOADING;
import static com.mivorio.dev455392.app1038549.CacheItem.CacheStatus.ERROR;
import static com.mivorio.dev455392.app1038549.CacheItem.CacheStatus.QUEUED;
import static com.mivorio.dev455392.app1038549.CacheItem.CacheStatus.READY;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev455392.app1038549.AsyncFileDeleter.DeleteResultListener;
import com.mivorio.dev455392.app1038549.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the current AudioCacheMap; every query method falls back to a neutral value
 * (NONE, -1, empty string, false or an empty item) once onDestroy has set currentCache to null.
 */
public class AudioCacheService extends Service implements CacheConnectionHolder {
	
	/**
	 * Each receiver is created and registered in onCreate only while its field is null, and is
	 * unregistered and reset to null in onDestroy, so a second onCreate cannot register a
	 * duplicate.
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * isChangedSinceSave compares these two times; for example, a status change at 5000 ms after a
	 * save at 4000 ms makes 5000 > 4000, so the next saveIfChanged starts a save.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Name of the file whose save or load is in flight, or empty when none is; used to skip a
	 * repeated request for the same file and to ignore helper broadcasts about other files.
	 */
	private String savingFilename;
	private String loadingFilename;
	/**
	 * URIs whose downloads this service is tracking; the set is replaced by null whenever it
	 * becomes empty, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * An empty currentFilename means no cache file is selected yet; pendingFilename names a file
	 * whose load is started when the running save ends.
	 */
	private String currentFilename = "";
	private String pendingFilename = "";
	/**
	 * Created once and reused, so progress updates rebuild the same ongoing notification rather
	 * than starting a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Count of downloads that put the service in the foreground; it is raised only in
	 * startForegroundNotification and is clamped back to 0 whenever a decrement goes to 0 or
	 * below.
	 */
	private int activeDownloads;
	
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Turns the result of a delete run by the map into a DELETED broadcast on success or an error
	 * broadcast carrying the file path on failure.
	 */
	private AudioCacheMap.MapDeleteListener mapListener = new AudioCacheMap.MapDeleteListener() {
		
		@Override
		public void onDeleteComplete(String key, String path, boolean deleted) {
			if(deleted) {
				broadcastDeleted(key, path);
			}
			else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	
	/**
	 * Initial map built when the service object is constructed; onCreate replaces it only if it is
	 * null or the shared EMPTY map, then attaches the status listener.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
	
	/**
	 * Static registry of maps by cache file name, shared by every instance of the service; it
	 * stays null until the first registerCache with a non-empty name, which is why getCache checks
	 * for null.
	 */
	private static Map<String, AudioCacheMap> caches; 
	
	private CacheListener listener;
	
	/**
	 * Attached to whichever map is current; it stamps lastChangeTime so a later saveIfChanged
	 * persists the change, then broadcasts the new status by its enum name together with the item
	 * key.
	 */
	private CacheListener statusListener = new CacheListener() {
		
		@Override
		public void onStatusChanged(String key, CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, key);
			
			localBroadcastManager.sendBroadcast(intent);

			if(listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Receives results from AudioCacheUpdater, which is started for downloads that finished for a
	 * cache file other than the current one; only keys still in pendingDownloads affect the
	 * active-download count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev455392.app1038549.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if(key != null && key.length() > 0) {
					String path = intent.getStringExtra(EXTRA_PATH);
					
					// The autoplay PendingIntent is sent before any bookkeeping; a cancelled
					// PendingIntent is ignored so the rest of the result is still processed.
					if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if(pendingIntent != null) {
							try {
								pendingIntent.send();
							}
							catch(PendingIntent.CanceledException e) {
								// Ignored.
							}
						}
					}
					// The pending test runs before the key is removed, because after removal
					// isPending would return false and the decrement would be skipped.
					if(isPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						
						broadcastDownloaded(key, path);
						// With two downloads active the count goes 2 to 1 and the notification
						// stays; the second result takes it to 0, which saves any changes and
						// removes the foreground notification.
						if(--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(key, path);
					}
				}
			}
			else if("com.mivorio.dev455392.app1038549.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if(key != null && key.length() > 0) {
					if(isPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						if(--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		    else if("com.mivorio.dev455392.app1038549.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if(key != null && key.length() > 0) {
					if(isPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						if(--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Receives FileDownloader broadcasts; a result is applied to the current map when it was
	 * started for the current file name or when the URI is already in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// The comparison also matches when no file is selected: download passes an empty
			// currentFilename, and "" equals "", so the result counts as current.
			boolean isCurrentAudioCacheFile = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

			if("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(uri != null && uri.length() > 0) {
					if(isCurrentAudioCacheFile || currentCache.contains(uri)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						
						// Marking the item DOWNLOADING and adding it to the pending set means the
						// later DOWNLOADED, CANCELLED or ERROR broadcast for the same URI is
						// treated as pending; adding it again has no effect because it is a set.
						currentCache.setStatus(uri, DOWNLOADING);
						addPending(uri);

						broadcastDownloading(uri, path);
					}
				}
			}
			if("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(uri != null && uri.length() > 0) {
					if(isCurrentAudioCacheFile || currentCache.contains(uri)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// Setting DOWNLOADED fires statusListener, which updates lastChangeTime so
						// the save started when the count reaches zero includes this item.
						currentCache.setDownloaded(uri, true);
						currentCache.setStatus(uri, DOWNLOADED);
						
						if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if(pendingIntent != null) {
								try {
									pendingIntent.send();
								}
								catch(PendingIntent.CanceledException e) {
									// Ignored.
								}
							}
						}
						// Captured before the URI is removed from the pending set below; a
						// current-file result counts as pending even if no DOWNLOADING broadcast
						// arrived first.
						boolean wasPending = isCurrentAudioCacheFile || isPending(uri);

						if(pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						
						broadcastDownloaded(uri, path);
						if(wasPending) {
							if(--activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Downloads made for another cache file are passed to AudioCacheUpdater even
					// when the URI was also applied to the current map above.
					if(!isCurrentAudioCacheFile) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
	
						// Hand the downloaded file over to the AudioCacheUpdater for the cache file it belongs to.
						if(audioCacheFilename != null && !audioCacheFilename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
							Intent audioCacheUpdaterIntent = new Intent("com.mivorio.dev455392.app1038549.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
	
							// Pass along the downloader's extras.
							if(intent != null) {
								// Copies all of the downloader's extras, including any autoplay
								// flag and PendingIntent, and then the explicit puts below
								// overwrite the file name, key and path.
								audioCacheUpdaterIntent.putExtras(intent.getExtras());
							}
							audioCacheUpdaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
							audioCacheUpdaterIntent.putExtra(EXTRA_KEY, uri);
							audioCacheUpdaterIntent.putExtra(EXTRA_PATH, path);
							// ContextCompat starts it as a foreground service on Android O and
							// later and falls back to startService on older versions.
							ContextCompat.startForegroundService(AudioCacheService.this, audioCacheUpdaterIntent);
						}
					}
				}
			}
			else if("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(uri != null && uri.length() > 0) {
					if(isCurrentAudioCacheFile || currentCache.contains(uri)) {
						// Both values default to 0 when missing, so a broadcast without totals
						// gives a progress bar with a maximum of 0.
						long progress = intent.getLongExtra("com.mivorio.dev455392.app1038549.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev455392.app1038549.extra.TOTAL_BYTES", 0);
						
						final String filename;
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if(path == null) {
							filename = "";
						}
						else {
							// Takes the text after the last separator as the shown name, for
							// example "/data/cache/a.mp3" gives "a.mp3"; a backslash is tried only
							// when there is no forward slash, and a path with neither is shown
							// whole.
							int index = path.lastIndexOf('/');
							if(index < 0) {
								index = path.lastIndexOf('\\');
							}
							if(index >= 0) {
								filename = path.substring(index + 1); 
							}
							else {
								filename = path;
							}
						}

						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int)total, (int)progress, false)
								.build();
						
						// Uses the same id as startForeground, so this replaces the foreground
						// notification's content instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(uri != null && uri.length() > 0) {
					if(isCurrentAudioCacheFile || currentCache.contains(uri)) {
						// The status is set first, then the pending key and active count are
						// released in the same way as for a finished download.
						currentCache.setStatus(uri, CANCELLED);

						if(isCurrentAudioCacheFile || isPending(uri)) {
							if(pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if(pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							if(--activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(uri != null && uri.length() > 0) {
					if(isCurrentAudioCacheFile || currentCache.contains(uri)) {
						currentCache.setStatus(uri, ERROR);
						
						// A non-empty downloader message is forwarded with the URI; otherwise an
						// error with an empty file name and no message is broadcast.
						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if(message != null && message.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(ACTION_BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
							errorIntent.putExtra(EXTRA_FILE, uri);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else {
							broadcastEmptyError();
						}
						if(isCurrentAudioCacheFile || isPending(uri)) {
							if(pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if(pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							if(--activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Receives AudioCacheSaver results; any broadcast whose file name differs from savingFilename
	 * is ignored, so results from a replaced save cannot clear the current one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev455392.app1038549.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFilename)) {
					// Only a successful save moves lastSaveTime, so after a cancelled or failed
					// save isChangedSinceSave stays true and the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";
					// A load queued in pendingFilename is started only after the save ends,
					// whatever its outcome, so a file is not read while it is being written.
					if(pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if("com.mivorio.dev455392.app1038549.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if(pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		    else if("com.mivorio.dev455392.app1038549.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFilename)) {
					broadcastEmptyError();
					savingFilename = "";
					if(pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Receives AudioCacheLoader results in two modes: merge-and-delete loads started by
	 * loadAndMerge, and normal loads of the selected file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev455392.app1038549.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.length() > 0) {
					if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
						boolean isMergedAndDeleted = false;
						// Merging applies only to a file other than the current one, and only if
						// the registry holds a map under its name; otherwise nothing changes and
						// no LOADED broadcast is sent.
						if(filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap cache = getCache(filename);
							if(cache != null) {
								cache.deleteListener = mapListener;
								cache.statusListener = statusListener;
								
								if(cache != currentCache && currentCache != null) {
									// The current map's entries are merged into the loaded map,
									// which then becomes current and is registered under the
									// current file name; registerCache ignores an empty current
									// name.
									cache.merge(currentCache);
								}
								currentCache = cache;
								
								registerCache(currentFilename, currentCache);
								// The merged source file is deleted, flagged as not found so
								// loadAndMerge will not load it again, and dropped from the
								// registry, leaving its items only in the current map.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if(file.exists()) {
									new AsyncFileDeleter(new DeleteResultListener() {

										@Override
										public void onDeleteResult(boolean success) {
											// Nothing to do.
										}})
											.execute(path);
								}
								
								markNotFound(AudioCacheService.this, filename);
								if(filename != null && filename.length() > 0 && caches != null) {
									caches.remove(filename);
								}
								
								isMergedAndDeleted = true;
							}
						}
						if(isMergedAndDeleted) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if(filename != null && filename.equals(currentFilename)) {
						// autoLoad true means that if the registry now holds a different map than
						// the current one, the current map's entries are merged into it before it
						// becomes current.
						switchCache(filename, true);
						if(filename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else if("com.mivorio.dev455392.app1038549.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if("com.mivorio.dev455392.app1038549.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// In merge mode a missing file is recorded in preferences so later loadAndMerge
				// calls skip it, and the app is not told; in normal mode an error is broadcast
				// only for the file being loaded.
				if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if(filename != null && filename.equals(loadingFilename)) {
					broadcastEmptyError();
					loadingFilename = "";
				}
			}
		    else if("com.mivorio.dev455392.app1038549.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from merge-and-delete loads are dropped without a broadcast.
				if(!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					if(filename != null && filename.equals(loadingFilename)) {
						broadcastEmptyError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Preferences file and key prefix for the not-found flags; a file named "cache.dat" is stored
	 * under the key "notfound_cache.dat".
	 */
	private static final String CACHE_PREFS_FILENAME = "AudioCacheService";
	private static final String KEY_NOT_FOUND_PREFIX = "notfound_";

	public static final String ACTION_START = "com.mivorio.dev455392.app1038549.AudioCache.action.START";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev455392.app1038549.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev455392.app1038549.AudioCache.action.SAVE_CACHE";
	/**
	 * Accepted by onStartCommand but leads to no work.
	 */
	public static final String ACTION_SET_ITEM = "com.mivorio.dev455392.app1038549.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev455392.app1038549.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev455392.app1038549.AudioCache.action.DELETE";
	
	public static final String EXTRA_FROM_URI = "com.mivorio.dev455392.app1038549.extra.FROM_URI";
	public static final String EXTRA_FILENAME = "com.mivorio.dev455392.app1038549.extra.FILENAME";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev455392.app1038549.extra.TO_PATH";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev455392.app1038549.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev455392.app1038549.extra.AUTOPLAY_INTENT";
	/**
	 * These private extras are exchanged only between this service and its helper services, not
	 * with app clients.
	 */
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev455392.app1038549.extra.OVERWRITE";
	public static final String EXTRA_STATUS = "com.mivorio.dev455392.app1038549.extra.STATUS";
	public static final String EXTRA_FILE = "com.mivorio.dev455392.app1038549.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app1038549.extra.ERROR_MESSAGE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev455392.app1038549.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev455392.app1038549.extra.MERGE_AND_DELETE";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev455392.app1038549.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_TIMESTAMP = "com.mivorio.dev455392.app1038549.extra.TIMESTAMP";
	private static final String EXTRA_KEY = "com.mivorio.dev455392.app1038549.extra.KEY";
	private static final String EXTRA_PATH = "com.mivorio.dev455392.app1038549.extra.PATH";

	// Broadcast when a file has downloaded successfully.
    public static final String ACTION_BROADCAST_DOWNLOADED = "com.mivorio.dev455392.app1038549.AudioCache.broadcast.DOWNLOADED"; 
	// Broadcast when the FileDownloader reports that a download of a cached item has started.
    public static final String ACTION_BROADCAST_DOWNLOADING = "com.mivorio.dev455392.app1038549.AudioCache.broadcast.DOWNLOADING"; 
	// Broadcast if a delete operation was performed successfully.
    public static final String ACTION_BROADCAST_DELETED = "com.mivorio.dev455392.app1038549.AudioCache.broadcast.DELETED"; 
	// Broadcast if an item's file is already in the cache.
    public static final String ACTION_BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev455392.app1038549.AudioCache.broadcast.ALREADY_IN_CACHE"; 
	// Broadcast if loading or saving the cache file was cancelled.
    public static final String ACTION_BROADCAST_CANCELLED = "com.mivorio.dev455392.app1038549.AudioCache.broadcast.CANCELLED"; 
	// Broadcasts when the cache is loaded from the state file.
    public static final String ACTION_BROADCAST_LOADED = "com.mivorio.dev455392.app1038549.AudioCache.broadcast.LOADED"; 
	// Broadcasts when the cache is saved to the state file.
    public static final String ACTION_BROADCAST_SAVED = "com.mivorio.dev455392.app1038549.AudioCache.broadcast.SAVED"; 
	// Broadcasts if an operation encounters an error.
    public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev455392.app1038549.AudioCache.broadcast.ERROR"; 
	// Broadcasts when a cache item's state is changed.
    public static final String ACTION_BROADCAST_STATUS_CHANGE = "com.mivorio.dev455392.app1038549.AudioCache.broadcast.STATUS_CHANGE"; 
    
	/**
	 * Size argument passed to every new AudioCacheMap the service creates.
	 */
	static final int getDefaultCacheSize() {
		return 1024;
	}
	
	/**
	 * Sets up the broadcast manager, the notification channel and the receivers before any start
	 * command or bound call uses them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id "audio_cache" must match the one given to the notification builder;
			// the channel is low importance, hidden on the lock screen and has no badge, lights or
			// vibration.
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		}
		currentCache.statusListener = statusListener;

		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev455392.app1038549.FileDownloader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1038549.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev455392.app1038549.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev455392.app1038549.AudioCacheSaver.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			savingFilename = "";
		}
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1038549.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev455392.app1038549.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev455392.app1038549.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev455392.app1038549.AudioCacheLoader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFilename = "";
		}
		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app1038549.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev455392.app1038549.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev455392.app1038549.AudioCacheUpdater.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}
	
	/**
	 * Dispatches start commands by action; save and load requests with no file name fall back to
	 * the selected file, and an empty name is then ignored by startSaver and startLoader.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(action.equals(ACTION_START)) {
			// Nothing to do apart from ensuring the service is started.
		}
		else if(action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// Without EXTRA_ONLY_IF_CHANGED the save always starts; with it, the save starts only
			// when a change is newer than the last successful save.
			if(!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isChangedSinceSave()) {
				saveFile(filename);
			}
		}
		else if(action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			startLoader(filename);
		}
		else if(action.equals(ACTION_SET_ITEM)) {
			// Not handled.
		}
		else if(action.equals(ACTION_DOWNLOAD)) {
			download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
				(PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		}
		else if(action.equals(ACTION_DELETE)) {
			deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
		}
		// Don't restart the service if it gets killed.
		return START_NOT_STICKY;
	}
	
	/**
	 * Calls the bound instance directly when one is given; otherwise it starts the service with
	 * EXTRA_ONLY_IF_CHANGED, so onStartCommand applies the same changed-since-save check.
	 */
	static void requestSave(Context context, AudioCacheService service) {
		if(service != null) {
			service.saveIfChanged();
		}
		else {
			Intent intent = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
			context.startService(intent);
		}
	}

    /**
     * An empty or null name does nothing, a null map removes that name, and any other map replaces
     * whatever was registered under the name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
		if(filename != null && filename.length() > 0) {
			if(caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if(cache != null) {
				caches.put(filename, cache);
			}
			else {
				caches.remove(filename);
			}
		}
    }
	
	/**
	 * Only one save per file name runs at a time; the map is registered under the name before the
	 * saver starts, so getCache returns it during the save.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if(filename != null && filename.length() > 0 && cache != null) {
			if(!filename.equals(savingFilename)) {
	    		Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCache(filename, cache);
				intent.putExtra(EXTRA_FILENAME, filename);
				savingFilename = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}
	
	/**
	 * A repeated request for the file already being loaded is ignored; the queued pendingFilename
	 * is cleared if it names this file, because its load is now running.
	 */
	void startLoader(String filename) {
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loadingFilename = filename;
			startService(intent);
			
			if(filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new WeakBinder around this service.
		return new WeakBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind instead of onBind when clients bind again
		// later.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Receivers are removed first so no helper broadcast arrives while the service is being torn
	 * down.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The save must start before currentCache is set to null, because startSaver ignores a
		// null map; detaching the listeners keeps the kept map from calling back into the
		// destroyed service.
		saveIfChanged();
		if(currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public CacheStatus getStatus(String key) {
		final CacheStatus result;
		if(currentCache != null) {
			result = currentCache.getStatus(key);
		}
		else {
			result = CacheStatus.NONE; 
		}
		return result;
	}
	
	@Override
	public int getProgress(String key) {
		final int result;
		if(currentCache != null) {
			result = currentCache.getProgress(key);
		}
		else {
			result = -1; 
		}
		return result;
	}

	/**
	 * Both setters do nothing after onDestroy has set currentCache to null.
	 */
	public void setProgressAndStatus(String key, int progress, CacheStatus status) {
		if(currentCache != null) {
			currentCache.setProgressAndStatus(key, progress, status);
		}
	}

	public void setProgress(String key, int progress) {
		if(currentCache != null) {
			currentCache.setProgress(key, progress);
		}
	}
	
	public String getCachePath() {
		final String result;
		if(currentCache != null) {
			result = currentCache.getCachePath();
		}
		else {
			result = ""; 
		}
		return result;
	}

	public void setStatus(String key, CacheStatus status) {
		if(currentCache != null) {
			currentCache.setStatus(key, status);
		}
	}
	
	/**
	 * Returns true when the URI is already pending, when its cached file already exists (set READY
	 * and announced as already in cache), or when a download is started; returns false for a null
	 * or empty URI, no connectivity, or no current map.
	 */
	public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if(isPending(uri)) {
			return true;
		}

		if(currentCache != null && uri != null && uri.length() > 0) {
			// With overwrite set, or when the recorded file no longer exists on disk, the code
			// falls through and downloads the item again.
			if(!overwrite && currentCache.hasCachedFile(uri)) {
				String path = currentCache.getFilePath(uri);
				if(new File(path).exists()) {
					currentCache.setStatus(uri, READY);
					
					broadcastAlreadyInCache(uri, path);
					return true;
				}
			}
			if(ConnectivityUtils.isAvailable()) {
				currentCache.setStatus(uri, QUEUED);
				// Only a download that is started counts and goes to the foreground.
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();

				// Entering the foreground also raises activeDownloads, which the terminal
				// downloader broadcast for this URI lowers again.
				startForegroundNotification(notification);
				
				// The cache directory is created, then the file path is created and stored in the
				// map before the intent is built, because EXTRA_TO_PATH is read back from the map.
				new File(currentCache.getCachePath()).mkdirs();

				final String path = currentCache.createFilePath(uri);
				currentCache.setPath(uri, path);
				
				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra(EXTRA_FROM_URI, uri);
				downloaderIntent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(uri));
				downloaderIntent.putExtra("com.mivorio.dev455392.app1038549.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// The current file name travels with the download so the result can be matched to
				// the selected file or handed to AudioCacheUpdater for another one.
				downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if(autoplayIntent != null) {
					downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
				downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.mivorio.dev455392.app1038549.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(downloaderIntent);
				
				// Added after the downloader is started, so a second download call for the same
				// URI returns true at the top without starting another.
				addPending(uri);
				return true;
			}
		}
		
		return false;
	}
	
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	boolean isPending(String uri) {
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	private void addPending(String uri) {
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}

	public boolean downloadAutoplay(String uri, boolean autoplay) {
		return download(uri, false, autoplay, null);
	}

	/**
	 * Only items that are QUEUED or DOWNLOADING are cancelled; the outcome comes back as a
	 * FileDownloader CANCELLED broadcast, which updates the status and the active count.
	 */
	public void cancelDownload(String uri) {
		if(currentCache != null && uri != null && uri.length() > 0) {
			CacheStatus status = currentCache.getStatus(uri);
			if(status == QUEUED || status == DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev455392.app1038549.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				startService(intent);
			}
		}
	}
	
	/**
	 * Returns true whenever the map has a cached file for the URI, even if the path is empty or
	 * the delete has not finished; the real outcome is reported later by broadcast.
	 */
	public boolean deleteCachedFile(String uri) {
		if(currentCache != null && uri != null && uri.length() > 0 && currentCache.hasCachedFile(uri)) {
			final String path = currentCache.getFilePath(uri);

			if(path != null && path.length() > 0) {
				if(new File(path).exists()) {
					// The callback runs after the delete finishes, possibly after onDestroy has
					// nulled currentCache, so it updates the map held now.
					final AudioCacheMap cache = currentCache;
					new AsyncFileDeleter(new DeleteResultListener() {

						@Override
						public void onDeleteResult(boolean success) {
							if(success) {
								cache.setDownloaded(uri, false);
								cache.setStatus(uri, READY);
								
								broadcastDeleted(uri, path);
							}
							else {
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
							}
						}}
					)
							.execute(path);
				}
				else {
					// When the file is already gone the map is updated at once, and no DELETED
					// broadcast is sent.
					currentCache.setDownloaded(uri, false);
					currentCache.setStatus(uri, READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Every broadcast here adds CATEGORY_DEFAULT, so it also matches receivers whose filters
	 * require that category.
	 */
	void broadcastDownloaded(String uri, String path) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_BROADCAST_DOWNLOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FROM_URI, uri);
	    intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	void broadcastDownloading(String uri, String path) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_BROADCAST_DOWNLOADING);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FROM_URI, uri);
	    intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	void broadcastDeleted(String uri, String path) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_BROADCAST_DELETED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FROM_URI, uri);
	    intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastAlreadyInCache(String uri, String path) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FROM_URI, uri);
	    intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	void broadcastCancelled(String filename) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_BROADCAST_CANCELLED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	void broadcastErrorMessage(String uri, String message) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
	    intent.putExtra(EXTRA_FILE, uri);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends an error with an empty file name and no message, used when no specific item or text
	 * applies.
	 */
	void broadcastEmptyError() {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	void broadcastSaved(String filename) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_BROADCAST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	void broadcastLoaded(String filename) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_BROADCAST_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null for a null or empty name, before any map has been registered, or when nothing
	 * is registered under the name.
	 */
	public static AudioCacheMap getCache(String filename) {
		final AudioCacheMap cache;
		if(filename != null && filename.length() > 0 && caches != null) {
			cache = caches.get(filename);
		}
		else {
			cache = null;
		}
		return cache;
	}

	public CacheItem getItem(String uri) {
		final CacheItem item;
		if(currentCache != null) {
			item = currentCache.getItem(uri);
		}
		else {
			item = CacheItem.empty(); 
		}
		return item;
	}
	
	public boolean isInCache(String uri) {
		final boolean result;
		if(currentCache != null) {
			result = currentCache.contains(uri);
		}
		else {
			result = false; 
		}
		return result;
	}
	
	public boolean hasCachedFile(String uri) {
		final boolean result;
		if(currentCache != null) {
			result = currentCache.hasCachedFile(uri);
		}
		else {
			result = false; 
		}
		return result;
	}
	
	/**
	 * Pinning is stored as the map's downloaded flag.
	 */
	public void setPinned(String uri, boolean isPinned) {
		if(currentCache != null) {
			currentCache.setDownloaded(uri, isPinned);
		}
	}
	
	public String getFilePath(String uri) {
		final String result;
		if(currentCache != null) {
			result = currentCache.getFilePath(uri);
		}
		else {
			result = ""; 
		}
		return result;
	}
	
	public String getPartialPath(String uri) {
		final String result;
		if(currentCache != null) {
			result = currentCache.getPartialPath(uri);
		}
		else {
			result = ""; 
		}
		return result;
	}
	
	/**
	 * Selecting the current file does nothing; with no file selected yet, the chosen file's map
	 * takes over and absorbs the unnamed map's items; otherwise the current map is saved under its
	 * own name before switching without a merge.
	 */
	public void selectFile(String filename) {
		if(filename.length() > 0) {
			if(currentCache != null) {
				if(filename.equals(currentFilename)) {
					return;
				}
				else if(currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				else {
					registerAndSave();
				}
			}
			switchCache(filename, false);
		}
	}
	
	/**
	 * Selects the cache for the given file, creating and loading a new one if none is in memory.
	 * @param filename Filename of the cache to select.
	 * @param autoLoad If true, merge the current map into the one found in memory.
	 */
	private void switchCache(String filename, boolean autoLoad) {
		AudioCacheMap cache = getCache(filename);
		// The new empty map is registered at once so getCache finds it while the loader runs; the
		// LOADED broadcast is later matched against the currentFilename set at the end of this
		// method.
		if(cache == null) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			currentCache.statusListener = statusListener;
			registerCache(filename, currentCache);
			startLoader(filename);
		}
		else {
			cache.deleteListener = mapListener;
			cache.statusListener = statusListener;
			// The merge runs only for autoLoad and only when a different map is found, so
			// switching to the map that is already current is not merged into itself.
			if(autoLoad && currentCache != null && cache != currentCache) {
				cache.merge(currentCache);
			}
			currentCache = cache;
		}

		currentFilename = filename;
	}
	
	/**
	 * Registers the current map before saving, so it can still be found under its old name after
	 * switchCache replaces currentCache.
	 */
	private void registerAndSave() {
		AudioCacheService.registerCache(currentFilename, currentCache);
		saveFile(currentFilename);
	}
	
	private void saveFile(String filename) {
		startSaver(filename, currentCache);
	}
	
	private boolean isChangedSinceSave() {
		// Strictly greater: a change stamped at the same millisecond as the last save is treated
		// as already saved.
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * Saves to the selected file; when no file is selected the empty name makes startSaver return
	 * without saving.
	 */
	private void saveIfChanged() {
		if(isChangedSinceSave()) {
			startSaver(currentFilename, currentCache);
		}
	}
	
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			// Shared by the initial foreground notification in download and the progress updates;
			// setOnlyAlertOnce and setOngoing keep repeated updates quiet and stop the user from
			// dismissing it.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
		        .setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				;
		}
		return notificationBuilder;
	}

	/**
	 * False for a null or empty name or when no flag has been stored; nothing in this class ever
	 * clears a flag once set.
	 */
	private static boolean isNotFound(Context context, String filename) {
		boolean isNotFound = false;
		
		if(filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(CACHE_PREFS_FILENAME, Context.MODE_PRIVATE);
			if(prefs != null) {
				isNotFound = prefs.getBoolean(KEY_NOT_FOUND_PREFIX + filename, false);
			}
		}
		
		return isNotFound;
	}

	private static void markNotFound(Context context, String filename) {
		if(filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(CACHE_PREFS_FILENAME, Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putBoolean(KEY_NOT_FOUND_PREFIX + filename, true);
					// apply writes the flag in the background, so an isNotFound call made right
					// after still reads the new value from the in-memory preferences.
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Starts a merge-and-delete load for a file other than the current one that is not flagged as
	 * missing; the loader receiver's merge branch then folds its items into the current map and
	 * deletes the file.
	 */
	public void loadAndMerge(String filename) {
		// Load a cache from file and merge the resulting cached items into the existing cache.
		if(filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
			startService(intent);
		}
	}
}
