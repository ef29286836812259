/*
 * Checks the started program through MockMvc: the tenant IdPs loaded at start, per-host SP
 * metadata, the IdP list endpoints, the IdP selection, error and token pages, and the health
 * check. Requests go to tenant hosts, and the host-based endpoints take the tenant from the host.
 */
package com.brineno.spring.boot.security.saml.web;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.saml.web.CustomCachingMetadataManager;
import org.springframework.security.saml.web.SSOEncryptor;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The jobs of the started program (local mode, the sample home), through its filters, security
 * chain and controllers.
 */
@SpringBootTest(classes = Application.class)
@AutoConfigureMockMvc
class StartJobsTest {

	static {
		// Runs when the class loads, before SpringBootTest builds the context.
		TestHome.init();
	}

	/**
	 * Base URL for tenant acme, including the /exterrosso/saml path the endpoints sit under.
	 */
	static final String ACME = "https://acme.localhost:443/exterrosso/saml";

	@Autowired
	private MockMvc mvc;

	@Autowired
	private CustomCachingMetadataManager metadata;

	@Test
	void startLoadsTheTenantsIdps() {
		// Each tenant in the home config maps to its IdPs, and both sample tenants use
		// TestHome.IDP.
		assertEquals(TestHome.IDP.getEntityId(), metadata.getTenantIDPName().get("acme").iterator().next().getEntityID());
		assertEquals(TestHome.IDP.getEntityId(), metadata.getTenantIDPName().get("globex").iterator().next().getEntityID());
	}

	@Test
	void spMetadataPerTenantHost() throws Exception {
		// The SP entity ID and SSO location are built from the request host without the :443 port.
		mvc.perform(get(ACME + "/metadata"))
				.andExpect(content().string(containsString("entityID=\"https://acme.localhost/exterrosso\"")))
				.andExpect(content().string(containsString("Location=\"https://acme.localhost/exterrosso/saml/SSO\"")));
		mvc.perform(get("https://globex.localhost:443/exterrosso/saml/metadata"))
				.andExpect(content().string(containsString("entityID=\"https://globex.localhost/exterrosso\"")));
	}

	@Test
	void idpListForAnApp() throws Exception {
		// The app's targetURL arrives as a header. The answer offers a login URL carrying it as an
		// encrypted appURL pair, plus each IdP's display name.
		mvc.perform(post(ACME + "/idp/details").header("targetURL", "https://app.example.org/home"))
				.andExpect(jsonPath("$.status").value("success"))
				.andExpect(jsonPath("$.redirect").value("https://acme.localhost/exterrosso/saml/login?"
						+ SSOEncryptor.encrypt("appURL") + "=" + SSOEncryptor.encrypt("https://app.example.org/home")))
				.andExpect(jsonPath("$.idpSelect['" + TestHome.IDP.getEntityId() + "']").value("Stand-in IdP"));
	}

	@Test
	void idpListErrors() throws Exception {
		mvc.perform(post(ACME + "/idp/details"))
				.andExpect(jsonPath("$.status").value("error"))
				.andExpect(jsonPath("$.reason").value("targetURL must be mentioned in header"));
		// A host whose tenant has no IdP configuration gets an error naming that tenant.
		mvc.perform(post("https://initech.localhost:443/exterrosso/saml/idp/details").header("targetURL", "https://app.example.org"))
				.andExpect(jsonPath("$.status").value("error"))
				.andExpect(jsonPath("$.reason").value("No IDP configuration found for the given tenant initech"));
	}

	@Test
	void idpDetailsForm() throws Exception {
		// The form version takes the tenant and target as parameters instead of from the host and
		// a header.
		mvc.perform(post(ACME + "/idpdetails").param("tenantId", "acme").param("targetURL", "https://app.example.org/home"))
				.andExpect(jsonPath("$.redirect").value(containsString(
						SSOEncryptor.encrypt("appURL") + "=" + SSOEncryptor.encrypt("https://app.example.org/home"))))
				.andExpect(jsonPath("$.idpSelect['" + TestHome.IDP.getEntityId() + "']").value("Stand-in IdP"));
	}

	@Test
	void idpSelectionPage() throws Exception {
		// The tenant parameter's name is encrypted but its value is plain, while appURL is
		// encrypted in both name and value.
		mvc.perform(get(ACME + "/idpSelection").param(SSOEncryptor.encrypt("encTenantId"), "acme")
				.param(SSOEncryptor.encrypt("appURL"), SSOEncryptor.encrypt("https://app.example.org")))
				.andExpect(view().name("pages/idpselection"))
				.andExpect(content().string(containsString("action=\"https://acme.localhost/exterrosso/saml/login?")))
				.andExpect(content().string(containsString("name=\"idp\" value=\"" + TestHome.IDP.getEntityId() + "\">Stand-in IdP")))
				.andExpect(content().string(containsString("name=\"" + SSOEncryptor.encrypt("appURL") + "\"")));
	}

	@Test
	void errorPage() throws Exception {
		// The page shows the exception text given in the query.
		mvc.perform(get(ACME + "/errorPage").param("timestamp", "2026-12-16 10:00:00").param("exception", "Bad response")
				.param("causedby", "signature"))
				.andExpect(view().name("pages/error"))
				.andExpect(content().string(containsString("Bad response")));
	}

	@Test
	void tokenValuesPageWithNothingSignedIn() throws Exception {
		// With no session or cookie, the welcome page has no username model and no value rows.
		mvc.perform(get(ACME + "/getsamltokenvalues"))
				.andExpect(view().name("pages/welcome"))
				.andExpect(model().attributeDoesNotExist("username"))
				.andExpect(content().string(not(containsString("<td>"))));
	}

	@Test
	void health() throws Exception {
		// Health answers SUCCESS in plain text.
		mvc.perform(get(ACME + "/web/metadataupload/health")).andExpect(content().string("SUCCESS"));
	}
}
