/*
 * Runs whole sign-in, token and logout flows through MockMvc. login walks the SP login URL,
 * TestHome.IDP's Response and the SSO endpoint via SamlLogin. It keeps the resulting session and
 * SSO result in fields that next and the assertions reuse. Results are checked in the Redis map
 * SERVICE_PROVIDER_TOKEN_MAP, in redirect URLs and in cookies. Parameter names and values go
 * through SSOEncryptor, as the program expects them.
 */
package com.brineno.spring.boot.security.saml.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.dravozo.data.cache.ICacheUtils;
import com.dravozo.data.cache.RedisCacheFactory;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.saml.web.SSOEncryptor;
import org.springframework.security.saml.web.SessionFilter;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

import standin.DsarPortal;

/**
 * Sign-in jobs through the program as it is joined, with Responses from the stand-in IdP's own code.
 */
@SpringBootTest(classes = Application.class)
@AutoConfigureMockMvc
class SignInJobsTest {

	static {
		// Runs when the class loads, before SpringBootTest builds the context.
		TestHome.init();
	}

	static final String ACME = "https://acme.localhost:443";
	static final String GLOBEX = "https://globex.localhost:443";
	static final String TARGET = "https://app.example.org/home";
	/**
	 * Name of the Redis map that holds the per-session token entries read below.
	 */
	static final String MAP = "SERVICE_PROVIDER_TOKEN_MAP";

	@Autowired
	private MockMvc mvc;

	@Autowired
	private HttpSessionListener sessionListener;

	@Autowired
	private SessionFilter sessionFilter;

	/**
	 * Both fields are reset by each login and read by next and the assertions, so they always
	 * refer to the latest sign-in.
	 */
	private MockHttpSession session;
	private MvcResult sso;

	/**
	 * The servlet container initialises the filter; MockMvc does not.
	 */
	@BeforeEach
	void initFilter() throws Exception {
		sessionFilter.init(null);
	}

	/**
	 * From the login URL through the stand-in IdP to the SP's SSO endpoint; returns where the SP sends
	 * the user next.
	 */
	private String login(String host, String user, String audience, String... params) throws Exception {
		// SamlLogin returns the SSO result. Its request holds the session the program created,
		// which later calls must send to stay signed in.
		sso = SamlLogin.login(mvc, host, TestHome.IDP, user, audience, params);
		session = (MockHttpSession) sso.getRequest().getSession(false);
		return sso.getResponse().getRedirectedUrl();
	}

	/**
	 * Makes one GET in the current session and returns the redirect target, or null when there is
	 * none.
	 */
	private String next(String url) throws Exception {
		return mvc.perform(get(url).session(session)).andReturn().getResponse().getRedirectedUrl();
	}

	private String loginToApp(String host, String user) throws Exception {
		// The app URL travels as an encrypted name-value pair. The SSO endpoint sends the browser
		// to the landing page, and the landing page then redirects to the app.
		assertEquals("/exterrosso/landing", login(host, user, null, SSOEncryptor.encrypt("appURL"), SSOEncryptor.encrypt(TARGET)));
		return next(host + "/exterrosso/landing");
	}

	@Test
	void ssoLoginForTwoUsers() throws Exception {
		ICacheUtils cache = RedisCacheFactory.getInstance();
		for (String user : new String[] { "alice", "bob" }) {
			String app = loginToApp(ACME, user);
			// The dummy token is the encrypted user name: for alice it equals
			// SSOEncryptor.encrypt("alice").
			String dummy = cache.getValueFromMap(MAP, session.getId() + "_dummy");
			assertEquals(SSOEncryptor.encrypt(user), dummy);
			// The app receives the dummy token as SAMLResponse, followed by a payLoad.
			assertTrue(app.startsWith(TARGET + "?SAMLResponse=" + dummy + "&payLoad="), app);
			// payLoad decrypts to t= with digits and v1= with 64 lowercase hex digits.
			assertTrue(SSOEncryptor.decrypt(SamlLogin.queryParam(app, "payLoad")).matches("t=\\d+,v1=[0-9a-f]{64}"));
			// Per session the map holds the real user, a reverse entry from the dummy token to the
			// session ID, and the mail attribute as the additional token.
			assertEquals(user, cache.getValueFromMap(MAP, session.getId() + "_actual"));
			assertEquals(session.getId(), cache.getValueFromMap(MAP, dummy));
			assertEquals(user + "@example.org", cache.getValueFromMap(MAP, session.getId() + "_additionalToken"));
			assertEquals(TestHome.IDP.getEntityId(), session.getAttribute("saml_idp"));
		}
		// A saved-request parameter on the login URL still ends on the landing page.
		assertEquals("/exterrosso/landing", login(ACME, "bob", null, "SPRING_SECURITY_SAVED_REQUEST", "x"));
	}

