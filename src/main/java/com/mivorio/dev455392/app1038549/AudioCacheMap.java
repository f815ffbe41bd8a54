/*
 * Keeps insertion order, not access order: get does not refresh an entry, so eviction always takes
 * the key added first. Setters create entries on demand, so a setter on an unknown key can evict;
 * getters on unknown keys return defaults and add nothing. write and read use an item count
 * followed by fixed fields for each item.
 */
package com.mivorio.dev455392.app1038549;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev455392.app1038549.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per track uri, at most maxSize of them. One more entry drops the
 * oldest and deletes its downloaded file, reported to deleteListener. Every status change goes to
 * statusListener. The loader, saver and updater services reach a map from their worker threads,
 * hence the locking.
 */
public class AudioCacheMap {

	/**
	 * A shared empty map: with maxSize 0, every insert is evicted at once, so it stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public interface MapDeleteListener {
		void onDeleteComplete(String key, String path, boolean deleted);
	}

	/**
	 * Set after construction; while null, status changes go unreported.
	 */
	CacheListener statusListener;
	MapDeleteListener deleteListener;
	private final int maxSize;
	/**
	 * put calls this after inserting, and returning true removes the eldest entry. With maxSize 2,
	 * putting A, B and C gives size 3, so A is removed and its file, if on disk, is deleted.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			if (size() <= maxSize) {
				return false;
			}
			String path = eldest.getValue().path;
			// An entry with no path, or whose file is gone, is dropped without deleting anything
			// or reporting.
			if (path != null && path.length() > 0 && new File(path).exists()) {
				boolean deleted = new File(path).delete();
				if (deleteListener != null) {
					deleteListener.onDeleteComplete(eldest.getKey(), path, deleted);
				}
			}
			return true;
		}
	};

	public AudioCacheMap(int maxSize, MapDeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/**
	 * Called only while the map's lock is held; inserting here can evict the oldest entry.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An unknown key gets CacheItem.empty() rather than a new entry, so lookups never evict.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	public synchronized void setStatus(String key, CacheStatus status) {
		CacheItem item = obtain(key);
		// The listener hears only real changes: setting the same status twice reports once. It is
		// called while the lock is held.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	public synchronized int getProgress(String key) {
		CacheItem item = items.get(key);
		// -1 marks an unknown key, apart from any stored progress.
		return item != null ? item.progress : -1;
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	/**
	 * Progress is stored before the status change is reported, so a listener that reads the
	 * progress sees the new value.
	 */
	public synchronized void setProgressAndStatus(String key, int progress, CacheStatus status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		obtain(key).downloaded = downloaded;
	}

	public synchronized void setPath(String key, String path) {
		obtain(key).path = path;
	}

	/** Downloaded and with a path; whether the file is still on disk is the caller's check. */
	public synchronized boolean hasCachedFile(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded && item.path != null && item.path.length() > 0;
	}

	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		// Returns an empty string, never null, for an unknown key or a missing path.
		return item != null && item.path != null ? item.path : "";
	}

	/** Where FileFetcher writes the file until it is complete. */
	public String getPartialPath(String key) {
		// A path P gives P followed by PARTIAL_SUFFIX; no path gives the empty string.
		String path = getFilePath(key);
		return path.length() > 0 ? path + FileFetcher.PARTIAL_SUFFIX : "";
	}

	public String getCachePath() {
		Context context = MivorioApplication.getAppContext();
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		// Falls back to a Music folder among the internal files when getExternalFilesDir returns
		// null.
		return (dir != null ? dir : new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC)).getPath();
	}

	/** A file name of its own for each uri, in the cache directory. */
	public String createFilePath(String key) {
		// The hash prefix makes two uris whose guessed names match, such as two different
		// track.mp3 urls, map to different files unless their hashes collide.
		String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
		return new File(getCachePath(), name).getPath();
	}

	/** The other map's items replace this map's items under the same key. */
	public void merge(AudioCacheMap other) {
		// The other map is copied under its own lock, then written under this one, so the two
		// locks are never held together. The CacheItem objects themselves are shared between both
		// maps, and putAll can evict.
		Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	public synchronized void write(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		// Format: an item count, then for each item its filename, path (empty for null), status
		// name, progress and downloaded flag; read expects exactly this order.
		out.writeInt(items.size());
		for (CacheItem item : items.values()) {
			out.writeUTF(item.filename);
			out.writeUTF(item.path != null ? item.path : "");
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeBoolean(item.downloaded);
		}
		out.flush();
	}

	public synchronized void read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		// Read items are merged into existing ones by key. A status name unknown to CacheStatus
		// throws IllegalArgumentException, leaving earlier items applied, and a count above
		// maxSize evicts the oldest entries as it reads.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = obtain(in.readUTF());
			item.path = in.readUTF();
			item.status = CacheStatus.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.downloaded = in.readBoolean();
		}
	}
}
