package com.dravozo.data.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CacheHelperUtil {
	
    /**
     * Helper method to store Map in Cache.
     *  
     * @param cache @link{ICacheUtils}
     * @param key   Redis key
     * @param map   Map of Generic Type
     */ 
	public static <T> void addMap(ICacheUtils cache, String key, Map<String,T> map) {
		Map<String,String> newMap = new HashMap<String, String>();
		for(Map.Entry<String,T> eachEntry : map.entrySet()) {
			// A null map value throws NullPointerException here. Strings are stored as-is, and
			// everything else is stored as its JSON form.
			if(String.class.isAssignableFrom(eachEntry.getValue().getClass())) {
				newMap.put(eachEntry.getKey(), String.valueOf(eachEntry.getValue()));
			} else {
				newMap.put(eachEntry.getKey(), JsonUtils.toJson(eachEntry.getValue()));
			}
		}
		// The cache only receives String to String entries.
		cache.addMap(key, newMap);
	}
	
    /**
     * Helper method to store Properties in Cache.
     *  
     * @param cache @link{ICacheUtils}
     * @param key   Redis key
     * @param prop  Properties to store
     * @see {@link java.util.Properties}
     */ 
    public static void addProperties(ICacheUtils cache, String key, Properties prop) {
                    Map<String, String> newMap = new HashMap<String, String>();
                    for (Object propertyName : prop.keySet()) {
                                    // getProperty returns null for entries whose value is not a
                                    // String. Those keys are stored with a null value.
                                    newMap.put(propertyName.toString(), prop.getProperty(propertyName.toString()));
                    }
                    cache.addMap(key, newMap);
    }
    
    /**
     * Helper method to retrieve Properties From Cache.
     * 
     * @param cache @link{ICacheUtils}
     * @param redisKey  Redis Key
     * @return {@link Properties}
     */
    public static Properties getProperties(ICacheUtils cache, String redisKey) {
                    Map<String, String> propertyMap = cache.getMap(redisKey);
                    Properties properties = new Properties();
                    // putAll on Properties rejects null keys and values. A null map from getMap,
                    // or one holding nulls, throws NullPointerException.
                    properties.putAll(propertyMap);
                    return properties;
    }

}
