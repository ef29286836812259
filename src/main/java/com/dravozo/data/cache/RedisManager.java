/*
 * Wraps one Jedis pool for a single node. createInstance reads the connection settings once,
 * getJedis lends connections, and isRedisConnected pings over a borrowed connection as a health
 * check.
 */
package com.dravozo.data.cache;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * Connection pool for a single Redis node, built from saml-redis.properties (host, port, password,
 * timeout, database).
 */
public class RedisManager {

	private static Log log = LogFactory.getLog(RedisManager.class);

	private final JedisPool pool;

	private RedisManager(JedisPool pool) {
		this.pool = pool;
	}

	public static RedisManager createInstance(Properties properties) {
		String password = properties.getProperty("password");
		// Each setting falls back to the Jedis default when it is absent, for example port 6379
		// with no port property. Numbers are trimmed before parsing, so " 6380 " works but a
		// non-numeric value throws NumberFormatException. An empty password becomes null, so no
		// AUTH is sent.
		JedisPool pool = new JedisPool(new JedisPoolConfig(), properties.getProperty("host", Protocol.DEFAULT_HOST),
				Integer.parseInt(properties.getProperty("port", String.valueOf(Protocol.DEFAULT_PORT)).trim()),
				Integer.parseInt(properties.getProperty("timeout", String.valueOf(Protocol.DEFAULT_TIMEOUT)).trim()),
				password == null || password.isEmpty() ? null : password,
				Integer.parseInt(properties.getProperty("database", String.valueOf(Protocol.DEFAULT_DATABASE)).trim()));
		log.info("Redis pool created for " + properties.getProperty("host", Protocol.DEFAULT_HOST));
		return new RedisManager(pool);
	}

	/**
	 * Lends a connection from the pool; the caller closes it to give it back.
	 */
	public Jedis getJedis() {
		return pool.getResource();
	}

	public Boolean isRedisConnected() {
		// The connection goes back to the pool after the ping. Any failure, such as a refused
		// connection or an exhausted pool, is logged and reported as false.
		try (Jedis jedis = pool.getResource()) {
			return "PONG".equalsIgnoreCase(jedis.ping());
		} catch (Exception e) {
			log.error("Redis ping failed", e);
			return false;
		}
	}
}
