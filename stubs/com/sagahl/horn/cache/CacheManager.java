package com.sagahl.horn.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the host cache manager. Each GenericCacheBuilder bean fills the cache it names, at
 * start or, where it can be lazy, on first use. rebuild, refresh and remove are what the host
 * calls when the data behind a cache changes; each tells every PostCacheRefreshed bean.
 */
@Component
public class CacheManager implements ApplicationContextAware, ApplicationListener<ContextRefreshedEvent> {

	private final Map<String, Map<String, CacheEntry>> caches = new ConcurrentHashMap<>();

	private ApplicationContext context;

	private boolean started = false;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		if (started) {
			return;
		}
		started = true;
		for (GenericCacheBuilder builder : context.getBeansOfType(GenericCacheBuilder.class).values()) {
			if (!builder.canLazyBulid()) {
				cache(builder.getName());
			}
		}
		for (PostCacheBuilded hook : context.getBeansOfType(PostCacheBuilded.class).values()) {
			hook.afterCacheBuild();
		}
	}

	public Object getData(String cacheName, String key) {
		return cache(cacheName).get(key);
	}

	public <T> List<T> getDatas(String cacheName) {
		return new ArrayList(cache(cacheName).values());
	}

	public void rebuild(String cacheName) {
		caches.put(cacheName, load(cacheName));
		for (PostCacheRefreshed hook : hooks()) {
			hook.afterCacheRebuild(cacheName);
		}
	}

	/**
	 * Puts entry in place of the one with the same key, or adds it.
	 */
	public void refresh(String cacheName, CacheEntry entry) {
		CacheEntry old = cache(cacheName).put(entry.getKey(), entry);
		for (PostCacheRefreshed hook : hooks()) {
			hook.afterCacheRefresh(cacheName, entry.getKey(), old, entry);
		}
	}

	public void remove(String cacheName, String key) {
		CacheEntry old = cache(cacheName).remove(key);
		for (PostCacheRefreshed hook : hooks()) {
			hook.afterCacheEntryRemove(cacheName, key, old);
		}
	}

	private Map<String, CacheEntry> cache(String cacheName) {
		return caches.computeIfAbsent(cacheName, this::load);
	}

	private Map<String, CacheEntry> load(String cacheName) {
		for (GenericCacheBuilder<?> builder : context.getBeansOfType(GenericCacheBuilder.class).values()) {
			if (builder.getName().equals(cacheName)) {
				Map<String, CacheEntry> data = new LinkedHashMap<>();
				for (CacheEntry entry : builder.build()) {
					data.put(entry.getKey(), entry);
				}
				return Collections.synchronizedMap(data);
			}
		}
		throw new IllegalArgumentException("no cache named " + cacheName);
	}

	private Iterable<PostCacheRefreshed> hooks() {
		return context.getBeansOfType(PostCacheRefreshed.class).values();
	}
}
