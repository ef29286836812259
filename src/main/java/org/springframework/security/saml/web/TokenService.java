/*
 * Exchanges a one-use token for an actual token stored in Redis under a session id, replacing the
 * spent token with a fresh one on each call. The endpoint wraps the synchronized lookup and turns
 * any exception into "BLANK".
 */
package org.springframework.security.saml.web;

import com.dravozo.data.cache.ICacheUtils;
import com.dravozo.data.cache.RedisCacheFactory;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/saml/web/tokenservice")
public class TokenService {
	
	/**
	 * logger
	 */
	protected final Log logger = LogFactory.getLog(getClass());

	private ICacheUtils cacheUtils;
	
	/**
	 * The cache handle is fetched once at construction and reused by every request.
	 */
	public TokenService() {
		cacheUtils = RedisCacheFactory.getInstance();
	}
	
	@RequestMapping(value = "/getToken", method = RequestMethod.POST)
	@ResponseBody
	public String getActualToken(@RequestParam("token") String token) {
		try {
			 return getToken(token);
		} catch(Exception e) {
			logger.error("Error occurred", e);
		}
		return "BLANK";
		
	}
	
	
	/**
	 * One map holds token to sid, sid_actual to the actual token, sid_dummy to the latest dummy,
	 * and dummy to sid. "BLANK" is returned when Redis is down, the token is unknown, or no actual
	 * value is stored.
	 */
	private synchronized String getToken(String token) throws Exception {

		logger.info("passed token received");
		String mapName = "SERVICE_PROVIDER_TOKEN_MAP";
		String actual = null;
		
		String sid = cacheUtils.isRedisConnected() ? cacheUtils.getValueFromMap(mapName, token) : null;
		if (sid != null) {
			actual = cacheUtils.getValueFromMap(mapName, sid + "_" + "actual");
			
			// issue a fresh dummy token mapped back to the session id, in place of the passed one
			cacheUtils.deleteKeyFromMap(mapName, token);
			String dummy = UUID.randomUUID().toString();
			cacheUtils.addMap(mapName, sid + "_dummy", dummy);
			cacheUtils.addMap(mapName, dummy, sid);
		} else {
			actual = "BLANK";
		}

		logger.info("actual token resolved");
		return actual != null ? actual : "BLANK";

	}

}