	@Test
	void ssoLoginForTheDsarPortal() throws Exception {
		// A local DSAR portal records what the program posts to it.
		int port = TestHome.freePort();
		DsarPortal portal = new DsarPortal();
		portal.start(port, null);
		String destination = "http://localhost:" + port + "/dsar/request";
		// fromDSAR, IDPAssertionParam and their values are encrypted, while destination, requestId
		// and provider go plain. IDPAssertionParam maps output names to IdP attributes: here
		// subjectIdentifier comes from mail and name from displayName.
		assertEquals("/exterrosso/landing", login(ACME, "erin", null, SSOEncryptor.encrypt("fromDSAR"), SSOEncryptor.encrypt("true"),
				"destination", destination, "requestId", "REQ-42", "provider", "acme-provider",
				SSOEncryptor.encrypt("IDPAssertionParam"), SSOEncryptor.encrypt("{\"subjectIdentifier\":\"mail\",\"name\":\"displayName\"}")));
		String landed = next(ACME + "/exterrosso/landing");
		// The landing page sends the browser to destination with the values as URL-safe Base64
		// JSON.
		assertTrue(landed.startsWith(destination + "?values="), landed);
		JSONObject values = new JSONObject(new String(Base64.getUrlDecoder().decode(SamlLogin.queryParam(landed, "values")), StandardCharsets.UTF_8));
		assertEquals("User erin", values.getString("displayName"));
		// Besides the redirect, exactly one request reached the portal, carrying requestId as
		// uniqueId and the mapped values as a JSON string.
		assertEquals(1, portal.getReceived().size());
		JSONObject sent = new JSONObject(portal.getReceived().get(0));
		assertEquals("REQ-42", sent.getString("uniqueId"));
		assertEquals("acme-provider", sent.getString("provider"));
		assertEquals("erin@example.org", new JSONObject(sent.getString("values")).getString("subjectIdentifier"));
	}

	@Test
	void returnWithALiveSession() throws Exception {
		loginToApp(ACME, "carol");
		String dummy = SSOEncryptor.encrypt("carol");
		// With a live session and the same IdP, returning gives the app the dummy token at once,
		// without a payLoad.
		assertEquals(TARGET + "?SAMLResponse=" + dummy, next(ACME + "/?idp=" + TestHome.IDP.getEntityId() + "&"
				+ SSOEncryptor.encrypt("appURL") + "=" + SSOEncryptor.encrypt(TARGET)));
		// Another IdP, or none at all, gives BLANK instead of a token.
		assertEquals(TARGET + "?SAMLResponse=BLANK", next(ACME + "/?idp=http://other.example.org/idp&"
				+ SSOEncryptor.encrypt("appURL") + "=" + SSOEncryptor.encrypt(TARGET)));
		assertEquals(TARGET + "?SAMLResponse=BLANK", next(ACME + "/?" + SSOEncryptor.encrypt("appURL") + "=" + SSOEncryptor.encrypt(TARGET)));
		// Without an app URL the root request fails with status 500.
		assertEquals(500, mvc.perform(get(ACME + "/?idp=" + TestHome.IDP.getEntityId()).session(session)).andReturn().getResponse().getStatus());
		AtomicInteger chainCalls = new AtomicInteger();
		MockHttpServletRequest withPayLoad = new MockHttpServletRequest("GET", "/exterrosso/saml/idpSelection");
		withPayLoad.setParameter("payLoad", "x");
		// A request with payLoad goes straight down the filter chain; the counter shows the chain
		// ran once.
		sessionFilter.doFilter(withPayLoad, new MockHttpServletResponse(), (request, response) -> chainCalls.incrementAndGet());
		assertEquals(1, chainCalls.get());
	}

