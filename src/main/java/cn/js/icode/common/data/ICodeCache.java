/*
 * Hands out named in-process caches from one lazily started CacheManager shared by every caller. A
 * name already in use gets its existing cache back.
 */
package cn.js.icode.common.data;

import java.time.Duration;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;

/**
 * 进程内缓存，同名的缓存只创建一次。
 */
public final class ICodeCache
{
	private static CacheManager manager = null;

	/**
	 * 说明：获取或创建缓存
	 * 参数：seconds 代表缓存项放入后的存活秒数
	 */
	public static synchronized Cache<String, Object> createCache(String name, int seconds)
	{
		// The method is synchronized, so concurrent first calls start only one manager, and two
		// callers asking for a new name get the same cache.
		if(manager == null)
			manager = CacheManagerBuilder.newCacheManagerBuilder().build(true);

		Cache<String, Object> cache = manager.getCache(name, String.class, Object.class);
		// An existing cache keeps the expiry it was created with; the seconds argument is ignored
		// then. A new cache holds up to 10000 heap entries.
		if(cache == null)
		{
			cache = manager.createCache(name, CacheConfigurationBuilder
					.newCacheConfigurationBuilder(String.class, Object.class, ResourcePoolsBuilder.heap(10000))
					.withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(seconds))));
		}
		return cache;
	}
}
