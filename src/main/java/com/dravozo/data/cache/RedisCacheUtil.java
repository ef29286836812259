/*
 * Wraps a Redis server, reached through Jedis connections from a RedisManager, in a cache API
 * covering strings, byte arrays, lists, sets, hashes, Java-serialized objects, expiry and
 * HSETNX-based locks. The constructor builds the manager once, and each operation borrows a Jedis
 * from it inside try-with-resources, so the connection is closed after every attempt. Most methods
 * share one retry shape: attempts continue while tries <= numRetries, only
 * JedisConnectionException is retried, and null inputs count as a finished no-op. When every
 * attempt fails, readers return their starting default and writers return silently, so the failure
 * shows only in the warn log.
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

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * The cache operations util class for redis
 */
public class RedisCacheUtil implements ICacheUtils {

	private Log log = LogFactory.getLog(RedisCacheUtil.class);

	/**
	 * Whether the Redis manager was initialized
	 */
	public boolean available = false;
	
	/**
	 * No of times connection to be retried when exception occurs
	 */
	private static int numRetries = 3;

	/**
	 * Redis connection manager
	 */
	private RedisManager manager = null;

	/**
	 * constructor, which intiliazes connection Instance
	 */
	public RedisCacheUtil(Properties properties) {
		// If createInstance throws anything, manager stays null and available stays false; callers
		// should check isAvailable() first, because every other operation dereferences manager.
		try {
			manager = RedisManager.createInstance(properties);
			available = true;
		} catch (Exception e) {
			log.error("Exception initializing Redis", e);
			available = false;
		}
	}

