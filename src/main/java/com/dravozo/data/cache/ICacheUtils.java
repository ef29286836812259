package com.dravozo.data.cache;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * To provide a interface to perform Cache Related Operations.
 */
public interface ICacheUtils  {

	/**
	 * To set a String in the given key.
	 * 
	 * @param key   redis key
	 * @param value redis value   
	 */
	void setString(String key, String value);

	/**
	 * To get the value of the key from redis.
	 * 
	 * @param key   redis key
	 * @return 		value
	 */
	String get(String key);

	/**
	 * To set byte array in redis.
	 * 
	 * @param key   redis key
	 * @param value byte array to store
	 */
	void setByteArray(String key, byte[] value);
	
	/**
	 * To get byte[] by key.
	 * 
	 * @param key   redis key
	 * @return value 
	 */
	byte[] getByteArray(String key);
	

    /**
     * To set a List in the given key.
     * 
     * @param key   redis key
     * @param value list of type T.
     */
	<T> void setList(String key, List<T> value);
	
	/**
     * To add set of object in the given key.
     * 
     * @param key       redis key
     * @param memberSet set of type E
     */
	<E> void addAllSet(String key, Set<E> memberSet);
	
	/**
	 * To add map in the given key.
	 * 
	 * @param key           redis key
	 * @param fieldValueMap map of type String, String.
	 */
	void addMap(String key, Map<String, String> fieldValueMap);
	
	List<String> getList(String key);
	
	String getValueFromMap(String key, String innerKey);
	
	Set<String> getMapKeys(String key);
	
	byte[] getByteArrayValueFromMap(String key, String innerKey);

	Map<String, String> getValueFromMapForList(String key, List<String> innerKeyList) ;
	
	/**
	 * Overload choice follows the static argument type: String, byte[], or else Object. A String
	 * passed through an Object variable therefore goes to the Object version.
	 */
	void addMap(String key, String innerKey, String value);

	void addMap(String key, String innerKey, byte[] value);

	void addMap(String key, String innerKey, Object value);

	Set<String> getSet(String key);

	boolean isAvailable();

	void addSet(String key, String value);
	
	boolean isGroupExists(String groupName);
	
	/**
	 * CacheHelperUtil.getProperties copies this result straight into Properties, so it must be
	 * non-null and hold no null entries.
	 */
	Map<String, String> getMap(String key);
	
	void deleteKey(String key);
	
	void deleteKeyFromMap(String key, String field);
	
	void deleteKeyFromMap(String key, Set<String> field);
	
	/**
	 * To set {@link Object} in the given key.
	 * 
	 * @param key   redis key
	 * @param value serializable object to store
	 */
	void addSerializableObject(String key, Serializable value);
	
	/**
	 * To get the value of the key from redis.
	 * 
	 * @param key   redis key
	 * @return 		value
	 */
	Object getSerializableObject(String key);
	
	void expireAt(String key, long unixTime);
	
	void expire(String key, int seconds);
	
	boolean contains(String key, String value);
	
	void deleteKeyFromSet(String key, String[] value);

	Long setStringIfKeyNotExists(byte[] key, byte[] empty);

	Long removeAndSetHashIfExistsForOverLong(String key, String field, String value, long expirySeconds);

	Long setHashIfNotExists(String sha, String field, String value, long expirySeconds);
	
	void flushAll();
	
	Boolean isRedisConnected();

}
