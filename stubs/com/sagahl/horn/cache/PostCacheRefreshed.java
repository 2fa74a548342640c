package com.sagahl.horn.cache;

/**
 * Stand-in for the host cache's change hooks, called on every such bean after a cache changes.
 */
public interface PostCacheRefreshed {

	void afterCacheRebuild(String cacheName);

	void afterCacheRefresh(String cacheName, String key, CacheEntry replaceEntry, CacheEntry newEntry);

	void afterCacheEntryRemove(String cacheName, String key, CacheEntry removeEntry);
}
