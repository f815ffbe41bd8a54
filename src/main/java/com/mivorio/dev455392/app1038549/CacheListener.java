/*
 * Declares the callback for a cache entry's new status, given with its key.
 */
package com.mivorio.dev455392.app1038549;

public interface CacheListener {

	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
