/*
 * Inherits the foreground notification, save and answer from AudioCacheSaver and overrides only
 * the request handling. It takes the registered map, else one read from the file, else a new empty
 * one, then marks the key as downloaded and writes the map back.
 */
package com.mivorio.dev455392.app1038549;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME that is not the
 * service's current one: in its registered map, else in the file itself. Answers SAVED or ERROR
 * with the request's extras, autoplay included.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.KEY");
		boolean saved = false;
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				// A file that does not exist yet starts an empty map at the default size, so the
				// first finished download creates the file.
				map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename)
						: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}
			map.setPath(key, intent.getStringExtra("com.mivorio.dev455392.app1038549.extra.PATH"));
			map.setDownloaded(key, true);
			// Path and flag are set before the status, so a status listener on a registered map
			// sees a complete entry.
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			saved = save(filename, map);
		}
		catch (IOException e) {
			// Answered as ERROR.
		}
		answer("AudioCacheUpdater", saved, intent);
	}
}
