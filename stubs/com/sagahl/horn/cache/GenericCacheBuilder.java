package com.sagahl.horn.cache;

import java.util.Collection;

/**
 * Stand-in for the host cache's builder: a bean that loads all entries of the cache it names.
 */
public interface GenericCacheBuilder<T extends CacheEntry> {

	Collection<T> build();

	/**
	 * True when the cache is built on first use rather than at start.
	 */
	boolean canLazyBulid();

	String getName();
}