	/**
	 * To Store aStore String value in to Redis
	 * 
	 * @param key
	 * @param value
	 */
	@Override
	public void setString(String key, String value) {
		// With numRetries at 3, the condition tries <= numRetries allows tries 1 through 4, so a
		// lasting connection failure makes four attempts and then returns without error.
		int tries = 0;
		boolean sucess = false;

		do {
			tries++;
			try {
				// A null key or value skips the write but still sets sucess, so nothing is retried
				// or logged.
				if(key != null && value != null)
				{
					try (Jedis jedis = manager.getJedis()) {
					jedis.set(key, value);
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				// Only connection failures are caught; any other exception from Jedis reaches the
				// caller on the first attempt.
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
	}

	/**
	 * To Store aStore a byte array in to Redis
	 * 
	 * @param key
	 * @param array
	 */
	@Override
	public void setByteArray(String key, byte[] array) {
		int tries = 0;
		boolean sucess = false;

		do {
			tries++;
			try {
				if(key != null && array != null) {
					try (Jedis jedis = manager.getJedis()) {
					// key.getBytes() uses the platform default charset, and getByteArray encodes
					// the key the same way when reading it back.
					jedis.set(key.getBytes(), array);
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
	}
 
	/**
	 * To get a byte array from Redis
	 * 
	 * @param key
	 * @return
	 */
	@Override
	public byte[] getByteArray(String key) {
		int tries = 0;
		boolean sucess = false;
		// Starts as a one-byte array, which is returned for a null key or after all four attempts
		// fail; a key absent from Redis instead yields null from jedis.get.
		byte array[] = new byte[1];
		
		do {
			tries++;
			try {
				if(key != null) {
					try (Jedis jedis = manager.getJedis()) {
					array = jedis.get(key.getBytes());
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
		return array;
	}
	
	/**
	 * @param key
	 * @return
	 */
	@Override
	public String get(String key) {
		int tries = 0;
		boolean sucess = false;
		// Returns an empty string for a null key or after every attempt fails, but null when the
		// key is absent in Redis.
		String retval = new String();
		do {
			tries++;
			try {
				if(key != null)
				{
					try (Jedis jedis = manager.getJedis()) {
					retval = jedis.get(key);
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
		return retval;
	}

	/**
	 * To Store a List of objects in to Redis
	 * 
	 * @param key
	 * @param list
	 */
	@Override
	public <T> void setList(String key, List<T> list) {
		int tries = 0;
		boolean sucess = false;
		
		do {
			tries++;
			try {
				// A null or empty list writes nothing; the key itself is not checked here.
				if(list != null && list.size() > 0)
				{
					try (Jedis jedis = manager.getJedis()) {
					Pipeline p = jedis.pipelined();
					for (Object value : list) {
										
						// LPUSH adds each element at the head, so the Redis list holds them in
						// reverse order: [a, b, c] is stored as c, b, a, each as its toString()
						// text.
						p.lpush(key, value.toString());
					}
					// sync() sends all queued pushes in one round trip and waits for their
					// replies.
					p.sync();
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
	}

	/**
	 * To store a value in SET
	 * 
	 * @param key
	 * @param value
	 */
	@Override
	public void addSet(String key, String value) {
		int tries = 0;
		boolean sucess = false;
		
		do {
			tries++;
			try {
				if(key != null && value != null)
				{
					try (Jedis jedis = manager.getJedis()) {
					// Empty strings are skipped as well as nulls, so addSet(key, "") stores
					// nothing.
					if (StringUtils.isNotEmpty(key)
							&& StringUtils.isNotEmpty(value)) {
						jedis.sadd(key, value);
					}
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
	}

	/**
	 * To Store Set Object in to Redis
	 * 
	 * @param key
	 * @param set
	 */
	@Override
	public <E> void addAllSet(String key, Set<E> set) {
		int tries = 0;
		boolean sucess = false;
		do {
			tries++;
			try {
				if(key != null && set != null)
				{
					try (Jedis jedis = manager.getJedis()) {
					Pipeline p = jedis.pipelined();
					for (Object value : set) {
						// Each element is stored as its toString() text; SADD ignores members
						// already present, and an empty set sends no commands.
						p.sadd(key, value.toString());
					}
					p.sync();
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
	}

	/**
	 * To Store a Map in to Redis
	 * 
	 * @param key
	 * @param map
	 */
	@Override
	public void addMap(String key, Map<String, String> map) {
		
		int tries = 0;
		boolean sucess = false;
		do {
			tries++;
			try {
				// The isEmpty and size checks test the same condition; an empty map writes
				// nothing.
				if(key != null && map != null 
						&& !map.isEmpty() && map.size() > 0)
				{
					try (Jedis jedis = manager.getJedis()) {
					jedis.hmset(key, map);
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
	}

	/**
	 * To get List from Redis
	 * 
	 * @param key
	 */
	@Override
	public List<String> getList(String key) {

		int tries = 0;
		boolean sucess = false;
		// Stays null for a null key or when every attempt fails.
		List<String> redisList = null;
		do {
			tries++;
			try {
				if(key != null)
				{
					try (Jedis jedis = manager.getJedis()) {
					// LRANGE treats the end index as inclusive and clamps it to the last element,
					// so passing the length, one past the last index, still returns the whole
					// list; a missing key gives length 0 and an empty list.
					long lenght = jedis.llen(key.getBytes());
					redisList = jedis.lrange(key, 0, lenght);
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);

		return redisList;
	}

	/**
	 * To get Map Value from Redis for String
	 * 
	 * @param redisKey
	 * @param mapKey
	 */
	@Override
	public String getValueFromMap(String redisKey, String mapKey) {
		
		int tries = 0;
		boolean sucess = false;
		// Null for a null argument, a missing key or field, or when every attempt fails.
		String value = null;
		
		do {
			tries++;
			try {
				if(redisKey != null && mapKey != null)
				{
					try (Jedis jedis = manager.getJedis()) {
					value = jedis.hget(redisKey, mapKey);
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);

		return value;
	}

	/**
	 * Binary counterpart of getValueFromMap: HGET with both names encoded by getBytes() in the
	 * platform default charset, returning the field's raw bytes.
	 */
	@Override
	public byte[] getByteArrayValueFromMap(String redisKey, String mapKey) {
		
		int tries = 0;
		boolean sucess = false;
		// The one-byte array comes back only for a null argument or after all attempts fail; an
		// absent field gives null.
		byte value[] = new byte[1];
		
		do {
			tries++;
			try {
				if(redisKey != null && mapKey != null) {
					try (Jedis jedis = manager.getJedis()) {
					value = jedis.hget(redisKey.getBytes(), mapKey.getBytes());
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);

		return value;
	}

	/**
	 * To Store Value in to Map in Redis
	 * 
	 * @param redisKey
	 * @param mapKey
	 * @param mapValue
	 */
	@Override
	public void addMap(String redisKey, String mapKey, String mapValue) {
		
		int tries = 0;
		boolean sucess = false;
		
		do {
			tries++;
			try {
				if(redisKey != null && mapKey != null && mapValue != null  ) {
					try (Jedis jedis = manager.getJedis()) {
					jedis.hset(redisKey, mapKey, mapValue);
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
	}
	
	/**
	 * To Store Value in to Map in Redis
	 * 
	 * @param redisKey
	 * @param mapKey
	 * @param mapValue
	 */
	@Override
	public void addMap(String redisKey, String mapKey, byte[] mapValue) {
		
		int tries = 0;
		boolean sucess = false;
		
		do {
			tries++;
			try {
				if(redisKey != null && mapKey != null && mapValue != null  ) {
					try (Jedis jedis = manager.getJedis()) {
					// Stores raw bytes under byte-encoded names; getByteArrayValueFromMap reads
					// them back unchanged, while getValueFromMap would decode them as a string.
					jedis.hset(redisKey.getBytes(), mapKey.getBytes(), mapValue);
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
	}

	/**
	 * To get Set from Redis
	 * 
	 * @param redisKey
	 */
	@Override
	public Set<String> getSet(String redisKey) {

		int tries = 0;
		boolean sucess = false;
		// Empty for a null key or after every attempt fails; SMEMBERS on a missing key also
		// returns an empty set.
		Set<String> smembers = new HashSet<String>(0);
		do {
			tries++;
			try {
				if(redisKey != null)
				{
					try (Jedis jedis = manager.getJedis()) {
					smembers = jedis.smembers(redisKey);
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
		return smembers;
	}

	/**
	 * Checks whether Redis is initialized or not
	 * 
	 * @return
	 */
	@Override
	public boolean isAvailable() {
		return available;
	}

	/**
	 * Retrieve Map values for list of keys from Redis
	 * 
	 * @param redisKey
	 * @param list
	 */
	@Override
	public Map<String, String> getValueFromMapForList(String redisKey,
			List<String> list) {
		
		int tries = 0;
		boolean sucess = false;
		// Maps each requested field to its value; a field absent from the hash maps to null, and
		// duplicate names in list collapse into one entry.
		Map<String, String> map = new HashMap<String, String>(0);
		do {
			tries++;
			try {
				if(redisKey != null && list != null) {
					try (Jedis jedis = manager.getJedis()) {
					// All HGETs are queued on one pipeline and answered by a single sync(); each
					// Response holds no value until then, so values are read only after sync().
					Pipeline p = jedis.pipelined();
					Map<String, Response<String>> redisResponseMap = new HashMap<String, Response<String>>(list.size());
					
					for (String key : list) {
						Response<String> pipeString = p.hget(redisKey, key);
						redisResponseMap.put(key, pipeString);
					}
					p.sync();
					for (String key : redisResponseMap.keySet()) {
						String keyValue = redisResponseMap.get(key).get();
						map.put(key, keyValue);
					}
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
		
		return map;
	}

	/**
	 * Checks whether a key for the group exists on Redis or not.
	 * 
	 * @param redisKey
	 */
	@Override
	public boolean isGroupExists(String redisKey) {
		
		int tries = 0;
		boolean sucess = false;
		boolean isExists = false;
		
		do {
			tries++;
			try {
				if(redisKey != null) {
					try (Jedis jedis = manager.getJedis()) {
					// True for a key of any type, not only a hash.
					isExists = jedis.exists(redisKey);
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
		
		return isExists;
	}

	/**
	 * To get Group of key and value of String From Redis
	 * 
	 * @param redisKey
	 */
	@Override
	public Map<String, String> getMap(String redisKey) {

		int tries = 0;
		boolean sucess = false;
		Map<String, String> propertyMap = new HashMap<String, String>(0);
		
		do {
			tries++;
			try {
				if(redisKey != null) {
					try (Jedis jedis = manager.getJedis()) {
					// HGETALL returns every field and value; a missing key gives an empty map.
					propertyMap = jedis.hgetAll(redisKey);
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);

		return propertyMap;
	}

	/**
	 * To Store Object Value in to Map in Redis
	 * 
	 * @param redisKey
	 * @param mapKey
	 * @param value
	 */
	@Override
	public void addMap(String redisKey, String mapKey, Object value) {
		// Gson turns value into JSON text and the string overload stores it, so a null value is
		// stored as the text "null"; readers get JSON back from getValueFromMap.
		Gson gson = new Gson();
		this.addMap(redisKey, mapKey, gson.toJson(value));
	}

	/**
	 * To delete the key from Redis
	 * 
	 * @param key
	 */
	@Override
	public void deleteKey(String key) {
		
		int tries = 0;
		boolean sucess = false;
		
		do {
			tries++;
			try {
				if(key != null) {
					try (Jedis jedis = manager.getJedis()) {
					// DEL removes the key whatever its type.
					jedis.del(key);
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
	}

	/***
	 * Delete a key value from hash map
	 * 
	 * @param key
	 * @param mapKey
	 */
	@Override
	public void deleteKeyFromMap(String key, String mapKey) {
		
		int tries = 0;
		boolean sucess = false;
		
		do {
			tries++;
			try {
				if(key != null && mapKey != null) {
					try (Jedis jedis = manager.getJedis()) {
					jedis.hdel(key, mapKey);
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
	}

	/***
	 * Delete set of keys from hash map
	 * 
	 * @param key
	 * @param mapKeySet
	 */
	@Override
	public void deleteKeyFromMap(String key, Set<String> mapKeySet) {
		
		int tries = 0;
		boolean sucess = false;
		
		do {
			tries++;
			try {
				if(key != null && mapKeySet != null) {
					try (Jedis jedis = manager.getJedis()) {
					// One HDEL per field, sent together on sync(); fields already absent are
					// ignored and an empty set sends nothing.
					Pipeline p = jedis.pipelined();
					for(String mapkey : mapKeySet)
					{
						p.hdel(key, mapkey);
					}
					
					p.sync();
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
	}

	/**
	 * Retrieving map keys
	 * 
	 * @param redisKey
	 * @return
	 */
	@Override
	public Set<String> getMapKeys(String redisKey) {
		
		int tries = 0;
		boolean sucess = false;
		Set<String> hkeys = new HashSet<String>(0);
		
		do {
			tries++;
			try {
				if(redisKey != null) {
					try (Jedis jedis = manager.getJedis()) {
					// HKEYS returns field names only, empty for a missing key.
					hkeys = jedis.hkeys(redisKey);
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
		
		return hkeys;
	}

	/**
	 * To store a serializable object in to Redis
	 * 
	 * @param key
	 * @param serializableObject
	 */
	@Override
	public void addSerializableObject(String key, Serializable serializableObject) {
		
		int tries = 0;
		boolean sucess = false;
		do {
			tries++;
			try {
				// Blank keys, empty or whitespace only, are skipped here, while the reading side
				// checks only for null.
				if(StringUtils.isNotBlank(key) && serializableObject != null) 
				{
					try (Jedis jedis = manager.getJedis()) {
					// Both key and value go through Java serialization, so the Redis key is the
					// serialized form of the string rather than its text; only
					// getSerializableObject, which serializes the key the same way, finds the
					// entry.
					jedis.set(SerializationUtils.serialize(key), SerializationUtils.serialize(serializableObject));
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
	}

	/**
	 * To get a serializable object from Redis
	 * 
	 * @param key
	 */
	@Override
	public Object getSerializableObject(String key) {
		
		int tries = 0;
		boolean sucess = false;
		Object object = null;
		
		do {
			tries++;
			try {
				if(key != null)
				{
					try (Jedis jedis = manager.getJedis()) {
					// The value is fetched twice, once to test for absence and once to
					// deserialize; a missing key leaves object null, and deserializing needs the
					// stored class on the classpath.
					if(jedis.get(SerializationUtils.serialize(key)) != null)
					{
						object = SerializationUtils.deserialize(jedis.get(SerializationUtils.serialize(key)));
					}
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
		return object;
	}
	
	/**
	 * Sets an absolute expiry with EXPIREAT, where ts is a Unix time in seconds; the key is passed
	 * on without a null check.
	 */
	@Override
	public void expireAt(String key, long ts) {
		int tries = 0;
		boolean sucess = false;
		do {
			tries++;
			try {
				try (Jedis jedis = manager.getJedis()) {
				jedis.expireAt(key, ts);
				}
				
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
	}
	
	/**
	 * Sets a relative expiry of ttl seconds with EXPIRE; a key that does not exist is left
	 * untouched.
	 */
	@Override
	public void expire(String key, int ttl) {
		int tries = 0;
		boolean sucess = false;
		do {
			tries++;
			try {
				try (Jedis jedis = manager.getJedis()) {
				jedis.expire(key, ttl);
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
	}
	
	/**
	 * SISMEMBER test; false for a missing set, a null argument, or after every attempt fails.
	 */
	@Override
	public boolean contains(String setName, String setValue) {
		
		int tries = 0;
		boolean sucess = false;
		boolean isContains = false;
		
		do {
			tries++;
			try {
				if(setName != null && setValue != null)
				{
					try (Jedis jedis = manager.getJedis()) {
					isContains = jedis.sismember(setName, setValue);	
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
		return isContains;
	}

	/**
	 * mapKey is sent as SREM's member list, so every listed member leaves the set in one command.
	 */
	@Override
	public void deleteKeyFromSet(String key, String[] mapKey) {
		
		int tries = 0;
		boolean sucess = false;
		
		do {
			tries++;
			try {
				if(key != null && mapKey != null)
				{
					try (Jedis jedis = manager.getJedis()) {
					jedis.srem(key, mapKey);
					}
				}			
				
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
	}
	
	/**
	 * SETNX returns 1 when this call created the key and 0 when it already existed; null means a
	 * null argument or that every attempt failed.
	 */
	@Override
	public Long setStringIfKeyNotExists(byte[] key, byte[] value) {
		
		int tries = 0;
		Long retVal = null;
		boolean sucess = false;
		
		do {
			tries++;
			try {
				if(key != null && value != null) {
					try (Jedis jedis = manager.getJedis()) {
					retVal = jedis.setnx(key, value);
					}
				}
				
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
		
		return retVal;
	}

	/**
	 * Waits for the field through setHashIfNotExists. After each timeout it deletes the current
	 * holder's field and tries again, so it returns 1 once it has set the field itself, or null
	 * when setHashIfNotExists could not run.
	 */
	@Override
	public Long removeAndSetHashIfExistsForOverLong(String redisDBKey,
			String mapKey, String mapValue, long lockAcqiureTimeOutInMilliSeconds) {
		Long retVal = 0L;
		// Loops while setHashIfNotExists reports 0, meaning its timeout passed without this caller
		// setting the field.
		while(retVal != null && retVal == 0)
		{
			retVal = setHashIfNotExists(redisDBKey, mapKey, mapValue, lockAcqiureTimeOutInMilliSeconds);
			if(retVal != null && retVal == 0)
			{
				// With a 500 ms timeout, each round waits about 500 ms before forcing the field
				// free and trying again.
				deleteKeyFromMap(redisDBKey, mapKey);
			}
		}
		return retVal;
	}
	
	/**
	 * Acquires a hash field as a lock with HSETNX and returns 1 when this call set it, 0
	 * otherwise. A timeout of -1 waits without limit, polling every 200 ms. A timeout below -1 or a
	 * null argument skips the call, and it returns null, as when every attempt fails. For a timeout of 500 the waits are 200, 200 and 100 ms across
	 * four HSETNX attempts, and then the loop ends with 0.
	 */
	@Override
	public Long setHashIfNotExists(String redisDBKey, String mapKey, String mapValue,long lockAcquireTimeOutInMilliSeconds) {
		
		int tries = 0;
		Long retVal = null;
		boolean sucess = false;
		long retryTimeInterval = 200L;
		long sleepTimeInterval;
		long count = 0;
		do {
			tries++;
			try {
				// A timeout of -1 means wait without limit. The parameter is decremented below, so
				// if a connection failure sends the outer loop round again, the retry starts with
				// the reduced budget; once that is below -1 the retry skips HSETNX and returns the
				// last retVal.
				if(redisDBKey != null && mapKey != null && mapValue != null && lockAcquireTimeOutInMilliSeconds >= -1) {
					try (Jedis jedis = manager.getJedis()) {
					// A result of 1 means the field was free and now holds mapValue, so no waiting
					// happens.
					retVal = jedis.hsetnx(redisDBKey, mapKey, mapValue);
					if(retVal == 0)
					{
						if(lockAcquireTimeOutInMilliSeconds != -1)
						{
							// Wait slices are capped at 200 ms, and the timeout argument serves as
							// the remaining budget.
							sleepTimeInterval = Math.min(retryTimeInterval, lockAcquireTimeOutInMilliSeconds);
							// The loop runs while the slice is zero or more, so a timeout of 0
							// still gets a second HSETNX with a zero sleep before the budget drops
							// to -200 and the loop ends with 0.
							while(sleepTimeInterval >= 0)
							{
								retVal = jedis.hsetnx(redisDBKey, mapKey, mapValue);
								if(retVal == 1)
								{
									break;
								}
								try {
									// An interrupt is logged and the wait goes on with the next
									// slice.
									Thread.sleep(sleepTimeInterval);
								} catch (InterruptedException e) {
									log.error("Interrupted while sleeping in setHashIfNotExists", e);
								}
								// A full 200 ms is subtracted even when the last sleep was
								// shorter, which pushes the final budget below zero and ends the
								// loop.
								lockAcquireTimeOutInMilliSeconds = lockAcquireTimeOutInMilliSeconds - retryTimeInterval;
								sleepTimeInterval = Math.min(retryTimeInterval, lockAcquireTimeOutInMilliSeconds);
								if(log.isInfoEnabled())
									log.info("Couldn't able to acquire lock for retry count of :"+count++);
							}
						} else
						{
							// Polls every 200 ms for as long as the field stays held, returning
							// only once HSETNX reports 1.
							while(retVal != 1)
							{
								retVal = jedis.hsetnx(redisDBKey, mapKey, mapValue);
								if(retVal == 1)
								{
									break;
								}
								try {
									Thread.sleep(retryTimeInterval);
								} catch (InterruptedException e) {
									log.error("Interrupted while sleeping in setHashIfNotExists", e);
								}
								if(log.isInfoEnabled())
									log.info("Couldn't able to acquire lock for retry count of :"+count++);
							}
						}
					}
					}
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);
		return retVal;
	}
	
	/**
	 * To remove all the values from DB
	 */
	@Override
	public void flushAll() {
		
		int tries = 0;
		boolean sucess = false;
		
		do {
			tries++;
			try {
				try (Jedis jedis = manager.getJedis()) {
				// FLUSHALL deletes every key in every database of the server, not just keys this
				// class wrote.
				jedis.flushAll();
				}
				sucess = true;
			} catch (JedisConnectionException e) {
				log.warn("Jedis connection failed, retrying..." + tries);
			}
		} while (!sucess && tries <= numRetries);	
	}
	
	@Override
	public Boolean isRedisConnected() {
		
		// Asks the manager up to four times back to back, with no pause, stopping as soon as it
		// reports connected; no exception is caught here.
		int tries = 0;
		Boolean isConnected = true;
		
		do {
			tries++;
			log.info("Checking Redis Connection");
			isConnected = manager.isRedisConnected();	
			if (isConnected.equals(true)) {
				log.info("Redis is connected");
			}
			else {
				log.error("Redis is not connected");
			}
		} while (!isConnected && tries <= numRetries);	
		
		return isConnected;
	}

}
