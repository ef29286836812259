/*
 * REST endpoint that returns JSON with a login redirect URL and the identity providers configured
 * for a tenant. getTenantIDPDetails reads the tenant-to-IDP map from the injected metadata manager
 * and resolves the tenant with getTenantId. It then builds the service-provider login URL on the
 * tenant's subdomain, appends the request parameters and the encrypted targetURL header, and lists
 * each provider's entity ID with its display name. Errors come back as JSON with status "error",
 * still under HTTP 200.
 */
package com.brineno.spring.boot.security.saml.web.controllers;

import com.dravozo.enviroinment.utils.EnviroinmentVariables;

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

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.saml.metadata.IDPEntity;
import org.springframework.security.saml.web.CustomCachingMetadataManager;
import org.springframework.security.saml.web.SSOEncryptor;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller to make SSO IDP details for a tenant
 *
 */
@RestController
@RequestMapping("/exterrosso/saml/idp")
public class IDPController {

	private static final Logger LOG = LoggerFactory.getLogger(IDPController.class);

	@Autowired
	private CustomCachingMetadataManager metadata;

	@RequestMapping(value = "/details", method = RequestMethod.POST, produces = "application/json")
	@ResponseBody
	public ResponseEntity<String> getTenantIDPDetails(final HttpServletRequest request, final HttpServletResponse response, final Model model) throws JSONException {

		LOG.info("The current user is already logged.");
		JSONObject obj = new JSONObject();
		try {
			Map<String, Set<IDPEntity>> tenantIdp = metadata.getTenantIDPName();
			LOG.info("SSOController idpSelection "+tenantIdp);

			LOG.info("SSOController request map " + request.getParameterMap().keySet());
			// The tenant is taken from the full request URL, not from a parameter, unless the
			// on-premise setting fixes it.
			String tenantId = getTenantId(request.getRequestURL().toString());
			String targetURL = request.getHeader("targetURL");
			// The targetURL header is required and is checked before the tenant lookup, so a
			// missing header is reported even when the tenant is unknown.
			if(targetURL==null || "".equals(targetURL)) {
				obj.put("status", "error");
				obj.put("reason", "targetURL must be mentioned in header");
				return ResponseEntity.ok(obj.toString());
			}
			Set<IDPEntity> idpDetails = tenantIdp.get(tenantId);
			Map<String, String[]> idpParam = request.getParameterMap();
			String idpDiscoReturnURL = request.getRequestURL().toString();

			if (idpDetails == null || idpDetails.isEmpty()) {
				obj.put("status", "error");
				obj.put("reason", "No IDP configuration found for the given tenant " + tenantId);
				return ResponseEntity.ok(obj.toString());
			}

			String repaceString = (EnviroinmentVariables.Config.DRAVOZO_CERT_ISSUED_TO.startsWith(".")?EnviroinmentVariables.Config.DRAVOZO_CERT_ISSUED_TO: ".".concat(EnviroinmentVariables.Config.DRAVOZO_CERT_ISSUED_TO));
			idpDiscoReturnURL = EnviroinmentVariables.Config.PROTOCAL.concat("://").concat(tenantId).concat(repaceString)
					.concat(EnviroinmentVariables.Config.PROVIDER_CONTEXT_PATH).concat("/saml/login");

			LOG.info("SP redirection URL: " + idpDiscoReturnURL);

			String params = "";
			List<Map<String, String>> hidden = new ArrayList<>();
			// Every parameter except "idp" is URL-encoded and joined with "&"; only the first
			// value of each parameter is used. Example: a=1 and b="x y" give "a=1&b=x+y".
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
			// Both the name and the value of the target URL are encrypted, so the login side must
			// look it up under the encrypted "appURL" key.
			String encAppURL = SSOEncryptor.encrypt("appURL");
			
			// The header was already checked above, so this branch always runs and params always
			// ends with the encrypted appURL pair.
			if(targetURL!=null && !"".equals(targetURL)) {
				if("".equals(params)) {
					params = params.concat(encAppURL).concat("=").concat(SSOEncryptor.encrypt(targetURL));
				}else {
					params = params.concat("&").concat(encAppURL).concat("=").concat(SSOEncryptor.encrypt(targetURL));
				}
			}
			idpDiscoReturnURL = idpDiscoReturnURL.concat("?").concat(params);
			// LinkedHashMap keeps the set's iteration order; if two entities share an entity ID,
			// the later display name wins.
			Map<String, String> idpSelect = new LinkedHashMap<String, String>();
			for (IDPEntity idp : idpDetails) {
				idpSelect.put(idp.getEntityID(), idp.getDisplayName());
				LOG.info("Configured Identity Provider for SSO: {}", idp);
			}
			
			obj.put("status", "success");
			obj.put("redirect", idpDiscoReturnURL);
			obj.put("idpSelect", idpSelect);
			LOG.info("obj -> "+obj);
		}catch(Exception ex) {
			LOG.error("Exception occurred while getting tenant IDP URL: ", ex);
		}
		return ResponseEntity.ok(obj.toString());
	}
	
		
	public String getTenantId(String requestURL){
		String tenantId="";
		try {
			LOG.info("EnviroinmentVariables TENANT_ID -> "+EnviroinmentVariables.Config.TENANT_ID);
			LOG.info("EnviroinmentVariables IS_ONPERM -> "+EnviroinmentVariables.Config.IS_ONPERM);
			if(("true".equalsIgnoreCase(EnviroinmentVariables.Config.IS_ONPERM)) && 
					(EnviroinmentVariables.Config.TENANT_ID!=null && !"".equalsIgnoreCase(EnviroinmentVariables.Config.TENANT_ID))) {
				tenantId = EnviroinmentVariables.Config.TENANT_ID;
			}else {
				// Strip protocol, domain suffix and known path parts so only the tenant subdomain remains
				String repaceString = (EnviroinmentVariables.Config.DRAVOZO_CERT_ISSUED_TO.startsWith(".")?EnviroinmentVariables.Config.DRAVOZO_CERT_ISSUED_TO: ".".concat(EnviroinmentVariables.Config.DRAVOZO_CERT_ISSUED_TO));
				tenantId = requestURL.replace(EnviroinmentVariables.Config.PROTOCAL.concat("://"), "").replace(EnviroinmentVariables.Config.PROVIDER_CONTEXT_PATH, "").
						replace(repaceString, "").replace("/SSO", "").replace("/saml", "").replace("/sso", "").replace("/login", "").replace("/idp","").replace("/details", "");
			}
			LOG.info("tenantId (getTenantId) -->" + tenantId);
		} catch (Exception ex) {
			LOG.error("Exception occurred while getting tenantId ",ex);
		}
		return tenantId;
	}

	/**
	 * True only when the request carries the forward request-URI attribute that servlet containers
	 * set on a forwarded request.
	 */
	private boolean isForwarded(final HttpServletRequest request) {
		if (request.getAttribute("javax.servlet.forward.request_uri") == null) {
			return false;
		} else {
			return true;
		}
	}

}
