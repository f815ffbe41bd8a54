/*
 * Runs each save on the IntentService worker thread while a foreground notification keeps the
 * process alive, and each write replaces the whole private file. answer is shared with
 * AudioCacheUpdater, which passes its own sender name so that each class answers under its own
 * action.
 */
package com.mivorio.dev455392.app1038549;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under EXTRA_FILENAME to that private file, in the foreground, and
 * answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started once in onCreate, this covers every queued request; the IntentService stops
		// itself, and the notification goes, once the queue is empty.
		startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// A filename with no registered map is answered with ERROR, and the file is not touched.
		answer("AudioCacheSaver", map != null && save(filename, map), intent);
	}

	boolean save(String filename, AudioCacheMap map) {
		// MODE_PRIVATE replaces any existing content, and the stream is closed on both outcomes.
		try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			map.write(out);
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	void answer(String sender, boolean saved, Intent intent) {
		// For example, sender AudioCacheSaver and a successful write give the action
		// ...AudioCacheSaver.broadcast.SAVED.
		Intent broadcast = new Intent("com.mivorio.dev455392.app1038549." + sender + ".broadcast." + (saved ? "SAVED" : "ERROR"));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
