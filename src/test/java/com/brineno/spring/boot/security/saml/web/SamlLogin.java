package com.brineno.spring.boot.security.saml.web;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.opensaml.saml2.core.AuthnRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import standin.StandInIdp;

/**
 * A sign-in as a browser makes it: the SP's login URL, the stand-in IdP's Response, the SP's SSO URL.
 */
final class SamlLogin {

	private SamlLogin() {
	}

	static String queryParam(String url, String name) throws Exception {
		for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
			}
		}
		return null;
	}

	/**
	 * Returns the SSO endpoint's answer; its request holds the session. A Response for another
	 * audience is made when one is given.
	 */
	static MvcResult login(MockMvc mvc, String host, StandInIdp idp, String user, String audience, String... params) throws Exception {
		// MockMvc numbers its sessions from 1 in every run, while Redis outlives the run
		MockHttpServletRequestBuilder login = get(host + "/exterrosso/saml/login").param("idp", idp.getEntityId())
				.session(new MockHttpSession(null, UUID.randomUUID().toString()));
		for (int i = 0; i < params.length; i += 2) {
			login.param(params[i], params[i + 1]);
		}
		MvcResult result = mvc.perform(login).andReturn();
		MockHttpSession session = (MockHttpSession) result.getRequest().getSession(false);
		String idpUrl = result.getResponse().getRedirectedUrl();
		assertTrue(idpUrl.startsWith(idp.getEntityId() + "/sso?SAMLRequest="), idpUrl);
		AuthnRequest request = (AuthnRequest) StandInIdp.decode(queryParam(idpUrl, "SAMLRequest"));
		String response = audience == null ? idp.response(request, user) : idp.response(request, user, audience);
		return mvc.perform(post(host + "/exterrosso/saml/SSO").session(session)
				.param("SAMLResponse", Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8)))).andReturn();
	}
}
