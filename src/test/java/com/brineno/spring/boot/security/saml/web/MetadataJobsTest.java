/*
 * Drives the metadata upload and tenant-reload endpoints through MockMvc, using a GcsStandIn
 * server started in the static block as the cloud bucket. Each test posts metadata by file or by
 * URL. It then reads two properties files with commons-configuration: the home config under
 * TestHome.HOME and STORED_CONFIG in the bucket folder. It checks that each tenant name appears
 * once and that its metadata file exists. listsIdp then asks the IdP-details endpoint whether the
 * tenant now offers the IdP. Each test uses its own tenant names in the shared files.
 */
package com.brineno.spring.boot.security.saml.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.saml.web.SessionFilter;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import standin.GcsStandIn;
import standin.StandInIdp;

/**
 * Tenants' IdP metadata managed by upload and tenant reload, with the GCS stand-in as the store.
 */
@SpringBootTest(classes = Application.class)
@AutoConfigureMockMvc
class MetadataJobsTest {

	/**
	 * Everything the GcsStandIn server keeps lives under this folder. The path is absolute, so the
	 * credential path passed below does not depend on the working directory.
	 */
	static final File STORE = new File("target/upload-store").getAbsoluteFile();
	/**
	 * The bucket copy of the config lands here: bucket saml-bucket, prefix config, the values
	 * given to GCP_BUCKET_NAME and S3_CONFIG_LOCATION below.
	 */
	static final File STORED_CONFIG = new File(STORE, "saml-bucket/config/config.properties");
	/**
	 * All requests use this host; the tenant being changed comes from the tenant parameter.
	 */
	static final String ACME = "https://acme.localhost:443";

	static {
		try {
			// before TestHome, whose start reads CLOUD_TYPE
			int port;
			// Port 0 lets the OS pick a free port; the socket is closed at once so GcsStandIn can
			// bind the same number.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			// The credential is written with the port before the server starts, and both exist
			// before the system properties point the program at them.
			GcsStandIn.writeCredential(new File(STORE, "credential.json"), port);
			new GcsStandIn(STORE).start(port);
			System.setProperty("CLOUD_TYPE", "GCP");
			System.setProperty("GCP_ACCESS_CREDENTIAL", new File(STORE, "credential.json").getPath());
			System.setProperty("GCP_BUCKET_NAME", "saml-bucket");
			// Points the program's storage client at the local server.
			System.setProperty("GCP_STORAGE_HOST", "http://localhost:" + port);
			System.setProperty("S3_CONFIG_LOCATION", "config");
		} catch (Exception e) {
			// Rethrowing fails class initialisation, so every test in the class errors instead of
			// running against a half-set store.
			throw new IllegalStateException(e);
		}
		TestHome.init();
	}

	@Autowired
	private MockMvc mvc;

	/**
	 * Only the URL-reload sign-in test uses this; MockMvc never calls the filter's init, so that
	 * test calls it itself.
	 */
	@Autowired
	private SessionFilter sessionFilter;

	private static byte[] metadata(StandInIdp idp) throws Exception {
		return idp.metadata().getBytes(StandardCharsets.UTF_8);
	}

	private static PropertiesConfiguration config(File file) throws Exception {
		PropertiesConfiguration config = new PropertiesConfiguration();
		// This must come before load. With list splitting off, a comma list such as tenants stays
		// one string for getString, and getList gives one entry per occurrence of a key.
		config.setDelimiterParsingDisabled(true);
		config.load(file);
		return config;
	}

	/**
	 * Returns the raw comma-separated tenants value, which count then splits.
	 */
	private static String tenants(File file) throws Exception {
		return config(file).getString("tenants");
	}

	/**
	 * Posts a multipart metadata file with signing flags on and discovery off; jsonObject carries
	 * extra tenant settings such as userIdpToken. The endpoint answers in the body text, "SUCCESS"
	 * or an error message, which is returned as is.
	 */
	private String fileUpload(String tenant, String entity, boolean dsar, byte[] metadata) throws Exception {
		return mvc.perform(multipart(ACME + "/exterrosso/saml/web/metadataupload/fileupload")
				.file(new MockMultipartFile("tenantIDPMetadata", "idp.xml", "text/xml", metadata))
				.param("tenant", tenant).param("idpEntity", entity).param("idpDiscoveryEnabled", "false")
				.param("isFromdsarPortal", String.valueOf(dsar)).param("isWantAssertionSigned", "true")
				.param("isRequestSigned", "true").param("jsonObject", "{\"userIdpToken\":\"uid\",\"idpLogoutURL\":\"http://localhost/out\"}"))
				.andReturn().getResponse().getContentAsString();
	}

