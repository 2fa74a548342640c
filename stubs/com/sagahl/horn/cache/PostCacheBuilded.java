package com.sagahl.horn.cache;

/**
 * Stand-in for the host cache's start hook: called on every such bean once the context has
 * started.
 */
public interface PostCacheBuilded {

	void afterCacheBuild();
}
