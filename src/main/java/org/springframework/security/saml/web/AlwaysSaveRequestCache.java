/*
 * Keeps SAML login state across redirects by copying request parameters into the HTTP session and
 * cookies, and by restoring a serialized saved request from a cache map keyed by session id.
 * saveRequest writes the allowed parameters one by one. getRequest looks up the map entry for the
 * current session, deserializes it into the sessionAttrName session attribute and returns that
 * attribute. removeRequest deletes both the map entry and the attribute, so getRequest and
 * removeRequest share the map name SAVERD_SAML_REQUEST and the attribute name.
 */
package org.springframework.security.saml.web;

import com.dravozo.data.cache.RedisCacheFactory;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.web.PortResolver;
import org.springframework.security.web.PortResolverImpl;
import org.springframework.security.web.savedrequest.DefaultSavedRequest;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

public class AlwaysSaveRequestCache extends HttpSessionRequestCache {

	/**
	 * The name of the DefaultSavedRequest object in the session.
	 */
	final static String SAVED_REQUEST = "SPRING_SECURITY_SAVED_REQUEST";

	/** Logger instance to log messages */
	protected final Log logger = LogFactory.getLog(getClass());

	private PortResolver portResolver = new PortResolverImpl();

	private boolean createSessionAllowed = true;
	private RequestMatcher requestMatcher = AnyRequestMatcher.INSTANCE;
	private String sessionAttrName = SAVED_REQUEST;

	/**
	 * Stores the request parameters in the session and as cookies, provided the configuration properties allow it.
	 */
	@Override
	public void saveRequest(HttpServletRequest request, HttpServletResponse response) {
		// With the default AnyRequestMatcher every request matches.
		if (requestMatcher.matches(request)) {
			if (createSessionAllowed || request.getSession(false) != null) {
				HttpSession session = request.getSession(false);

				if (session == null) {
					session = request.getSession(true);
				}
				// Each remaining parameter becomes a session attribute of the same name and a
				// cookie. With several values only the first is kept, because getParameter returns
				// the first. For example, lang=en is stored as attribute lang with value en.
				for (String paramName : Collections.list(request.getParameterNames())) {
					// the attributes that the security chain and the success handler keep are not taken from parameters
					if (paramName.startsWith("SPRING_SECURITY_") || paramName.startsWith("_springSaml") || "all_saml_values".equals(paramName) || "saml_idp".equals(paramName)) {
						// Names reserved by Spring Security and the SAML flow are skipped, so a
						// request parameter does not overwrite them in the session.
						continue;
					}
					String paramValue = request.getParameter(paramName);
					logger.info("Session storage details Param Key : " + paramName);
					session.setAttribute(paramName, paramValue);
					CustomSavedRequestAwareAuthenticationSuccessHandler csr = new CustomSavedRequestAwareAuthenticationSuccessHandler();
					csr.setCookieDetails(request, response, paramName, paramValue);
				}
			}
		} else {
			logger.debug("Request not saved as configured RequestMatcher did not match");
		}
	}

	/**
	 * <p>
	 * Retrieves the saved request for the current session from redis, stores it in the session when found and
	 * returns the request saved in the session.
	 * </p>
	 */
	@Override
	public SavedRequest getRequest(HttpServletRequest currentRequest, HttpServletResponse response) {
		HttpSession session = currentRequest.getSession(false);
		DefaultSavedRequest savedRequest = new DefaultSavedRequest(currentRequest, portResolver);
		if (session != null) {
			if (session.getId() != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Get saved request for session id :" + session.getId());
				}
				// Returns the serialized DefaultSavedRequest stored under this session's id, or
				// null when none is cached for it.
				byte[] req = RedisCacheFactory.getInstance().getByteArrayValueFromMap("SAVERD_SAML_REQUEST",
						session.getId());
				if (logger.isDebugEnabled()) {
					logger.debug("Successfully Retrived saved request for session id : " + session.getId());
				}
				if (req != null) {
					savedRequest = (DefaultSavedRequest) SerializationUtils.deserialize(req);
					// Storing the deserialized request in the session lets the return below read
					// it. With no map entry, the attribute keeps whatever an earlier call stored,
					// or is null.
					currentRequest.getSession().setAttribute(this.sessionAttrName, savedRequest);
					logger.info("savedRequest getRedirectUrl : " + savedRequest.getRedirectUrl());
					session = currentRequest.getSession(false);
				}
			}
			return (SavedRequest) session.getAttribute(sessionAttrName);
		}
		return null;
	}

	/**
	 * The map entry is deleted along with the attribute; removing only the attribute would let the
	 * next getRequest restore it from the map.
	 */
	@Override
	public void removeRequest(HttpServletRequest currentRequest, HttpServletResponse response) {
		HttpSession session = currentRequest.getSession(false);
		if (session != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Removing DefaultSavedRequest from session if present" + session.getId());
			}
			RedisCacheFactory.getInstance().deleteKeyFromMap("SAVERD_SAML_REQUEST", session.getId());
			session.removeAttribute(sessionAttrName);
		}
	}
}
