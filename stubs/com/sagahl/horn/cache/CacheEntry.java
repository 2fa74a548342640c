package com.sagahl.horn.cache;

/**
 * Stand-in for the host cache's entry type: an entry is found by its key.
 */
public interface CacheEntry {

	String getKey();
}
