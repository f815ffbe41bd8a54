/*
 * Handles one request at a time on IntentService's worker thread. Each read builds a fresh map at
 * the default size with no delete listener, so any eviction during reading still deletes files but
 * goes unreported. The static read is shared with AudioCacheUpdater.
 */
package com.mivorio.dev455392.app1038549;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file (EXTRA_FILENAME, in the app's private files) into a new map, registers it
 * with AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Throws FileNotFoundException when the file is missing; the stream is closed even if reading
	 * fails.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (InputStream in = context.openFileInput(filename)) {
			map.read(in);
		}
		return map;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		try {
			// The map is registered only after a full read, so a failed read registers nothing.
			AudioCacheService.registerCache(filename, read(this, filename));
			result = "LOADED";
		}
		catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e) {
			result = "ERROR";
		}
		// The action ends in the result word, for example ...AudioCacheLoader.broadcast.LOADED.
		Intent broadcast = new Intent("com.mivorio.dev455392.app1038549.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras are copied into the answer, so the receiver can tell which file and
		// which request it answers.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
