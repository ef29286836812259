/*
 * Runs after a SAML assertion is accepted. It gathers the NameID and every attribute into a map
 * and picks the tenant's token attribute. It stores that token with an encrypted copy in the
 * shared cache, keyed by session ID, and keeps the map and the asserting party in the HTTP
 * session. It writes an encrypted cookie, and only then does the parent redirect. The tenant comes
 * from the request URL through IDPController, and the token attribute names come from system
 * properties prefixed with that tenant. Besides setCookieDetails, the public helpers are not
 * called from onAuthenticationSuccess.
 */
package org.springframework.security.saml.web;

import com.brineno.spring.boot.security.saml.web.controllers.IDPController;
import com.dravozo.data.cache.ICacheUtils;
import com.dravozo.data.cache.JsonUtils;
import com.dravozo.data.cache.RedisCacheFactory;
import com.dravozo.enviroinment.utils.EnviroinmentVariables;
import com.dravozo.security.webhook.PayLoad;
import com.dravozo.security.webhook.Webhook;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jettison.json.JSONObject;
import org.opensaml.saml2.core.Attribute;
import org.springframework.security.core.Authentication;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;

/**
 * Success handler of the SAML login: keeps the user's tokens in the cache, the session and a cookie,
 * then redirects as its parent does.
 */
public class CustomSavedRequestAwareAuthenticationSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {

	protected final Log log = LogFactory.getLog(getClass());

	private static final String MAP_NAME = "SERVICE_PROVIDER_TOKEN_MAP";

	@Override
	public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
			Authentication authentication) throws ServletException, IOException {
		// SAMLAuthenticationProvider puts the SAMLCredential into the token's credentials; a token
		// built any other way fails this cast.
		SAMLCredential credential = (SAMLCredential) authentication.getCredentials();
		// A session is created if none exists, so its ID is available for the cache keys below.
		HttpSession session = request.getSession(true);
		String tenantId = getTenantId(request.getRequestURL().toString());

		// Insertion order is kept: nameid first, then attributes in assertion order. A repeated
		// attribute name keeps its last value.
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (credential.getNameID() != null) {
			values.put("nameid", credential.getNameID().getValue());
		}
		for (Attribute attribute : credential.getAttributes()) {
			values.put(attribute.getName(), credential.getAttributeAsString(attribute.getName()));
		}

		// For tenant "t1" with t1.userIdpToken set to "email", the token is the value of the
		// attribute named or friendly-named email. When the property is unset, the NameID is used.
		String actual = getAttributeValue(credential, System.getProperty(tenantId + ".userIdpToken", ""));
		String additional = getAttributeValue(credential, System.getProperty(tenantId + ".additionalIdpToken", ""));
		ICacheUtils cacheUtils = RedisCacheFactory.getInstance();
		// Without a token no cache entries are written, but the session values, the cookie and the
		// redirect still happen.
		if (actual == null) {
			log.error("Token attribute " + System.getProperty(tenantId + ".userIdpToken") + " not found in the assertion");
		} else if (cacheUtils != null) {
			String dummy = SSOEncryptor.encrypt(actual);
			// Three entries go into one map: for session "abc", "abc_dummy" holds the encrypted
			// token, "abc_actual" holds the plain token, and the encrypted token maps back to
			// "abc" so a holder of the encrypted form can find the session.
			cacheUtils.addMap(MAP_NAME, session.getId() + "_dummy", dummy);
			cacheUtils.addMap(MAP_NAME, session.getId() + "_actual", actual);
			cacheUtils.addMap(MAP_NAME, dummy, session.getId());
			// The property check matters because an empty name makes getAttributeValue return the
			// NameID, which would otherwise be stored as an additional token.
			if (additional != null && !"".equals(System.getProperty(tenantId + ".additionalIdpToken", ""))) {
				cacheUtils.addMap(MAP_NAME, session.getId() + "_additionalToken", additional);
			}
		}
		session.setAttribute("all_saml_values", values);
		session.setAttribute("saml_idp", credential.getRemoteEntityID());
		// Both the cookie name and its value are encrypted. The value is the attribute map as Gson
		// JSON.
		setCookieDetails(request, response, SSOEncryptor.encrypt("all_saml_values"), SSOEncryptor.encrypt(JsonUtils.toJson(values)));
		// The parent redirect comes last, so the cache, session and cookie are all set before the
		// response is committed.
		super.onAuthenticationSuccess(request, response, authentication);
	}

	/**
	 * The value of the named attribute (by name or friendly name), the NameID when no name is given.
	 */
	private String getAttributeValue(SAMLCredential credential, String name) {
		// A blank name means the NameID, or null when the assertion has none.
		if (name == null || "".equals(name.trim())) {
			return credential.getNameID() != null ? credential.getNameID().getValue() : null;
		}
		for (Attribute attribute : credential.getAttributes()) {
			// The match ignores case and accepts either the attribute's name or its friendly name.
			// The first matching attribute wins, and null means no match.
			if (name.trim().equalsIgnoreCase(attribute.getName()) || name.trim().equalsIgnoreCase(attribute.getFriendlyName())) {
				return credential.getAttributeAsString(attribute.getName());
			}
		}
		return null;
	}

	public String getCookie(HttpServletRequest request, HttpServletResponse response, String name) {
		// Returns the value of the first cookie whose name matches exactly, or null when there is
		// no such cookie or no cookies at all.
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	public void setCookieDetails(HttpServletRequest request, HttpServletResponse response, String name, String value) {
		try {
			// The Cookie constructor rejects invalid names with an exception. It is logged here,
			// so login goes on without the cookie.
			Cookie cookie = new Cookie(name, value);
			cookie.setPath("/");
			response.addCookie(cookie);
		} catch (Exception e) {
			log.error("Cookie " + name + " could not be set", e);
		}
	}

	/**
	 * Signature header for the user of the dummy token.
	 */
	public String getPayLoad(String dummy) {
		PayLoad payload = new PayLoad();
		// The user name is the decrypted token. When signing fails, the method returns an empty
		// string instead of throwing.
		payload.setUserName(SSOEncryptor.decrypt(dummy));
		payload.setSecretKey(EnviroinmentVariables.Config.SAML_SECRET);
		try {
			return new Webhook(payload).generateSigHeader();
		} catch (Exception e) {
			log.error("Exception occurred while generating payLoad ", e);
		}
		return "";
	}

	/**
	 * Posts the authenticated user's identifier to the DSAR portal.
	 */
	public void saveAuthenticatedInfo(String uniqueId, String subjectIdentifier, String values, String apiTargetUrl,
			String provider) {
		try {
			// The four values are sent as one JSON object.
			JSONObject body = new JSONObject();
			body.put("uniqueId", uniqueId);
			body.put("subjectIdentifier", subjectIdentifier);
			body.put("values", values);
			body.put("provider", provider);
			HttpURLConnection connection = (HttpURLConnection) new URL(apiTargetUrl).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Only the status code is read and logged. Every failure, from a bad URL to a refused
			// connection, is logged and never thrown, so the caller cannot tell whether the post
			// succeeded.
			log.info("DSAR portal answered " + connection.getResponseCode());
			connection.disconnect();
		} catch (Exception e) {
			log.error("Exception occurred while saving authenticated info ", e);
		}
	}

	public String getTenantId(String requestURL) {
		// A new IDPController is built on each call only to reuse its URL parsing.
		return new IDPController().getTenantId(requestURL);
	}
}