	@Test
	void refusedResponse() throws Exception {
		File errorLogs = new File(TestHome.HOME, "config/error_logs");
		// Existing logs are counted first, since earlier tests may have written some.
		int before = errorLogs.exists() ? errorLogs.list().length : 0;
		// A Response made for another audience is refused, and the user is sent to the error page.
		String errorPage = login(ACME, "mallory", "https://other.example.org/sp");
		assertTrue(errorPage.startsWith("https://acme.localhost/exterrosso/saml/errorPage?timestamp="), errorPage);
		assertEquals(before + 1, errorLogs.list().length);
		// Each refusal writes one log file named <tenant>_ERR plus six capitals or digits.
		assertTrue(errorLogs.list()[0].matches("acme_ERR[A-Z0-9]{6}\\.log"));
		// The redirect drops the port; putting :443 back makes MockMvc address the same https host
		// as the other requests.
		MvcResult page = mvc.perform(get(URI.create(errorPage.replace("acme.localhost", "acme.localhost:443")))).andReturn();
		assertEquals("pages/error", page.getModelAndView().getViewName(), page.getResponse().getStatus() + page.getResponse().getErrorMessage());
		// The message arrives URL-encoded in the redirect, so plus signs are read as spaces.
		assertEquals("Error validating SAML message", page.getModelAndView().getModel().get("exception").toString().replace("+", " "));
		// An SSO post on a foreign host must not be redirected back to that host.
		String elsewhere = mvc.perform(post("https://evil.example/exterrosso/saml/SSO").param("SAMLResponse", "x")).andReturn().getResponse().getRedirectedUrl();
		assertFalse(elsewhere.startsWith("https://evil.example"), elsewhere);
	}

	@Test
	@SuppressWarnings("unchecked")
	void tokenValuesPageFromSessionThenCookie() throws Exception {
		loginToApp(ACME, "dave");
		// The welcome model's username entry holds the signed-in user's attributes.
		Map<String, String> values = (Map<String, String>) mvc.perform(get(ACME + "/exterrosso/saml/getsamltokenvalues").session(session))
				.andReturn().getModelAndView().getModel().get("username");
		assertEquals("dave@example.org", values.get("mail"));
		// The SSO response also set a cookie named encrypt("all_saml_values"). Sent alone, without
		// the session, it still yields the values, here nameid.
		Cookie cookie = sso.getResponse().getCookie(SSOEncryptor.encrypt("all_saml_values"));
		values = (Map<String, String>) mvc.perform(get(ACME + "/exterrosso/saml/getsamltokenvalues").cookie(cookie))
				.andReturn().getModelAndView().getModel().get("username");
		assertEquals("dave", values.get("nameid"));
	}

	@Test
	void tokenAttributeAndLandingPage() throws Exception {
		ICacheUtils cache = RedisCacheFactory.getInstance();
		// Without globex.userIdpToken, the actual user is the name ID.
		loginToApp(GLOBEX, "frank");
		assertEquals("frank", cache.getValueFromMap(MAP, session.getId() + "_actual"));
		// The property names the attribute whose value becomes the actual user.
		System.setProperty("globex.userIdpToken", "mail");
		try {
			loginToApp(GLOBEX, "grace");
			assertEquals("grace@example.org", cache.getValueFromMap(MAP, session.getId() + "_actual"));
			System.setProperty("globex.userIdpToken", "employeeNumber");
			// When the named attribute is absent from the Response, no actual user is stored, yet
			// sign-in and the landing page still work with the name ID.
			assertEquals("/exterrosso/landing", login(GLOBEX, "heidi", null));
			assertNull(cache.getValueFromMap(MAP, session.getId() + "_actual"));
			String page = mvc.perform(get(GLOBEX + "/exterrosso/landing").session(session)).andReturn().getResponse().getContentAsString();
			assertTrue(page.contains("Signed in as <span>heidi</span>"), page);
		} finally {
			// Reset in finally so a failure here does not carry the setting into later tests in
			// the same JVM.
			System.setProperty("globex.userIdpToken", "");
		}
	}

