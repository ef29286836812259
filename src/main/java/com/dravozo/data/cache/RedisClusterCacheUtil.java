/*
 * Caches strings, byte arrays, lists, sets, hashes and Java-serialized objects in a Redis cluster,
 * using the JedisCluster from clusterManager, which the constructor builds from the given
 * properties. Every operation runs its commands inside the same retry loop. On any exception it
 * logs a warning, waitforFailover sleeps four seconds, and the whole operation starts over. After
 * the last attempt it gives up without throwing. A read then returns the value it started with,
 * such as an empty string, an empty set, a one-byte array or null. setHashIfNotExists and
 * removeAndSetHashIfExistsForOverLong build a hash-field claim on hsetnx with timed polling.
 */
package com.dravozo.data.cache;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.JedisCluster;

public class RedisClusterCacheUtil implements ICacheUtils {

	private Log log = LogFactory.getLog(RedisClusterCacheUtil.class);
	/**
	 * Set once by the constructor and read through isAvailable. It is true only when the cluster
	 * manager was created.
	 */
	public boolean available = false;
	/**
	 * tries counts from 1 and each loop continues while tries <= numRetries, so 30 allows 31
	 * attempts. With four seconds of sleep after each failure, an unreachable cluster holds a
	 * caller for about 124 seconds. The field is static, so all instances share it.
	 */
	private static int numRetries = 30;
	private RedisClusterManager clusterManager = null;


	public RedisClusterCacheUtil(Properties redisProperties) {
		try {
			// If createInstance throws, clusterManager stays null and available is false. Later
			// calls with non-null arguments then throw inside their try blocks and go through the
			// full retry loop.
			clusterManager = RedisClusterManager.createInstance(redisProperties);
			available = true;
		} catch (Exception e) {
			log.error("Exception initializing Redis", e);
			available = false;
		}
	}

