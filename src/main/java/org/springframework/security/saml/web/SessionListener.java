package org.springframework.security.saml.web;

import com.dravozo.data.cache.ICacheUtils;
import com.dravozo.data.cache.RedisCacheFactory;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener to monitor lifecycle of HttpSession instances.
 */
public class SessionListener implements HttpSessionListener {

	private static final Logger log = LoggerFactory.getLogger(SessionListener.class);

	private static ICacheUtils cacheUtils;

	public void sessionCreated(HttpSessionEvent se) {
	}

	/**
	 * Removes the session's token entries from the cache when the session is destroyed
	 */
	public void sessionDestroyed(HttpSessionEvent se) {
		try {
			String mapName = "SERVICE_PROVIDER_TOKEN_MAP";
			String dummy = null;
			String sid = se.getSession().getId();
			/**
			 * intilize the redis cache
			 */
			if (cacheUtils == null) {
				cacheUtils = RedisCacheFactory.getInstance();

			}

			if (cacheUtils != null && cacheUtils.isRedisConnected() && cacheUtils.getValueFromMap(mapName, sid+"_dummy") != null) {
				dummy = cacheUtils.getValueFromMap(mapName, sid+"_dummy");
				log.info("before dummy removal: {} ",dummy);

				/**
				 * delete the session's entries from the cache
				 */
				cacheUtils.deleteKeyFromMap(mapName, sid+"_dummy");	
				cacheUtils.deleteKeyFromMap(mapName, sid+"_actual");	
				cacheUtils.deleteKeyFromMap(mapName, sid+"_additionalToken");
				cacheUtils.deleteKeyFromMap(mapName, dummy);	
				log.info("after dummy removal: {}",dummy);
			}


		} catch (Exception e) {
			log.error("Error occurred (sessionDestroyed) ", e);
		}
	}

}
