/*
 * MVC controller for the SAML login pages. idpSelection renders the IDP choice page for a tenant
 * given under an encrypted parameter name. getIDPToken renders the welcome page from SAML values
 * kept in the session or in an encrypted cookie, and userErrorPage renders error details passed as
 * query parameters. getTenantIDPDetails returns JSON redirect and IDP data for a tenant named in
 * plain text. Tenant IDP sets come from the injected CustomCachingMetadataManager, and keys such
 * as the tenant ID, appURL and the SAML-values cookie travel under SSOEncryptor-encrypted names,
 * so sender and receiver must encrypt the same way.
 */
package com.brineno.spring.boot.security.saml.web.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.saml.metadata.IDPEntity;
import org.springframework.security.saml.web.CustomCachingMetadataManager;
import org.springframework.security.saml.web.CustomSavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.saml.web.SSOEncryptor;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/exterrosso/saml")
public class SSOController {

	private static final Logger LOG = LoggerFactory.getLogger(SSOController.class);

	@Autowired
	private CustomCachingMetadataManager metadata;

	@RequestMapping(value = "/idpSelection", method = RequestMethod.GET)
	public String idpSelection(HttpServletRequest request, Model model) {

		// if the current user is logged in, redirect to landing page
		if (!(SecurityContextHolder.getContext().getAuthentication() instanceof AnonymousAuthenticationToken)) {
			LOG.warn("The current user is already logged.");
			return "redirect:/exterrosso/landing";
		}

		Map<String, Set<IDPEntity>> tenantIdp = metadata.getTenantIDPName();
		LOG.info("SSOController idpSelection "+tenantIdp);

		LOG.info("SSOController request map " + request.getParameterMap().keySet());

		LOG.info("SSOController encrypted tenant ID " + SSOEncryptor.encrypt("encTenantId"));
		LOG.info("SSOController IDP details for tenant id " + request.getParameter(SSOEncryptor.encrypt("encTenantId")));

		// The tenant ID is read under the encrypted form of "encTenantId", so callers must send it
		// under that encrypted name; an unknown or absent tenant yields null here.
		Set<IDPEntity> idpDetails = tenantIdp.get(request.getParameter(SSOEncryptor.encrypt("encTenantId")));

		try {
			Map<String, String[]> idpParam = request.getParameterMap();
			// Every "idpSelection" in the URL becomes "login", e.g.
			// ".../exterrosso/saml/idpSelection" becomes ".../exterrosso/saml/login".
			String idpDiscoReturnURL = request.getRequestURL().toString().replace("idpSelection", "login");

			String params = "";
			List<Map<String, String>> hidden = new ArrayList<>();
			// Here values are joined without URL encoding. Each non-"idp" parameter is also
			// collected as a KEY/VALUE map in hidden, which the page receives as additionalParam.
			if (request.getParameterNames() != null && !idpParam.isEmpty()) {
				for (String str : idpParam.keySet()) {
					LOG.info("KEY - " + str + " VALUE - " + request.getParameter(str));
					// EXCLUDE THE idp paramter.
					if ("idp".equals(str)) {
						continue;
					}
					Map<String, String> hiddenParam = new HashMap<>();
					hiddenParam.put("KEY", str);
					hiddenParam.put("VALUE", request.getParameter(str));
					if ("".equals(params)) {
						params = str.concat("=").concat(request.getParameter(str));
					} else {
						params = params.concat("&").concat(str).concat("=").concat(request.getParameter(str));
					}
					hidden.add(hiddenParam);
				}
			}
			idpDiscoReturnURL = idpDiscoReturnURL.concat("?").concat(params);
			Map<String, String> idpSelect = new LinkedHashMap<String, String>();
			for (IDPEntity idp : idpDetails) {
				idpSelect.put(idp.getEntityID(), idp.getDisplayName());
				LOG.info("Configured Identity Provider for SSO: {}", idp);
			}
			// The logo file is named after the tenant ID, e.g. tenant "acme" gives "acme.png".
			String tenantLogoPath = request.getParameter(SSOEncryptor.encrypt("encTenantId"))+".png";
			model.addAttribute("tenantLogoPath", tenantLogoPath);
			model.addAttribute("idpDiscoReturnURL", idpDiscoReturnURL);
			// Tells the page to submit the chosen entity ID as "idp", which is why the loop above
			// leaves out any incoming "idp" parameter.
			model.addAttribute("idpDiscoReturnParam", "idp");
			model.addAttribute("additionalParam", hidden);
			model.addAttribute("idps", idpDetails);
			model.addAttribute("idpSelect", idpSelect);
		} catch (Exception e) {
			LOG.error("Error in getting IDP Details ", e);
		}

		return "pages/idpselection";
	}