	/**
	 * Sends the same form as a URL upload: the program downloads metadataDownloadURL itself, and
	 * jsonObject is empty.
	 */
	private String urlUpload(String tenant, String entity, String url) throws Exception {
		return mvc.perform(post(ACME + "/exterrosso/saml/web/metadataupload/urlupload").param("metadataDownloadURL", url)
				.param("tenant", tenant).param("idpEntity", entity).param("idpDiscoveryEnabled", "false")
				.param("isFromdsarPortal", "false").param("isWantAssertionSigned", "true")
				.param("isRequestSigned", "true").param("jsonObject", "{}"))
				.andReturn().getResponse().getContentAsString();
	}

	/**
	 * The caller supplies the endpoint, the HTTP method and the typevalue or file part; this adds
	 * the tenant, type and entity that both reload forms share.
	 */
	private String reload(MockHttpServletRequestBuilder request, String tenant, String type, String entity) throws Exception {
		return mvc.perform(request.param("tenant", tenant).param("type", type).param("idpEntity", entity))
				.andReturn().getResponse().getContentAsString();
	}

	/**
	 * Fails unless the IdP-details answer for the tenant maps the IdP's entity ID to its display
	 * name.
	 */
	private void listsIdp(String tenant, StandInIdp idp) throws Exception {
		mvc.perform(post(ACME + "/exterrosso/saml/idpdetails").param("tenantId", tenant))
				.andExpect(jsonPath("$.idpSelect['" + idp.getEntityId() + "']").value("Stand-in IdP"));
	}

	/**
	 * Counts exact entries only: in "acme,initech,initech_dsar" the tenant initech counts 1, since
	 * initech_dsar is a separate entry.
	 */
	private static long count(String list, String tenant) {
		return Arrays.stream(list.split(",")).filter(tenant::equals).count();
	}

	@Test
	void fileUploadNewTenantThenExistingTenant() throws Exception {
		String entity = TestHome.IDP.getEntityId();
		// A new tenant's first file is stored as <tenant>_1.xml, both in the home metadata folder
		// and in the bucket.
		assertEquals("SUCCESS", fileUpload("initech", entity, false, metadata(TestHome.IDP)));
		File home = new File(TestHome.HOME, "config/config.properties");
		assertEquals("initech_1.xml", config(home).getString("initech.idpMetadata"));
		assertEquals("uid", config(home).getString("initech.userIdpToken"));
		assertTrue(new File(TestHome.HOME, "config/metadata/initech_1.xml").isFile());
		assertTrue(new File(STORE, "saml-bucket/config/metadata/initech_1.xml").isFile());
		assertEquals(entity, config(STORED_CONFIG).getString("initech.idpEntity"));
		listsIdp("initech", TestHome.IDP);

		// The entity field may list several IDs, and one that matches the metadata is enough.
		// Uploading again to an existing tenant adds neither a second tenants entry nor a second
		// metadata file.
		assertEquals("SUCCESS", fileUpload("initech", "http://other.example.org/idp, " + entity, false, metadata(TestHome.IDP)));
		assertEquals(1, count(tenants(home), "initech"));
		assertEquals(1, config(home).getList("initech.idpMetadata").size());
		listsIdp("initech", TestHome.IDP);

		// With the DSAR flag the entry is kept under initech_dsar with its own flag, and an empty
		// entity field is accepted.
		assertEquals("SUCCESS", fileUpload("initech", "", true, metadata(TestHome.IDP)));
		assertEquals(1, count(tenants(STORED_CONFIG), "initech_dsar"));
		assertEquals("true", config(home).getString("initech_dsar.isdsarEnambled"));
		listsIdp("initech_dsar", TestHome.IDP);
	}

	@Test
	void fileUploadErrors() throws Exception {
		String entity = TestHome.IDP.getEntityId();
		// Metadata without its entityID attribute is refused as invalid.
		byte[] noEntity = TestHome.IDP.metadata().replace("entityID=\"" + entity + "\"", "").getBytes(StandardCharsets.UTF_8);
		assertEquals("Not a valid IDP metadata", fileUpload("hooli", entity, false, noEntity));
		assertEquals("IDP's entityID mismatch between the entered and that in metadata. Please verify and try again.",
				fileUpload("hooli", "http://other.example.org/idp", false, metadata(TestHome.IDP)));
		assertEquals("File Should not be empty or null idp.xml", fileUpload("hooli", entity, false, new byte[0]));
		// None of the refused uploads may leave the tenant in the home config.
		assertEquals(0, count(tenants(new File(TestHome.HOME, "config/config.properties")), "hooli"));
	}