	public void setString(String key, String value) {
		int tries = 0;
		boolean sucess = false;
		do {
			tries++;
			try {
				// A null key or value writes nothing but still counts as success, so it is never
				// retried. The other methods follow the same pattern.
				if (key != null && value != null) {
					clusterManager.getJedis().set(key, value);
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
	}

	public void setByteArray(String key, byte[] array) {
		int tries = 0;
		boolean sucess = false;
		do {
			tries++;
			try {
				if (key != null && array != null) {

					clusterManager.getJedis().set(key.getBytes(), array);
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
	}

	public byte[] getByteArray(String key) {
		int tries = 0;
		boolean sucess = false;
		// This array is returned only for a null key or after every attempt fails. For an absent
		// key, Jedis returns null, which replaces it.
		byte[] array = new byte[1];
		do {
			tries++;
			try {
				if (key != null) {
					array = clusterManager.getJedis().get(key.getBytes());
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
		return array;
	}

	public String get(String key) {
		int tries = 0;
		boolean sucess = false;
		// For an absent key, Jedis returns null. This empty string comes back only for a null key
		// or after every attempt fails.
		String retval = new String();
		do {
			tries++;
			try {
				if (key != null) {
					retval = clusterManager.getJedis().get(key);
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
		return retval;
	}

	public <T> void setList(String key, List<T> list) {
		int tries = 0;
		boolean sucess = false;
		do {
			tries++;
			try {
				// An empty or null list writes nothing. lpush puts each element's toString() at
				// the head, so [a, b, c] is stored, and later read by getList, as c, b, a. The
				// elements are added to any list already at the key.
				if (list != null && list.size() > 0) {

					JedisCluster jedisCluster = clusterManager.getJedis();
					for (T t : list) {
						jedisCluster.lpush(key, t.toString());
					}

				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
	}

	public void addSet(String key, String value) {
		int tries = 0;
		boolean sucess = false;
		do {
			tries++;
			try {
				// Empty strings are rejected as well as nulls.
				if (key != null && value != null&&StringUtils.isNotEmpty(key) &&StringUtils.isNotEmpty(value)) {
					clusterManager.getJedis().sadd(key, value);
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
	}

	public <E> void addAllSet(String key, Set<E> set) {
		int tries = 0;
		boolean sucess = false;
		do {
			tries++;
			try {
				// Each member is sent in its own sadd as toString(). An empty set sends nothing.
				if (key != null && set != null) {
					JedisCluster jedisCluster = clusterManager.getJedis();
					for (E e : set) {
						jedisCluster.sadd(key, e.toString());
					}

				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
	}

	public void addMap(String key, Map<String, String> map) {
		int tries = 0;
		boolean sucess = false;
		do {
			tries++;
			try {
				// hmset merges these fields into the hash, overwriting fields with the same name
				// and leaving the others in place.
				if (key != null && map != null && !map.isEmpty() && map.size() > 0) {

					clusterManager.getJedis().hmset(key, map);
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
	}

	public List<String> getList(String key) {
		int tries = 0;
		boolean sucess = false;
		// Stays null for a null key or after every attempt fails.
		List<String> redisList = null;
		do {
			tries++;
			try {
				if (key != null) {
					JedisCluster jedisCluster = clusterManager.getJedis();
					long lenght = jedisCluster.llen(key.getBytes());
					// Redis treats the stop index as inclusive and clamps it, so passing the
					// length (one past the last index) returns the whole list. For a length of 3,
					// the range 0..3 yields 3 elements. A missing key gives length 0 and an empty
					// list.
					redisList = jedisCluster.lrange(key, 0, lenght);
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
		return redisList;
	}

	public String getValueFromMap(String redisKey, String mapKey) {
		int tries = 0;
		boolean sucess = false;
		String value = null;
		do {
			tries++;
			try {
				if (redisKey != null && mapKey != null) {
					// hget returns null when the hash or the field is absent.
					value = clusterManager.getJedis().hget(redisKey, mapKey);
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
		return value;
	}

	public byte[] getByteArrayValueFromMap(String redisKey, String mapKey) {
		int tries = 0;
		boolean sucess = false;
		byte[] value = new byte[1];
		do {
			tries++;
			try {
				if (redisKey != null && mapKey != null) {
					value = clusterManager.getJedis().hget(redisKey.getBytes(), mapKey.getBytes());
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
		return value;
	}

	public void addMap(String redisKey, String mapKey, String mapValue) {
		int tries = 0;
		boolean sucess = false;
		do {
			tries++;
			try {
				if (redisKey != null && mapKey != null && mapValue != null) {
					// hset overwrites an existing field of the same name.
					clusterManager.getJedis().hset(redisKey, mapKey, mapValue);
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
	}

	public void addMap(String redisKey, String mapKey, byte[] mapValue) {
		int tries = 0;
		boolean sucess = false;
		do {
			tries++;
			try {
				if (redisKey != null && mapKey != null && mapValue != null) {
					clusterManager.getJedis().hset(redisKey.getBytes(), mapKey.getBytes(), mapValue);
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
	}

	public Set<String> getSet(String redisKey) {
		int tries = 0;
		boolean sucess = false;
		Set<String> smembers = new HashSet<String>(0);
		do {
			tries++;
			try {
				if (redisKey != null) {
					smembers = clusterManager.getJedis().smembers(redisKey);
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
		return smembers;
	}

	public boolean isAvailable() {
		return this.available;
	}

	public Map<String, String> getValueFromMapForList(String redisKey, List<String> list) {
		int tries = 0;
		boolean sucess = false;
		// Every requested key is put in the result, mapped to null when the hash lacks that field.
		// Duplicate keys in list collapse into one entry.
		Map<String, String> map = new HashMap<String, String>(0);
		do {
			tries++;
			try {
				if (redisKey != null && list != null) {
					JedisCluster jedisCluster = clusterManager.getJedis();
					for (String key : list) {
						map.put(key, jedisCluster.hget(redisKey, key));
					}
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
		return map;
	}

	public boolean isGroupExists(String redisKey) {
		int tries = 0;
		boolean sucess = false;
		boolean isExists = false;
		do {
			tries++;
			try {
				if (redisKey != null) {
					// exists is true for a key of any Redis type, not only hashes.
					isExists = clusterManager.getJedis().exists(redisKey);
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
		return isExists;
	}

	public Map<String, String> getMap(String redisKey) {
		int tries = 0;
		boolean sucess = false;
		Map<String, String> propertyMap = new HashMap<String, String>(0);
		do {
			tries++;
			try {
				if (redisKey != null) {
					// A missing hash comes back from hgetAll as an empty map.
					propertyMap = clusterManager.getJedis().hgetAll(redisKey);
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
		return propertyMap;
	}

	public void addMap(String redisKey, String mapKey, Object value) {
		Gson gson = new Gson();
		// gson.toJson returns a String, so this call resolves to the String overload of addMap and
		// stores JSON text in the field. A null value is stored as the text null.
		this.addMap(redisKey, mapKey, gson.toJson(value));
	}

	public void deleteKey(String key) {
		int tries = 0;
		boolean sucess = false;
		do {
			tries++;
			try {
				if (key != null) {
					clusterManager.getJedis().del(key);
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
	}

	public void deleteKeyFromMap(String key, String mapKey) {
		int tries = 0;
		boolean sucess = false;
		do {
			tries++;
			try {
				if (key != null && mapKey != null) {
					clusterManager.getJedis().hdel(key, mapKey);
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
	}

	public void deleteKeyFromMap(String key, Set<String> mapKeySet) {
		int tries = 0;
		boolean sucess = false;
		do {
			tries++;
			try {
				if (key != null && mapKeySet != null) {
					JedisCluster jedisCluster = clusterManager.getJedis();
					for (String mapkey : mapKeySet) {
						jedisCluster.hdel(key, mapkey);
					}

				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
	}

	public Set<String> getMapKeys(String redisKey) {
		int tries = 0;
		boolean sucess = false;
		Set<String> hkeys = new HashSet<String>(0);
		do {
			tries++;
			try {
				if (redisKey != null) {
					hkeys = clusterManager.getJedis().hkeys(redisKey);
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
		return hkeys;
	}

	public void addSerializableObject(String key, Serializable serializableObject) {
		int tries = 0;
		boolean sucess = false;
		do {
			tries++;
			try {
				if (StringUtils.isNotBlank(key) && serializableObject != null) {
					// Both key and value go through Java serialization, so the stored key bytes
					// differ from the ones setString would use for the same string. Read these
					// entries only through getSerializableObject, which serializes the key the
					// same way. Blank keys are skipped.
					this.clusterManager.getJedis().set(SerializationUtils.serialize(key), SerializationUtils.serialize(serializableObject));
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
	}

	public Object getSerializableObject(String key) {
		int tries = 0;
		boolean sucess = false;
		Object object = null;
		do {
			tries++;
			try {
				if (key != null) {
					byte[] bytes = clusterManager.getJedis().get(SerializationUtils.serialize(key));
					// A missing key leaves object null. A deserialization error is caught like a
					// connection error and retried.
					if (bytes != null) {
						object = SerializationUtils.deserialize(bytes);
					}
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);

		return object;
	}

	public void expireAt(String key, long ts) {

		int tries = 0;
		boolean sucess = false;
		do {
			tries++;
			try {
				// ts is an absolute Unix time in seconds, as EXPIREAT takes it. A time already
				// past removes the key.
				clusterManager.getJedis().expireAt(key, ts);
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
	}

	public void expire(String key, int ttl) {

		int tries = 0;
		boolean sucess = false;
		do {
			tries++;
			try {
				// ttl is a number of seconds from now.
				clusterManager.getJedis().expire(key, ttl);
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
	}

	public boolean contains(String setName, String setValue) {
		int tries = 0;
		boolean sucess = false;
		boolean isContains = false;

		do {

			tries++;
			try {
				if (setName != null && setValue != null) {
					isContains = clusterManager.getJedis().sismember(setName, setValue);

				}
				sucess = true;

			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);

		return isContains;
	}

	public void deleteKeyFromSet(String key, String[] mapKey) {
		int tries = 0;
		boolean sucess = false;
		do {
			tries++;
			try {
				if (key != null && mapKey != null) {
					// srem removes all given members in one command and ignores members that are
					// not in the set.
					clusterManager.getJedis().srem(key, mapKey);
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);
	}

	private void waitforFailover() {
		try {
			// An interrupt restores the flag, which makes each later Thread.sleep throw at once.
			// After an interrupt, the remaining retries run with no delay.
			Thread.sleep(4000);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	public Long setStringIfKeyNotExists(byte[] key, byte[] value) {

		int tries = 0;
		Long retVal = null;
		boolean sucess = false;
		do {
			tries++;
			try {
				if (key != null && value != null) {
					// setnx returns 1 when it wrote the key and 0 when the key already existed.
					// retVal stays null if an argument is null or every attempt fails.
					retVal = clusterManager.getJedis().setnx(key, value);
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);

		return retVal;
	}

	/**
	 * Loops until the field is written by this call and returns 1, or returns null when
	 * setHashIfNotExists could not run. After each failed timed wait it
	 * deletes whatever field is there, so the next hsetnx can take it over.
	 */
	public Long removeAndSetHashIfExistsForOverLong(String redisDBKey, String mapKey, String mapValue,
			long lockAcqiureTimeOutInMilliSeconds) {

		Long retVal = 0L;

		// retVal starts at 0 only to enter the loop. With a timeout of -1, setHashIfNotExists
		// never returns 0, so the loop makes a single pass.
		while (retVal != null && retVal == 0) {
			retVal = this.setHashIfNotExists(redisDBKey, mapKey, mapValue, lockAcqiureTimeOutInMilliSeconds);
			if (retVal != null && retVal == 0) {
				// Removing the field lets the next hsetnx succeed, unless another client writes
				// the field first.
				this.deleteKeyFromMap(redisDBKey, mapKey);
			}
		}

		return retVal;

	}

	/**
	 * hsetnx returns 1 if it wrote the field and 0 if the field already existed. A timeout of -1
	 * waits with no limit. Anything below -1, or a null argument, skips the call and returns null,
	 * as when every attempt fails. A timeout of 500 sleeps
	 * 200, 200, then 100 ms with one attempt before each sleep, then gives up with 0. A timeout of
	 * 0 makes one extra attempt with a zero sleep.
	 */
	public Long setHashIfNotExists(String redisDBKey, String mapKey, String mapValue,
			long lockAcquireTimeOutInMilliSeconds) {

		int tries = 0;
		Long retVal = null;
		boolean sucess = false;
		long retryTimeInterval = 200L;
		long count = 0L;

		do {
			tries++;
			try {
				if (redisDBKey != null && mapKey != null && mapValue != null
						&& lockAcquireTimeOutInMilliSeconds >= -1) {
					JedisCluster jedis = clusterManager.getJedis();
					retVal = jedis.hsetnx(redisDBKey, mapKey, mapValue);
					if (retVal == 0) {
						if (lockAcquireTimeOutInMilliSeconds != -1) {
							// The first poll sleeps at most the full timeout. For a timeout of
							// 150, it sleeps 150 ms, the budget drops to -50, and the loop ends
							// with 0.
							long sleepTimeInterval = Math.min(retryTimeInterval, lockAcquireTimeOutInMilliSeconds);
							while (sleepTimeInterval >= 0) {
								retVal = jedis.hsetnx(redisDBKey, mapKey, mapValue);
								if (retVal == 1) {
									break;
								}
								try {
									Thread.sleep(sleepTimeInterval);
								} catch (InterruptedException e) {
									log.error("Interrupted while sleeping in setHashIfNotExists", e);
								}
								
								// The parameter itself is reduced. If a connection error then
								// forces an outer retry, that retry starts with only the budget
								// left.
								lockAcquireTimeOutInMilliSeconds -= retryTimeInterval;
								sleepTimeInterval = Math.min(retryTimeInterval, lockAcquireTimeOutInMilliSeconds);
								if (log.isInfoEnabled()) {
									// count++ is post-increment, so the first message reports 0.
									log.info("Couldn't able to acquire lock for retry count of :" + (count++));
								}
							}
						} else {
							// With no limit, only a successful hsetnx or an exception leaves this
							// loop.
							while (true) {
								retVal = jedis.hsetnx(redisDBKey, mapKey, mapValue);
								if (retVal == 1) {
									break;
								}
								try {
									Thread.sleep(retryTimeInterval);
								} catch (InterruptedException e) {
									log.error("Interrupted while sleeping in setHashIfNotExists", e);
								}
								if (log.isInfoEnabled()) {
									log.info("Couldn't able to acquire lock for retry count of :" + (count++));
								}
							}
						}
					}
				}
				sucess = true;
			} catch (Exception ex) {
				log.warn("Jedis connection failed, retrying..." + tries);
				waitforFailover();
			}
		} while (!sucess && tries <= numRetries);

		return retVal;
	}

	public void flushAll() {
		// It is cluster should be handled manually
		log.info("Redis cluster enabled. So, need to flush all nodes manually !!");
	}

	public Boolean isRedisConnected() {
		int tries = 0;
		Boolean isConnected = true;
		// Rechecks up to 31 times with no pause between checks and stops at the first success.
		do {
			tries++;
			log.info("Checking Redis Cluster Connection");
			// A null clusterManager, left by a failed constructor, counts as disconnected.
			isConnected = clusterManager != null && clusterManager.isRedisConnected();
			if (!isConnected.equals(true)) {
				log.error("Redis is not connected");
			}else{
				log.info("Redis is connected");
			}
        } while (!isConnected && tries <= numRetries);
        return isConnected;
    }

}
