/*
 * Set operations on Redis through a lazily created shared JedisPool. The host is read once when
 * the class loads.
 */
package cn.js.icode.common.redis;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.utility.LogicUtility;

import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Redis工具，由参数 spring.redis.host、spring.redis.port 配置
 */
public final class RedisUtil {

	private static final String HOST = Config.getProperty("spring.redis.host");

	/** 是否配置了Redis */
	public static final boolean HAS_REDIS = HOST != null && HOST.trim().length() > 0;

	private static JedisPool pool = null;

	/**
	 * The host must be configured, that is, HAS_REDIS must be true, before this runs. The port
	 * defaults to 6379 when missing or unparsable.
	 */
	private static synchronized Jedis getJedis() {
		if (pool == null) {
			pool = new JedisPool(HOST.trim(), LogicUtility.parseInt(Config.getProperty("spring.redis.port"), 6379));
		}
		return pool.getResource();
	}

	public static Set<String> getSet(String key) {
		// try-with-resources returns each connection to the pool after the single command.
		try (Jedis jedis = getJedis()) {
			return jedis.smembers(key);
		}
	}

	public static void addIntoSet(String key, String member) {
		try (Jedis jedis = getJedis()) {
			jedis.sadd(key, member);
		}
	}
}
