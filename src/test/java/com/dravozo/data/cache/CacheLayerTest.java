package com.dravozo.data.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.brineno.spring.boot.security.saml.web.TestHome;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The cache layer as the program starts it, RedisCacheFactory over saml-redis.properties, against
 * the real Redis: a single node, and the three-node cluster that .ci/run starts on ports 7000-7002.
 */
class CacheLayerTest {

	@BeforeAll
	static void home() {
		TestHome.init();
	}

	@Test
	void singleNode() throws Exception {
		ICacheUtils cache = RedisCacheFactory.createInstance();
		assertTrue(cache instanceof RedisCacheUtil);
		assertTrue(cache == RedisCacheFactory.getInstance());
		assertTrue(cache.isRedisConnected());
		mapsAndProperties(cache);
	}

	@Test
	void cluster() throws Exception {
		boolean reachable;
		try (Socket socket = new Socket("localhost", 7000)) {
			reachable = true;
		} catch (Exception e) {
			reachable = false;
		}
		assumeTrue(reachable, "no Redis cluster on localhost:7000");
		Properties properties = RedisCacheFactory.readProperties();
		properties.setProperty("redis.cluster.enabled", "true");
		try {
			ICacheUtils cache = RedisCacheFactory.createInstance();
			assertTrue(cache instanceof RedisClusterCacheUtil);
			assertTrue(cache.isRedisConnected());
			mapsAndProperties(cache);
		} finally {
			properties.setProperty("redis.cluster.enabled", "false");
			RedisCacheFactory.createInstance();
		}
	}

	@Test
	void propertiesFromTheClasspathWhenTheFileIsMissing() throws Exception {
		Field field = RedisCacheFactory.class.getDeclaredField("properties");
		field.setAccessible(true);
		Object loaded = field.get(null);
		field.set(null, null);
		try {
			assertEquals("jedis", RedisCacheFactory.readProperties("META-INF/maven/redis.clients/jedis/pom.properties").getProperty("artifactId"));
		} finally {
			field.set(null, loaded);
		}
	}

	/**
	 * A server that drops every connection, and a cluster client that could not be built: the
	 * retries give their connections back and end, and the checks report not connected.
	 */
	@Test
	void unreachableServers() throws Exception {
		try (ServerSocket dead = new ServerSocket(0)) {
			Thread dropper = new Thread(() -> {
				while (!dead.isClosed()) {
					try {
						dead.accept().close();
					} catch (Exception e) {
					}
				}
			});
			dropper.setDaemon(true);
			dropper.start();
			Properties properties = new Properties();
			properties.setProperty("port", String.valueOf(dead.getLocalPort()));
			ICacheUtils cache = new RedisCacheUtil(properties);
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
				for (int i = 0; i < 3; i++) {
					cache.setString("key", "value");
				}
				assertNull(cache.removeAndSetHashIfExistsForOverLong("lock", "field", "value", 0));
				assertNull(cache.removeAndSetHashIfExistsForOverLong(null, "field", "value", 0));
			});
		}
		Properties properties = new Properties();
		properties.setProperty("redis.cluster.nodes", "localhost");
		assertFalse(new RedisClusterCacheUtil(properties).isRedisConnected());
	}

	private static void mapsAndProperties(ICacheUtils cache) {
		String key = "cache-test-" + UUID.randomUUID();
		cache.addMap(key, "sid_dummy", "dummy-1");
		assertEquals("dummy-1", cache.getValueFromMap(key, "sid_dummy"));
		cache.deleteKeyFromMap(key, "sid_dummy");
		assertNull(cache.getValueFromMap(key, "sid_dummy"));

		Properties properties = new Properties();
		properties.setProperty("tenants", "acme,globex");
		properties.setProperty("acme.metaType", "F");
		CacheHelperUtil.addProperties(cache, key + "-properties", properties);
		assertEquals(properties, CacheHelperUtil.getProperties(cache, key + "-properties"));

		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("text", "plain");
		map.put("list", Arrays.asList(1, 2));
		CacheHelperUtil.addMap(cache, key + "-map", map);
		assertEquals("plain", cache.getValueFromMap(key + "-map", "text"));
		assertEquals("[1,2]", cache.getValueFromMap(key + "-map", "list"));

		cache.deleteKey(key + "-properties");
		cache.deleteKey(key + "-map");
		assertTrue(cache.getMap(key + "-map").isEmpty());
	}
}
