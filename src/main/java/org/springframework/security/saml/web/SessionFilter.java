/*
 * Servlet filter that puts CORS headers on every response and, for URIs not containing "/img" or
 * "/health", decides between passing the request on and redirecting it. The decision rests on a
 * token read from the Redis-backed map SERVICE_PROVIDER_TOKEN_MAP under the key
 * "<sessionId>_dummy". A context-root request gets a redirect carrying that token as SAMLResponse.
 * Other matching requests go to forwardTo, which builds the target URL either with a signed
 * payLoad or, for DSAR-flagged sessions, with Base64 JSON of selected SAML attribute values. init
 * must run first, because the encrypted parameter names and the cache client used by both methods
 * are set there.
 */
package org.springframework.security.saml.web;

import com.dravozo.data.cache.ICacheUtils;
import com.dravozo.data.cache.RedisCacheFactory;
import com.dravozo.enviroinment.utils.EnviroinmentVariables;
import com.dravozo.security.webhook.CustomBase64;
import com.dravozo.security.webhook.PayLoad;
import com.dravozo.security.webhook.Webhook;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Objects;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jettison.json.JSONObject;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.stereotype.Component;

/**
 * Highest precedence makes this filter run ahead of every other ordered filter, so its redirects
 * happen before later filters see the request.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class SessionFilter implements Filter {
	private final Log log = LogFactory.getLog(getClass());
	/**
	 * Holds SSOEncryptor.encrypt("appURL"); it is used both as a request parameter name and as a
	 * session attribute key for the target URL.
	 */
	private String encTargetUrl;
	/**
	 * May still be null after init, so doFilter retries creating it on each request.
	 */
	private ICacheUtils cacheUtils;
	/**
	 * Session attribute key whose decrypted value, parsed as a boolean, selects the DSAR branch in
	 * forwardTo.
	 */
	private String fromDSAR;
	/**
	 * Session attribute key holding an encrypted JSON object that maps output keys to SAML
	 * attribute names.
	 */
	private String idpAssertionParam;
	/**
	 * JSON key whose mapped attribute is sent as the subject identifier and kept out of the
	 * "values" parameter.
	 */
	private String subjectIdentifier="subjectIdentifier";

	public void init(FilterConfig fConfig) throws ServletException {
		encTargetUrl = SSOEncryptor.encrypt("appURL");
		fromDSAR = SSOEncryptor.encrypt("fromDSAR");
		idpAssertionParam = SSOEncryptor.encrypt("IDPAssertionParam");
		// getInstance may give null; doFilter then falls back to RedisCacheFactory.createInstance.
		cacheUtils = RedisCacheFactory.getInstance();
	}

	/***
	 * manupulate the request and response objects
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		// These headers are set before any branch runs, so pass-through and redirect responses
		// both carry them.
		res.setHeader("Access-Control-Allow-Origin", "*");
		res.setHeader("Access-Control-Allow-Methods", "POST, GET, PUT, OPTIONS, DELETE");
		res.setHeader("Access-Control-Max-Age", "3600");
		res.setHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept");
		try {
			if (req.getRequestURL() == null ||
					!(req.getRequestURI().toLowerCase().contains("/img")
							| req.getRequestURI().toLowerCase().contains("/health"))) {

				/**
				 * we need to save this request in cache for further process the login request
				 */
				if (req.getRequestURI().toLowerCase().endsWith("/saml/login")) {
					// The login request is stored here and processing then continues below, since
					// this branch does not return.
					RequestCache requestCache = new AlwaysSaveRequestCache();
					requestCache.saveRequest(req, res);
				}

				/**
				 * intilize the redis cache
				 */
				if (cacheUtils == null) {
					cacheUtils = RedisCacheFactory.createInstance();

				}

				/***
				 * get the SAMLResponce from cache manager
				 */
				if (cacheUtils != null && request.getParameter("payLoad") != null
						&& !"".equals(request.getParameter("payLoad"))) {
					// A non-empty payLoad parameter short-circuits everything below: the cached
					// value under that key is exposed as the "SAMLResponce" attribute and the
					// chain continues.
					request.setAttribute("SAMLResponce", cacheUtils.getSet(request.getParameter("payLoad")));
					chain.doFilter(request, response);
					return;
				}

				/***
				 * get the session from the request object
				 */
				HttpSession ses = req.getSession(false);
				if (ses != null) {
					// getSession(false) never creates a session, so the attribute is set only when
					// one already exists.
					req.setAttribute("org.springframework.session.SessionRepository.CURRENT_SESSION", ses);
				}

				/**
				 * get the token information from the cache
				 */

				String mapName = "SERVICE_PROVIDER_TOKEN_MAP";
				// A null result, from having no session or a disconnected Redis, disables all
				// three token branches below; for session id "ABC" the key read is "ABC_dummy".
				String dummy = ses != null && cacheUtils.isRedisConnected()
						? cacheUtils.getValueFromMap(mapName, ses.getId() + "_dummy")
						: null;
				/***
				 * check session is available or not
				 */
				if (ses != null && dummy != null && req.getRequestURI().toLowerCase().endsWith(req.getContextPath() + "/")
						&& req.getParameter("sphome") == null) {
					// Reached only for context-root requests without "sphome"; the target comes
					// from the parameter named by encTargetUrl.
					String targetUrl = SSOEncryptor.decrypt(req.getParameter(encTargetUrl));
					if (!Objects.equals(req.getParameter("idp"), ses.getAttribute("saml_idp"))) {
						// Objects.equals treats two nulls as equal, so the token is replaced with
						// "BLANK" only when exactly one side is null or the values differ.
						dummy = "BLANK";
					}

					// Appends with "&" if a query exists, otherwise "?": "/app?x=1" becomes
					// "/app?x=1&SAMLResponse=T" and "/app" becomes "/app?SAMLResponse=T".
					targetUrl = targetUrl.contains("?") ? targetUrl + "&SAMLResponse=" + dummy
							: targetUrl + "?SAMLResponse=" + dummy;

					//set the identifier data to cookie
					CustomSavedRequestAwareAuthenticationSuccessHandler customSaved = new CustomSavedRequestAwareAuthenticationSuccessHandler();
					// Two cookies are set: one named by the encrypted "SAMLResponse" holding the
					// token, and "SAML-Auth" holding the encrypted payload derived from it.
					customSaved.setCookieDetails(req, res, SSOEncryptor.encrypt("SAMLResponse"), dummy);
					
					customSaved.setCookieDetails(req, res, "SAML-Auth", SSOEncryptor.encrypt(customSaved.getPayLoad(dummy)));
					
					// The chain is not called; the redirect ends this request.
					res.sendRedirect(targetUrl);

					return;

				} else if (ses != null && dummy != null && !"null".equals(dummy)
						&& req.getRequestURI().toLowerCase().endsWith("/saml/sso")) {
					// The literal string "null" is excluded, so a token stored as that text is
					// treated as absent.
					forwardTo(ses, dummy, res, req);
					return;
				} else if (req.getRequestURI().toLowerCase().contains("logout")) {
					// Checked before the final branch so that logout requests from authenticated
					// sessions pass through instead of being redirected.
					chain.doFilter(request, response);
					return;
				} else if (ses != null && dummy != null && !"null".equals(dummy)
						&& (!(SecurityContextHolder.getContext()
								.getAuthentication() instanceof AnonymousAuthenticationToken))
						&& !req.getRequestURI().toLowerCase().endsWith("/exterrosso/saml/getsamltokenvalues")
						&& !req.getRequestURI().toLowerCase().endsWith("/exterrosso/saml/metadata")) {
					// A null authentication also satisfies the anonymous test, because null
					// instanceof yields false.
					forwardTo(ses, dummy, res, req);
					return;
				}
				log.info("Request server name : " + request.getServerName());
				log.info("Request server port : " + request.getServerPort());
				chain.doFilter(request, response);
			} else {
				chain.doFilter(request, response);
			}
		} catch (Exception e) {
			// Exceptions from the chain are caught as well; a 500 is sent only if nothing has been
			// committed yet.
			log.error("Error occurred (doFilter) ", e);
			if (!res.isCommitted()) {
				res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	public void destroy() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Build the target url and redirect to it
	 */
	public void forwardTo(HttpSession session, String dummy, HttpServletResponse res, HttpServletRequest request) {
		try {
			// The saved request is removed only after a successful redirect at the end of the
			// method.
			RequestCache requestCache = new AlwaysSaveRequestCache();
			// No attribute means false; otherwise any decrypted value other than "true"
			// (case-insensitive) also gives false.
			boolean idFromDSARPortal = (session.getAttribute(fromDSAR) == null) ? false
					: Boolean.parseBoolean(SSOEncryptor.decrypt(session.getAttribute(fromDSAR).toString()));
			String targetUrl = "";

			/**
			 * Redirect to the target url stored in the session, if any
			 */

			if (session != null) {
				// A stored "traget_url" takes priority over both branches, and returning here
				// leaves the saved request in the cache.
				String target_url = session.getAttribute("traget_url") != null
						? session.getAttribute("traget_url").toString()
						: null;
				if (target_url != null) {
					res.sendRedirect(target_url);
					return;
				}
			}

			if (!idFromDSARPortal) {
				// The request parameter wins over the session attribute; the decryption that
				// follows applies to either source.
				if (request != null && request.getParameter(encTargetUrl) != null) {
					targetUrl = request.getParameter(encTargetUrl);
				} else {
					targetUrl = (String) session.getAttribute(encTargetUrl);
				}
				targetUrl = SSOEncryptor.decrypt(targetUrl);
				targetUrl = targetUrl.contains("?") ? targetUrl + "&SAMLResponse=" + dummy
						: targetUrl + "?SAMLResponse=" + dummy;
				PayLoad payload = new PayLoad();
				// The decrypted token becomes the user name, and the payload is signed with
				// SAML_SECRET by Webhook.generateSigHeader.
				payload.setUserName(SSOEncryptor.decrypt(dummy));
				payload.setSecretKey(EnviroinmentVariables.Config.SAML_SECRET);
				String payLoad = "";
				/***
				 * get the payLoad create from the PayLoad bean with user name and
				 * EnviroinmentVariables.Config.SAML_SECRET
				 */
				try {
					// On either crypto exception the redirect still proceeds, with payLoad left as
					// the empty string it started as.
					payLoad = new Webhook(payload).generateSigHeader();
				} catch (InvalidKeyException e) {
					log.error("InvalidKeyException (doFilter) ", e);
				} catch (NoSuchAlgorithmException e) {
					log.error("NoSuchAlgorithmException (doFilter) ", e);
				}
				// "&" is always correct here because SAMLResponse has already opened the query.
				targetUrl = targetUrl + "&payLoad=" + SSOEncryptor.encrypt(payLoad);
			} else if (idFromDSARPortal) {
				targetUrl = session.getAttribute("destination") == null ? "?sphome"
						: session.getAttribute("destination").toString();
				String uniqueId = session.getAttribute("requestId") == null ? ""
						: session.getAttribute("requestId").toString();
				String apiTargetUrl = "/prrportal/rest/api/0/2/publish/cacheIdentifier";
				String provider = session.getAttribute("provider") == null ? ""
						: session.getAttribute("provider").toString();
				URL url = new URL(targetUrl);
				String host = url.getAuthority();
				apiTargetUrl = targetUrl.split(host)[0] + host + apiTargetUrl;

				log.info("apiTargetUrl >> " + apiTargetUrl);
				String subIdentifier = "";
				String usr = session.getAttribute(idpAssertionParam) == null ? ""
						: session.getAttribute(idpAssertionParam).toString();
				usr = SSOEncryptor.decrypt(usr);
				log.info("App sent tokens :" + usr);
				// The SAML credential comes from the Spring Security context stored in this
				// session.
				SAMLCredential credential = ((SAMLCredential) ((SecurityContext) session.getAttribute(
						HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY)).getAuthentication().getCredentials());

				JSONObject obj = new JSONObject(usr);
				
				subIdentifier = obj.getString(subjectIdentifier);
				
				JSONObject values = new JSONObject();
				JSONObject targetValues = new JSONObject();
				Iterator<String> keys = obj.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// Keys mapped to an empty string are skipped.
					if (!"".equals(obj.getString(key))) {
						if ("nameid".equalsIgnoreCase(obj.getString(key)) && credential.getNameID() != null)
							values.put("nameid", credential.getNameID().getValue());
						// Attributes match by friendly name or by name, case-insensitively,
						// against the trimmed mapped value.
						for (Attribute at : credential.getAttributes())
							if ((at.getFriendlyName() != null && at.getFriendlyName().equalsIgnoreCase(obj.getString(key).trim()))
							 || (at.getName() != null && at.getName().equalsIgnoreCase(obj.getString(key).trim())) ) 
							{
								// Only the first value of a matching attribute is used.
								XMLObject xmlValue = at.getAttributeValues().get(0);
								if (xmlValue instanceof XSString) {
									// "values" is keyed by attribute name and excludes the subject
									// entry, while "targetValues" is keyed by JSON key; for
									// {"subjectIdentifier":"mail","first":"givenName"} with
									// givenName X and mail M, values is {"givenName":"X"} and
									// targetValues is {"subjectIdentifier":"M","first":"X"}.
									if(!key.equalsIgnoreCase(subjectIdentifier))
										values.put(obj.getString(key).trim(), ((XSString) xmlValue).getValue());
									
									targetValues.put(key, ((XSString) xmlValue).getValue());
									
								} else if (xmlValue instanceof XSAny) {
									if(!key.equalsIgnoreCase(subjectIdentifier))
										values.put(obj.getString(key).trim(), ((XSAny) xmlValue).getTextContent());
									targetValues.put(key, ((XSAny) xmlValue).getTextContent());
								}
							}
					}
				}

				if (apiTargetUrl != null && !apiTargetUrl.equals("")) {
					new CustomSavedRequestAwareAuthenticationSuccessHandler().saveAuthenticatedInfo(uniqueId, subIdentifier,
							targetValues.toString(), apiTargetUrl, provider);
				}
				// The JSON is Base64-encoded with CustomBase64 before it is appended.
				String valuesStr = CustomBase64.encode(values.toString().getBytes());
				targetUrl = targetUrl.contains("?") ? targetUrl + "&values=" + valuesStr
						: targetUrl + "?values=" + valuesStr;
			}
			
			log.info("Redirect URL :" + targetUrl);
			
			res.sendRedirect(targetUrl);
			requestCache.removeRequest(request, res);
		} catch (Exception e) {
			// Exceptions here are logged and not rethrown, so doFilter's error handler never sees
			// them.
			log.error("Exception occurred while redirecting the request ", e);
		}

	}



}
