/*
 * Holds the mutable state of one cached track in public fields written directly. CacheStatus pairs
 * each status with the string resource shown for it.
 */
package com.mivorio.dev455392.app1038549;

import android.content.Context;

/**
 * One entry of the audio cache, keyed by the track's uri (filename). path is the downloaded
 * file, progress the playback position the screens keep for the track.
 */
public class CacheItem {

	public CacheStatus status = CacheStatus.NONE;
	public String filename;
	public String path;
	public int progress;
	public boolean downloaded;

	CacheItem(String filename) {
		this.filename = filename;
	}

	/**
	 * Gives a placeholder entry with status NONE and no path, progress or download.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}

	public enum CacheStatus {
		/**
		 * NONE has no text resource, so getDisplayText returns an empty string for it instead of
		 * calling getString with 0.
		 */
		NONE(0), QUEUED(R.string.cache_status_queued), DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.cache_status_downloaded), READY(R.string.cache_status_ready),
		CANCELLED(R.string.cache_status_cancelled), ERROR(R.string.cache_status_error),
		PLAYING(R.string.cache_status_playing), STREAMING(R.string.cache_status_streaming),
		PAUSED(R.string.cache_status_paused), STOPPED(R.string.cache_status_stopped);

		private final int textId;

		CacheStatus(int textId) {
			this.textId = textId;
		}

		public String getDisplayText(Context context) {
			return textId == 0 ? "" : context.getString(textId);
		}
	}
}