	@RequestMapping(value = "/getsamltokenvalues", method = RequestMethod.GET)
	public String getIDPToken(HttpServletRequest request, HttpServletResponse response, Model model)
			throws JSONException {

		LOG.warn("The current user is already logged.");
		// getSession(false) returns null instead of creating a session, so a visitor without a
		// session goes straight to the cookie branch.
		HttpSession savedRedisSession = request.getSession(false);
		// Prefer the values stored in the session, otherwise fall back to the encrypted cookie
		if (savedRedisSession != null && savedRedisSession.getAttribute("all_saml_values") != null
				&& !"".equals(savedRedisSession.getAttribute("all_saml_values").toString())) {
			LOG.info(" savedRedisSession id: " + savedRedisSession.getId() + " savedRedisSession creation time: " + savedRedisSession.getCreationTime() +" get max interval "+savedRedisSession.getMaxInactiveInterval());
			model.addAttribute("username",
					savedRedisSession != null ? savedRedisSession.getAttribute("all_saml_values") : "");
		}else {
			// The cookie is looked up by the encrypted name of "all_saml_values", and its value is
			// decrypted and then parsed as a JSON object.
			String tokenValues = new CustomSavedRequestAwareAuthenticationSuccessHandler().getCookie(request, response, SSOEncryptor.encrypt("all_saml_values"));
			if(tokenValues !=null && !"".equals(SSOEncryptor.decrypt(tokenValues))) {
				try {
					// A parse failure is logged and the welcome page is rendered without a
					// username attribute.
					Map<String,String> mapping = new ObjectMapper().readValue(SSOEncryptor.decrypt(tokenValues), HashMap.class);
					LOG.info("all_saml_values: "+mapping);
					model.addAttribute("username", mapping);
				}catch(Exception e) {
					 LOG.error("Exception occured while getting token values: ",e);
				}
			}
		}
		return "pages/welcome";
	}
	
	@RequestMapping(value = "/errorPage", method = RequestMethod.GET)
	public String userErrorPage(HttpServletRequest request, HttpServletResponse response, Model model, @RequestParam("timestamp") String timestamp, @RequestParam("exception") String exception, @RequestParam("causedby") String causedby)
			throws JSONException {

		LOG.warn("The current user is already logged.");
		model.addAttribute("timestamp", timestamp);
		model.addAttribute("exception", exception);
		model.addAttribute("causedby", causedby);
		return "pages/error";
	}
	
	/**
	 * Unlike IDPController, the tenant is taken from a plain "tenantId" request parameter,
	 * targetURL is read as a parameter, and the JSONObject itself is returned as the body.
	 */
	@RequestMapping(value = "/idpdetails", method = RequestMethod.POST)
	@ResponseBody
	public JSONObject getTenantIDPDetails(final HttpServletRequest request, final HttpServletResponse response, final Model model) throws JSONException {

		LOG.info("The current user is already logged.");
		JSONObject obj = new JSONObject();
		try {
			Map<String, Set<IDPEntity>> tenantIdp = metadata.getTenantIDPName();
			LOG.info("SSOController idpSelection "+tenantIdp);

			LOG.info("SSOController request map " + request.getParameterMap().keySet());

			LOG.info("SSOController IDP details for tenant id " + request.getParameter(SSOEncryptor.encrypt("tenantId")));

			// Looked up under the plain name "tenantId", while the log line above prints the value
			// under the encrypted name.
			Set<IDPEntity> idpDetails = tenantIdp.get(request.getParameter("tenantId"));
			Map<String, String[]> idpParam = request.getParameterMap();
			// The redirect base is this endpoint's own URL; only the query string differs.
			String idpDiscoReturnURL = request.getRequestURL().toString();

			String params = "";
			List<Map<String, String>> hidden = new ArrayList<>();
			if (request.getParameterNames() != null && !idpParam.isEmpty()) {
				for (String str : idpParam.keySet()) {
					LOG.info("KEY - " + str + " VALUE - " + request.getParameter(str));
					// EXCLUDE THE idp paramter.
					if ("idp".equals(str)) {
						continue;
					}
					Map<String, String> hiddenParam = new HashMap<>();
					hiddenParam.put("KEY", str);
					hiddenParam.put("VALUE", request.getParameter(str));
					if ("".equals(params)) {
						params = str.concat("=").concat(URLEncoder.encode(request.getParameter(str), StandardCharsets.UTF_8));
					} else {
						params = params.concat("&").concat(str).concat("=").concat(URLEncoder.encode(request.getParameter(str), StandardCharsets.UTF_8));
					}
					hidden.add(hiddenParam);
				}
			}
			Map<String, String> idpSelect = new LinkedHashMap<String, String>();
			for (IDPEntity idp : idpDetails) {
				idpSelect.put(idp.getEntityID(), idp.getDisplayName());
				LOG.info("Configured Identity Provider for SSO: {}", idp);
			}
			
			String encAppURL = SSOEncryptor.encrypt("appURL");
			String targetURL = request.getParameter("targetURL");
			
			if(targetURL!=null && !"".equals(targetURL)) {
				if("".equals(params)) {
					params = params.concat(encAppURL).concat("=").concat(SSOEncryptor.encrypt(targetURL));
				}else {
					params = params.concat("&").concat(encAppURL).concat("=").concat(SSOEncryptor.encrypt(targetURL));
				}
			}
			// Example: parameters tenantId=acme and targetURL=X produce this URL with both encoded
			// pairs, followed by the encrypted appURL name and encrypted X. Only "idp" is
			// excluded, so tenantId and targetURL stay in the query.
			idpDiscoReturnURL = idpDiscoReturnURL.concat("?").concat(params);
			obj.put("redirect", idpDiscoReturnURL);
			obj.put("idps", idpDetails);
			obj.put("idpSelect", idpSelect);
			LOG.info("obj -> "+obj);
		}catch(Exception ex) {
			LOG.error("Exception occurred while getting tenant IDP URL: ", ex);
		}
		return obj;
	}

	/**
	 * True only when the servlet container has set the forward request-URI attribute, i.e. the
	 * request arrived through a forward.
	 */
	private boolean isForwarded(final HttpServletRequest request) {
		if (request.getAttribute("javax.servlet.forward.request_uri") == null) {
			return false;
		} else {
			return true;
		}
	}

}
