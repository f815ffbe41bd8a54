/*
 * Both lookups take the cache key, which is the track's uri.
 */
package com.mivorio.dev455392.app1038549;

/**
 * What a list adapter or menu reads of the cache service it is connected to.
 */
public interface CacheConnectionHolder {

	CacheItem.CacheStatus getStatus(String key);

	int getProgress(String key);
}