	@Test
	void urlUploadNewTenantThenExistingTenantAndErrors() throws Exception {
		String entity = TestHome.IDP.getEntityId();
		// TestHome.IDP serves its metadata at <entity ID>/metadata, and the program downloads it
		// from there.
		assertEquals("SUCCESS", urlUpload("umbrella", entity, entity + "/metadata"));
		File home = new File(TestHome.HOME, "config/config.properties");
		assertEquals(entity + "/metadata", config(STORED_CONFIG).getString("umbrella.httpURL"));
		assertEquals("URL", config(home).getString("umbrella.metaType"));
		// The URL is also published as the system property <tenant>.httpURL, and a second upload
		// keeps it.
		assertEquals(entity + "/metadata", System.getProperty("umbrella.httpURL"));
		listsIdp("umbrella", TestHome.IDP);
		assertEquals("SUCCESS", urlUpload("umbrella", entity, entity + "/metadata"));
		assertEquals(1, count(tenants(home), "umbrella"));
		assertEquals(entity + "/metadata", System.getProperty("umbrella.httpURL"));

		assertEquals("IDP's entityID mismatch between the entered and that in metadata. Please verify and try again.",
				urlUpload("umbrella", "http://other.example.org/idp", entity + "/metadata"));
		assertEquals("Metadata Download URL should not be empty or null", urlUpload("umbrella", entity, ""));
		// A file: URL to the home's metadata file is refused by both the URL upload and the URL
		// reload.
		String localFile = new File(TestHome.HOME, "config/metadata/standin-idp.xml").toURI().toString();
		assertEquals("Not a valid IDP metadata", urlUpload("umbrella", entity, localFile));
		assertEquals("Not a valid IDP metadata", reload(post(ACME + "/saml/web/tenantreload/urlupload").param("typevalue", localFile), "umbrella", "URL", entity));
	}

	@Test
	void tenantReloadByFileNewThenExisting() throws Exception {
		String entity = TestHome.IDP.getEntityId();
		// Reload takes the metadata from the part named fileField1, with type F and an empty
		// typevalue.
		MockMultipartFile file = new MockMultipartFile("fileField1", "idp.xml", "text/xml", metadata(TestHome.IDP));
		String reloadUrl = ACME + "/saml/web/tenantreload/fileupload";
		// Running the same reload twice checks that an existing tenant is updated, not added
		// again.
		assertEquals("SUCCESS", reload(multipart(reloadUrl).file(file).param("typevalue", ""), "wayne", "F", entity));
		assertEquals("SUCCESS", reload(multipart(reloadUrl).file(file).param("typevalue", ""), "wayne", "F", entity));
		File home = new File(TestHome.HOME, "config/config.properties");
		assertEquals(1, count(tenants(home), "wayne"));
		// Reload names the file <tenant>.xml, without the _1 suffix that upload uses.
		assertEquals(Collections.singletonList("wayne.xml"), config(home).getList("wayne.idpMetadata"));
		assertEquals(1, count(tenants(STORED_CONFIG), "wayne"));
		assertTrue(new File(STORE, "saml-bucket/config/metadata/wayne.xml").isFile());
		listsIdp("wayne", TestHome.IDP);
	}

	@Test
	void tenantReloadByUrlNewThenExistingAndASignIn() throws Exception {
		// A second IdP with its own port and folder gives stark an entity ID that no other tenant
		// uses.
		int port = TestHome.freePort();
		StandInIdp idp = new StandInIdp(port, new File(TestHome.HOME, "second-idp"));
		idp.start(port);
		String reloadUrl = ACME + "/saml/web/tenantreload/urlupload";
		assertEquals("SUCCESS", reload(post(reloadUrl).param("typevalue", idp.getEntityId() + "/metadata"), "stark", "URL", idp.getEntityId()));
		File home = new File(TestHome.HOME, "config/config.properties");
		assertEquals(1, count(tenants(home), "stark"));
		// Adding stark must leave the existing acme entry in place, exactly once.
		assertEquals(1, count(tenants(home), "acme"));
		assertEquals(1, count(tenants(STORED_CONFIG), "stark"));
		listsIdp("stark", idp);

		assertEquals("SUCCESS", reload(post(reloadUrl).param("typevalue", idp.getEntityId() + "/metadata"), "stark", "URL", idp.getEntityId()));
		assertEquals(idp.getEntityId() + "/metadata", config(home).getString("stark.httpURL"));
		listsIdp("stark", idp);

		// MockMvc does not initialise the filter, so it is initialised here before signing in.
		sessionFilter.init(null);
		// Signing in on stark's host shows the reloaded IdP is usable straight away, and its
		// downloaded metadata is cached as stark.xml.
		assertEquals("/exterrosso/landing", SamlLogin.login(mvc, "https://stark.localhost:443", idp, "tony", null)
				.getResponse().getRedirectedUrl());
		assertTrue(Files.exists(new File(TestHome.HOME, "config/metadata/stark.xml").toPath()));
	}
}
