package com.dravozo.data.cache;

import com.dravozo.enviroinment.utils.CommonConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RedisCacheFactory is a static class provides the methods to get {@link ICacheUtils} object on demand.
 *
 */
public class RedisCacheFactory {

    private static Log log = LogFactory.getLog(RedisCacheFactory.class);

    /**
     * Loaded once and reused. readProperties reloads only when this is null or empty.
     */
    private static Properties properties; 

    /**
     * Stays null, or keeps the previous instance, until createInstance reads non-empty properties.
     */
    protected static ICacheUtils cache;

    /**
     * Create a new {@link ICacheUtils} object on demand based on the redis configuration properties. 
     * Properties File : saml-redis.properties
     * 
     * <ul>
     * <li>Returns <code>RedisClusterCacheUtil</code> object if 
     * <code>redis.cluster.enabled=true</code> in the properties file,</li>
     * <li>Returns <code>RedisCacheUtil</code> object by default.</li>
     * </ul> 
     * 
     * @return {@link ICacheUtils}
     */
    public synchronized static ICacheUtils createInstance() throws Exception{
        try {
            properties = readProperties();
            if (properties != null && !properties.isEmpty()) {
                // Only "true" in any case enables cluster mode. Any other value, or a missing key,
                // selects the single-node client.
                boolean isClusterModel = Boolean.valueOf(properties.getProperty("redis.cluster.enabled", "false"));
                if (!isClusterModel) {
                    cache = new RedisCacheUtil(properties);
                } else {
                    cache = new RedisClusterCacheUtil(properties);
                }
            }
        } catch (Exception e) {
            log.error("Error occurred getting the Redis Cache", e);
            // The cause is wrapped, so callers see a plain Exception whose cause holds the
            // original error.
            throw new Exception(e);
        }
        
        return cache;
    }
    
    /**
     * Returns the existing object.
     * @return {@link ICacheUtils}.
     */
    public synchronized static ICacheUtils getInstance() {
    	// Returns null until createInstance has succeeded at least once.
    	return cache;
    }
    
    /**
     * Reads the redis-properties from the default property source, saml-redis.properties
     * 
     * @return {@link Properties}
     */
    public static Properties readProperties() {
        return readProperties("saml-redis.properties");
    }

    /**
     * Used to read the redis.properties from the custom home or the classpath.
     * 
     * @param propertySourceName name of the properties file
     * @return {@link Properties}
     */
    public static Properties readProperties(String propertySourceName) {
        InputStream resourceStream = null;
        try {
            // Once properties are loaded, the name argument is ignored and the cached set is
            // returned.
            if (properties == null || properties.isEmpty()) {
                properties = new Properties();
                // A null or empty name falls back to "redis.properties" under CONFIG_PATH. For
                // example "saml-redis.properties" resolves to CONFIG_PATH + separator +
                // "saml-redis.properties".
                String filePath = CommonConstant.CONFIG_PATH.concat(File.separator)
                                .concat(((propertySourceName != null) && (!"".equals(propertySourceName))) ? propertySourceName : "redis.properties");
                log.info("Redis property location :" + filePath);
                File file = new File(filePath);
                // The classpath lookup runs when the file is missing or holds no keys.
                if (file.exists()) {
                    try (InputStream ips = new FileInputStream(file)) {
                        properties.load(ips);
                    }
                }
                log.info("Redis property keys :" + properties.stringPropertyNames());
                if (properties.isEmpty()) {
                    String resourceName = propertySourceName; // Could also be a resource path
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    try{
                    // The classpath lookup uses the name as passed, without the "redis.properties"
                    // fallback.
                    resourceStream = loader.getResourceAsStream(resourceName);
                    try {
                        // When the resource is not found, the stream is null, load throws, and the
                        // catch below logs it.
                        properties.load(resourceStream);
                        log.info("Redis properties Loaded successfully ");
                    }
                    finally{
                        if(resourceStream != null){
                            resourceStream.close();
                        }
                    }
                    }
                    catch(Exception e){
                    	log.error("Unable to read the Redis properties file..", e);
                    }
                	
                }

            }
        } catch (Exception e) {
            log.error("Unable to read the Redis properties..", e);
        }
        // Never null past this point, but it may be empty when nothing could be read.
        return properties;
    }
}
