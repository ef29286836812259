package org.springframework.security.saml.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.brineno.spring.boot.security.saml.web.TestHome;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.springframework.security.saml.key.EmptyKeyManager;
import org.springframework.security.saml.metadata.IDPEntity;

import standin.StandInIdp;

/**
 * The tenants' IDPs as the metadata manager maps them: the tenants of config.properties, a
 * provider added for a third tenant, then removed.
 */
class TenantIdpMapTest {

	private static Set<String> idps(CustomCachingMetadataManager manager, String tenant) {
		Set<IDPEntity> idps = manager.getTenantIDPName().get(tenant);
		return idps == null ? null : idps.stream().map(IDPEntity::getEntityID).collect(Collectors.toSet());
	}

	@Test
	void providersUnderTwoTenantsThenOneRemoved() throws Exception {
		TestHome.init();
		StaticBasicParserPool parserPool = new StaticBasicParserPool();
		parserPool.initialize();
		CustomCachingMetadataManager manager = new CustomCachingMetadataManager(parserPool, new EmptyKeyManager());
		Set<String> standIn = Collections.singleton(TestHome.IDP.getEntityId());
		assertEquals(standIn, idps(manager, "acme"));
		assertEquals(standIn, idps(manager, "globex"));
		assertEquals("Stand-in IdP", manager.getTenantIDPName().get("acme").iterator().next().getDisplayName());

		StandInIdp other = new StandInIdp(1, new File(TestHome.HOME, "other-idp"));
		File metadata = new File(TestHome.HOME, "other-idp/metadata.xml");
		Files.write(metadata.toPath(), other.metadata().getBytes(StandardCharsets.UTF_8));
		MetadataUtil util = new MetadataUtil(parserPool, false, false, manager);
		util.tenantId = "initech";
		MetadataProvider provider = util.addMetadataProvider("file", metadata.getPath());
		assertEquals(Collections.singleton(other.getEntityId()), idps(manager, "initech"));
		assertEquals(standIn, idps(manager, "acme"));

		manager.removeMetadataProvider(provider);
		manager.refreshMetadata();
		assertNull(idps(manager, "initech"));
		assertEquals(standIn, idps(manager, "acme"));
	}
}