	@Test
	void tokenExchange() throws Exception {
		ICacheUtils cache = RedisCacheFactory.getInstance();
		loginToApp(ACME, "ivan");
		String dummy = cache.getValueFromMap(MAP, session.getId() + "_dummy");
		// Exchanging the dummy token returns the real user once and replaces the token. The new
		// token maps to the same session, while the old one and unknown tokens answer BLANK.
		assertEquals("ivan", mvc.perform(post(ACME + "/saml/web/tokenservice/getToken").param("token", dummy)).andReturn().getResponse().getContentAsString());
		String fresh = cache.getValueFromMap(MAP, session.getId() + "_dummy");
		assertNotEquals(dummy, fresh);
		assertEquals(session.getId(), cache.getValueFromMap(MAP, fresh));
		assertEquals("BLANK", mvc.perform(post(ACME + "/saml/web/tokenservice/getToken").param("token", "unknown")).andReturn().getResponse().getContentAsString());
		assertEquals("BLANK", mvc.perform(post(ACME + "/saml/web/tokenservice/getToken").param("token", dummy)).andReturn().getResponse().getContentAsString());
	}

	@Test
	void logoutThroughTheIdp() throws Exception {
		ICacheUtils cache = RedisCacheFactory.getInstance();
		loginToApp(ACME, "judy");
		String sid = session.getId();
		String idpSlo = next(ACME + "/exterrosso/saml/logout");
		assertTrue(idpSlo.startsWith(TestHome.IDP.getEntityId() + "/slo?SAMLRequest="), idpSlo);
		// This is a real HTTP call, not MockMvc, since the IdP runs as its own server. Redirects
		// are turned off so its Location header can be read.
		HttpURLConnection connection = (HttpURLConnection) new URL(idpSlo).openConnection();
		connection.setInstanceFollowRedirects(false);
		String back = connection.getHeaderField("Location");
		assertTrue(back.startsWith("https://acme.localhost/exterrosso/saml/SingleLogout?SAMLResponse="), back);
		// The IdP's reply lacks the port, which is restored as in refusedResponse. The old cookie
		// is sent along to check that it gets cleared.
		MvcResult result = mvc.perform(get(URI.create(back.replace("acme.localhost", "acme.localhost:443"))).session(session)
				.cookie(new Cookie(SSOEncryptor.encrypt("all_saml_values"), "x"))).andReturn();
		assertEquals("http://localhost:8090/idp/logout", result.getResponse().getRedirectedUrl());
		// Logout invalidates the session and expires the cookie with max age 0.
		assertTrue(session.isInvalid());
		assertEquals(0, result.getResponse().getCookie(SSOEncryptor.encrypt("all_saml_values")).getMaxAge());
		// MockMvc has no container to fire session destruction, so the listener is called
		// directly. It removes every map entry for the session, including the one keyed by the
		// dummy token.
		sessionListener.sessionDestroyed(new HttpSessionEvent(session));
		assertNull(cache.getValueFromMap(MAP, sid + "_dummy"));
		assertNull(cache.getValueFromMap(MAP, sid + "_actual"));
		assertNull(cache.getValueFromMap(MAP, sid + "_additionalToken"));
		assertNull(cache.getValueFromMap(MAP, SSOEncryptor.encrypt("judy")));
	}

	@Test
	void logoutToAGivenUrlAndWithoutASession() throws Exception {
		loginToApp(ACME, "kim");
		// local=true with an encrypted encIDPLogoutURL logs out here and redirects to that URL,
		// skipping the IdP.
		assertEquals("https://idp.example.org/signedout", next(ACME + "/exterrosso/saml/logout?local=true&"
				+ SSOEncryptor.encrypt("encIDPLogoutURL") + "=" + SSOEncryptor.encrypt("https://idp.example.org/signedout")));
		assertTrue(session.isInvalid());
		// Without a session, logout still redirects to the configured IdP logout URL.
		assertEquals("http://localhost:8090/idp/logout",
				mvc.perform(get(ACME + "/exterrosso/saml/logout")).andReturn().getResponse().getRedirectedUrl());
	}
}
