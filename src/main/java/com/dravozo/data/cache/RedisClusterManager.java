/*
 * Wraps one JedisCluster client built from properties. createInstance parses the node list, the
 * timeout and the password. Callers run commands through getJedis, and isRedisConnected serves as
 * a health check that pings the nodes one at a time.
 */
package com.dravozo.data.cache;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * Redis cluster client, built from the comma separated host:port list in redis.cluster.nodes of
 * saml-redis.properties (with timeout and password as for a single node).
 */
public class RedisClusterManager {

	private static Log log = LogFactory.getLog(RedisClusterManager.class);

	private final JedisCluster cluster;

	private RedisClusterManager(JedisCluster cluster) {
		this.cluster = cluster;
	}

	public static RedisClusterManager createInstance(Properties properties) {
		Set<HostAndPort> nodes = new HashSet<HostAndPort>();
		// Blank entries are skipped and the set drops repeats, so "a:1,,a:1,b:2," yields two
		// nodes, and a missing property yields an empty set.
		for (String node : properties.getProperty("redis.cluster.nodes", "").split(",")) {
			if (!node.trim().isEmpty()) {
				nodes.add(HostAndPort.from(node.trim()));
			}
		}
		// The same timeout is used for connecting and for reading, and 5 is the number of attempts
		// per command. An empty password is passed as null, so no AUTH is sent.
		int timeout = Integer.parseInt(properties.getProperty("timeout", String.valueOf(Protocol.DEFAULT_TIMEOUT)).trim());
		String password = properties.getProperty("password");
		log.info("Redis cluster nodes : " + nodes);
		return new RedisClusterManager(new JedisCluster(nodes, timeout, timeout, 5,
				password == null || password.isEmpty() ? null : password, new JedisPoolConfig()));
	}

	public JedisCluster getJedis() {
		return cluster;
	}

	public Boolean isRedisConnected() {
		try {
			Map<String, JedisPool> nodes = cluster.getClusterNodes();
			for (JedisPool pool : nodes.values()) {
				// try-with-resources returns each borrowed connection to its node's pool even when
				// ping throws.
				try (Jedis jedis = pool.getResource()) {
					if ("PONG".equalsIgnoreCase(jedis.ping())) {
						// One node answering PONG is enough. A node that fails is logged and the
						// next one is tried, and false comes back only when none answers or the
						// node map cannot be read.
						return true;
					}
				} catch (Exception e) {
					log.warn("Redis cluster node did not answer", e);
				}
			}
		} catch (Exception e) {
			log.error("Redis cluster check failed", e);
		}
		return false;
	}
}
