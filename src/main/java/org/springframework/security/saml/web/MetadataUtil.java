/*
 * Registers metadata providers with a CustomCachingMetadataManager, one tenant at a time. Each add
 * gets a raw provider from RepositoryProviderFactory and wraps it in an ExtendedMetadataDelegate
 * carrying the configured trust-check and signature flags. It then passes the tenant to the
 * manager, adds the provider and refreshes, which clears the manager's caches. The public tenantId
 * field must be set before each add, because it is handed to the manager just before
 * addMetadataProvider.
 */
package org.springframework.security.saml.web;

import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;

public class MetadataUtil {

    private StaticBasicParserPool parser;
    private boolean trustCheck;
    private boolean requireSignature;
    private CustomCachingMetadataManager metadata;
    /**
     * Copied into the manager on every add; the CustomCachingMetadataManager constructor assigns
     * it per tenant before each call.
     */
    public String tenantId = "";

    public MetadataUtil(StaticBasicParserPool parser, boolean trustCheck, boolean requireSignature, CustomCachingMetadataManager mm) {
        this.parser = parser;
        this.trustCheck = trustCheck;
        this.requireSignature = requireSignature;
        this.metadata = mm;
    }

    /**
     * @param type     - the Repository type for the Meta data
     * @param filePath - the Repository location where the meta data is stored
     * @return The added meta data provider
     * @throws MetadataProviderException
     */
    public MetadataProvider addMetadataProvider(String type, String filePath) throws MetadataProviderException {
        IRepositoryProvider provider = RepositoryProviderFactory.getProvider(type);
        MetadataProvider mp = provider.getMetaDataProvider(filePath, parser);
        ExtendedMetadataDelegate emd = new ExtendedMetadataDelegate(mp, new ExtendedMetadata());
        emd.setMetadataTrustCheck(trustCheck);
        emd.setMetadataRequireSignature(requireSignature);
        // Must come before addMetadataProvider, which records the manager's current tenantId for
        // the new provider.
        metadata.setTenantId(this.tenantId);
        metadata.addMetadataProvider(emd);

        // Refreshing clears the manager's caches, so later lookups see the new provider.
        metadata.refreshMetadata();

        return emd;
    }

    public MetadataProvider addMetadataProvider(String type, String metadataURL, int requestTimeout,
                                                String backupFilePath) throws MetadataProviderException {
        IRepositoryProvider provider = RepositoryProviderFactory.getProvider(type);
        MetadataProvider mp = provider.getMetaDataProvider(metadataURL, requestTimeout, backupFilePath, parser);
        ExtendedMetadataDelegate emd = new ExtendedMetadataDelegate(mp, new ExtendedMetadata());
        emd.setMetadataTrustCheck(trustCheck);
        emd.setMetadataRequireSignature(requireSignature);
        metadata.setTenantId(this.tenantId);
        metadata.addMetadataProvider(emd);

        metadata.refreshMetadata();

        return emd;
    }

    /**
     * Removes the first provider holding metadata for the given entity and refreshes the metadata.
     *
     * @param entityID the entity whose provider is removed
     * @throws MetadataProviderException
     */
    public void removeMetadataProvider(String entityID) throws MetadataProviderException {
        // Stops after the first provider that knows the entity, so other providers holding the
        // same entity stay registered.
        for (MetadataProvider prv : metadata.getProviders()) {
            if (prv.getEntityDescriptor(entityID) != null) {
                metadata.removeMetadataProvider(prv);
                metadata.refreshMetadata();
                break;
            }
        }
    }
}
