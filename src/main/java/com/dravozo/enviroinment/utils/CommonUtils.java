/*
 * Request helpers that derive a tenant ID from the host part of the request URL and expire every
 * cookie the request carried.
 */
package com.dravozo.enviroinment.utils;

import static com.dravozo.enviroinment.utils.EnviroinmentVariables.Config.DRAVOZO_CERT_ISSUED_TO;
import static com.dravozo.enviroinment.utils.EnviroinmentVariables.Config.PROTOCAL;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {
	protected final Logger log = LoggerFactory.getLogger(CommonUtils.class);

	public String getTenantID(HttpServletRequest request) {
		String tenantId = "";
		try {
			String requestURL = request.getRequestURL().toString();
			log.info("Error handler page :" + requestURL);
			if (requestURL != null && !"".equals(requestURL)) {
				String splitString = DRAVOZO_CERT_ISSUED_TO.startsWith(".") ? DRAVOZO_CERT_ISSUED_TO
						: ".".concat(DRAVOZO_CERT_ISSUED_TO);
				requestURL = requestURL.replace(PROTOCAL.concat("://"), "");
				if (requestURL.split(splitString).length > 0) {
					tenantId = requestURL.split(splitString)[0];
				}
				log.info("IDP Initilized tenantID :" + tenantId);
			}
			return tenantId;
		} catch (Exception ex) {
			log.error("Exception occurred while getting tenant id ", ex);
		}
		return null;
	}
	
	
	public boolean cleanupAllCookies(HttpServletRequest req, HttpServletResponse res) {
		try {
			Cookie[] cookies = req.getCookies();
			log.info("Entering into cleanupOldCookies " + cookies);
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					log.info("clean old cookies name " + cookie.getName());
					// The Cookie header gives only a name and a value, so path "/" is set
					// explicitly, and max age 0 with an empty value asks the browser to drop the
					// cookie. Returns true even when no cookies were sent, and false on an
					// exception.
					cookie.setValue("");
					cookie.setPath("/");
					cookie.setMaxAge(0);
					res.addCookie(cookie);
				}
			}
			return true;
		} catch (Exception ex) {
			log.error("Exception occurred while cleanup duplicate cookies from request ", ex);
		}
		return false;
	}
}
