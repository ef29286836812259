package org.springframework.security.saml.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.brineno.spring.boot.security.saml.web.TestHome;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.springframework.security.saml.key.EmptyKeyManager;
import org.springframework.security.saml.metadata.IDPEntity;

import standin.StandInIdp;

/**
 * The tenants' IDPs as the metadata manager maps them: a tenant narrowed by an upload stays
 * narrowed through later refreshes, and a removed provider's IDPs drop out of its tenant unless
 * another provider of that tenant holds them.
 */
class TenantIdpMapTest {

	private static Set<String> idps(CustomCachingMetadataManager manager, String tenant) {
		Set<IDPEntity> idps = manager.getTenantIDPName().get(tenant);
		return idps == null ? null : idps.stream().map(IDPEntity::getEntityID).collect(Collectors.toSet());
	}

	@Test
	void narrowedTenantStaysNarrowedAndRemovedProvidersDropOut() throws Exception {
		TestHome.init();
		StaticBasicParserPool parserPool = new StaticBasicParserPool();
		parserPool.initialize();
		CustomCachingMetadataManager manager = new CustomCachingMetadataManager(parserPool, new EmptyKeyManager());
		Set<String> standIn = Collections.singleton(TestHome.IDP.getEntityId());
		assertEquals(standIn, idps(manager, "acme"));
		assertEquals(standIn, idps(manager, "globex"));

		StandInIdp other = new StandInIdp(1, new File(TestHome.HOME, "other-idp"));
		File otherMetadata = new File(TestHome.HOME, "other-idp/metadata.xml");
		Files.write(otherMetadata.toPath(), other.metadata().getBytes(StandardCharsets.UTF_8));
		Set<String> otherOnly = Collections.singleton(other.getEntityId());
		MetadataUtil util = new MetadataUtil(parserPool, false, false, manager);
		util.tenantId = "acme";
		util.addMetadataProvider("file", otherMetadata.getPath());
		assertEquals(2, idps(manager, "acme").size());

		// narrowed to the uploaded entity, as MetadataFileUpload does
		Map<String, Set<IDPEntity>> tenantMD = manager.getTenantIDPName();
		tenantMD.put("acme", new LinkedHashSet<IDPEntity>(Collections.singleton(new IDPEntity(other.getEntityId(), null))));
		manager.setTenantIDPName(tenantMD);
		String standInMetadata = new File(TestHome.HOME, "config/metadata/standin-idp.xml").getPath();
		util.tenantId = "initech";
		MetadataProvider initech = util.addMetadataProvider("file", standInMetadata);
		manager.refreshMetadata();
		assertEquals(otherOnly, idps(manager, "acme"));
		assertEquals(standIn, idps(manager, "initech"));

		util.tenantId = "globex";
		manager.removeMetadataProvider(util.addMetadataProvider("file", standInMetadata));
		manager.removeMetadataProvider(initech);
		manager.refreshMetadata();
		assertEquals(standIn, idps(manager, "globex"));
		assertNull(idps(manager, "initech"));
		assertEquals(otherOnly, idps(manager, "acme"));
	}
}
