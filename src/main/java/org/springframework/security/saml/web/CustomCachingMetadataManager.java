package org.springframework.security.saml.web;

import com.dravozo.enviroinment.utils.CommonConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.saml.key.KeyManager;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import org.springframework.security.saml.metadata.IDPEntity;
import org.springframework.security.saml.metadata.MetadataManager;

public class CustomCachingMetadataManager extends MetadataManager {

    protected static final Logger logger = LoggerFactory.getLogger(CustomCachingMetadataManager.class);
    private static List<MetadataProvider> providers = null;

    /**
     * Cache of mapping between entity aliases and IDs. Can be manually refreshed.
     */
    private Map<String, String> aliasCache;

    /**
     * Cache of base metadata returned by providers. Can be manually refreshed.
     */
    private Map<String, EntityDescriptor> basicMetadataCache;

    /**
     * Cache of hash entity ID lookups. Can be manually refreshed.
     */
    private Map<byte[], EntityDescriptor> hashMetadataCache;

    /**
     * Cache of extended metadata entries.
     */
    private Map<String, ExtendedMetadata> extendedMetadataCache;

    /**
     * Lock synchronizing updates to the cache.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Tenant that the next added provider belongs to.
     */
    private String tenantId = "";

    /**
     * Whether the next added provider is the hosted SP's own metadata from MetadataGeneratorFilter.
     */
    private boolean fromMetageneratorFilter = false;

    /**
     * Tenant of each added provider.
     */
    private final Map<MetadataProvider, String> providerTenants = new HashMap<MetadataProvider, String>();

    /**
     * IDPs that each added provider gave its tenant, once mapped by a refresh.
     */
    private final Map<MetadataProvider, Set<IDPEntity>> providerIDPs = new HashMap<MetadataProvider, Set<IDPEntity>>();

    /**
     * IDPs of each tenant, changed when providers are added or removed.
     */
    private Map<String, Set<IDPEntity>> tenantIDPName = new HashMap<String, Set<IDPEntity>>();

    /**
     * Loads the tenant configuration and adds a metadata provider for each configured tenant.
     */
    public CustomCachingMetadataManager(StaticBasicParserPool parserPool, KeyManager keyManager)
            throws MetadataProviderException {
        super(providers);
        this.keyManager = keyManager;

        // Initializing and adding metadata providers
        Properties prop = new Properties();
        try {
            String filePath = CommonConstant.CONFIG_PATH.concat(File.separator).concat("config.properties");
            log.info("CustomCachingMetadataManager - loading tenant detaisl from file path" + filePath);
            File file = new File(filePath);
            try (InputStream ips = new FileInputStream(file)) {
                prop.load(ips);
            }
            if (!prop.getProperty("tenants").isEmpty()) {
                MetadataUtil mu = new MetadataUtil(parserPool,
                        Boolean.parseBoolean(prop.getProperty("metadataTrustCheck", "false")),
                        Boolean.parseBoolean(prop.getProperty("metadataRequireSignature", "false")), this);

                String tenants[] = prop.getProperty("tenants").split(",");
                String tenant = "";
                String type = "";
                Set<String> tenatntSet = new HashSet<String>();
                for (int i = 0; i < tenants.length; i++) {
                    try {
                        tenant = tenants[i].trim();
                        type = prop.getProperty(tenant + ".metaType");

                        // Setting properties
                        int count = 0;
                        try {
                            if (prop.getProperty(tenant.concat(".idpMetadata")) != null) {
                                System.setProperty(tenant.concat(".idpMetadata"),
                                        prop.getProperty(tenant.concat(".idpMetadata")));
                            }
                            if (prop.getProperty(tenant.concat(".idpEntity")) != null) {
                                System.setProperty(tenant.concat(".idpEntity"),
                                        prop.getProperty(tenant.concat(".idpEntity")));
                            }
                            if (prop.getProperty(tenant.concat(".idpEntity")) != null) {
                                System.setProperty(tenant.concat(".idpEntity"),
                                        prop.getProperty(tenant.concat(".idpEntity")));
                            }
                            if (prop.getProperty(tenant.concat(".metaType")) != null) {
                                System.setProperty(tenant.concat(".metaType"),
                                        prop.getProperty(tenant.concat(".metaType")));
                            }
                            if (prop.getProperty(tenant.concat(".httpURL")) != null) {
                                System.setProperty(tenant.concat(".httpURL"),
                                        prop.getProperty(tenant.concat(".httpURL")));
                            }
                            System.setProperty(tenant.concat(".idpDiscoveryEnabled"),
                                    prop.getProperty(tenant.concat(".idpDiscoveryEnabled"), "false"));
                            System.setProperty(tenant.concat(".isWantAssertionSigned"),
                                    prop.getProperty(tenant.concat(".isWantAssertionSigned"), "true"));
                            System.setProperty(tenant.concat(".isRequestSigned"),
                                    prop.getProperty(tenant.concat(".isRequestSigned"), "true"));
                            System.setProperty(tenant + ".userIdpToken",
                                    prop.getProperty(tenant.concat(".userIdpToken"), ""));
                            System.setProperty(tenant + ".custodianIdpToken",
                                    prop.getProperty(tenant.concat(".custodianIdpToken"), ""));
                            System.setProperty(tenant + ".additionalIdpToken",
                                    prop.getProperty(tenant.concat(".additionalIdpToken"), ""));
                            System.setProperty(tenant + ".idpLogoutURL",
                                    prop.getProperty(tenant.concat(".idpLogoutURL"), ""));
                        } catch (Exception ex) {
                        }

                        log.info("CustomCachingMetadataManager - loading tenant" + tenant + " type :" + type);

                        if (type.equals("F")) /* Files */ {

                            for (String idpMetadata : prop.getProperty(tenant + ".idpMetadata").split(",")) {
                                mu.tenantId = tenant;
                                mu.addMetadataProvider("file", prop.getProperty("basePath") + idpMetadata);
                            }
                        } else /* URL */ if (prop.getProperty(tenant + ".httpURL") != null) {
                            for (String idpMetadata : prop.getProperty(tenant + ".httpURL").split(",")) {
                                count++;
                                mu.tenantId = tenant;
                                mu.addMetadataProvider("httpfile", idpMetadata, 5000,
                                        prop.getProperty("basePath") + tenant + "_" + count + ".xml");
                            }
                        }
                        tenatntSet.add(tenant);

                    } catch (Exception e) {
                        log.error("Error: " + e.getMessage());
                        log.error("Error in adding Metadata for the tenant: " + tenant
                                + " Proceeding process for rest of the tenants");
                    }
                }
                System.setProperty("tenant_details", prop.getProperty("tenants"));
            }
        } catch (Exception e) {
            logger.error("Error (CustomCachingMetadataManager) occurred while initializing Metadata ", e);
        }
        // Creating empty caches
        aliasCache = new HashMap<String, String>();
        basicMetadataCache = new HashMap<String, EntityDescriptor>();
        hashMetadataCache = new HashMap<byte[], EntityDescriptor>();
        extendedMetadataCache = new HashMap<String, ExtendedMetadata>();
    }

    /**
     * Will empty all values from the cache.
     */
    @Override
    public void refreshMetadata() {
        try {
            lock.writeLock().lock();
            if (logger.isDebugEnabled()) {
                log.debug("Clearing metadata cache");
            }
            aliasCache = new HashMap<String, String>();
            basicMetadataCache = new HashMap<String, EntityDescriptor>();
            hashMetadataCache = new HashMap<byte[], EntityDescriptor>();
            extendedMetadataCache = new HashMap<String, ExtendedMetadata>();
            super.refreshMetadata();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void addMetadataProvider(MetadataProvider newProvider) throws MetadataProviderException {
        super.addMetadataProvider(newProvider);
        synchronized (providerTenants) {
            if (!fromMetageneratorFilter) {
                providerTenants.put(wrap(newProvider), tenantId);
            }
            fromMetageneratorFilter = false;
        }
    }

    @Override
    public void removeMetadataProvider(MetadataProvider provider) {
        super.removeMetadataProvider(provider);
        synchronized (providerTenants) {
            MetadataProvider wrapped = wrap(provider);
            String tenant = providerTenants.remove(wrapped);
            Set<IDPEntity> removed = providerIDPs.remove(wrapped);
            Set<IDPEntity> idps = tenantIDPName.get(tenant);
            if (removed == null || idps == null) {
                return;
            }
            for (IDPEntity idp : removed) {
                boolean held = false;
                for (Map.Entry<MetadataProvider, Set<IDPEntity>> other : providerIDPs.entrySet()) {
                    held |= tenant.equals(providerTenants.get(other.getKey())) && other.getValue().contains(idp);
                }
                if (!held) {
                    idps.remove(idp);
                }
            }
            if (idps.isEmpty()) {
                tenantIDPName.remove(tenant);
            }
        }
    }

    private static MetadataProvider wrap(MetadataProvider provider) {
        return provider instanceof ExtendedMetadataDelegate ? provider : new ExtendedMetadataDelegate(provider);
    }

    /**
     * Adds the IDPs of a tenant's provider to that tenant, the first time the provider is refreshed.
     */
    @Override
    protected void initializeProviderData(ExtendedMetadataDelegate provider) throws MetadataProviderException {
        super.initializeProviderData(provider);
        String tenant;
        synchronized (providerTenants) {
            tenant = providerTenants.get(provider);
            if (tenant == null || providerIDPs.containsKey(provider)) {
                return;
            }
        }
        Set<IDPEntity> mapped = new LinkedHashSet<IDPEntity>();
        for (String entityID : parseProvider(provider)) {
            if (provider.getRole(entityID, IDPSSODescriptor.DEFAULT_ELEMENT_NAME, SAMLConstants.SAML20P_NS) != null) {
                EntityDescriptor descriptor = provider.getEntityDescriptor(entityID);
                String displayName = null;
                if (descriptor.getOrganization() != null && !descriptor.getOrganization().getDisplayNames().isEmpty()) {
                    displayName = descriptor.getOrganization().getDisplayNames().get(0).getName().getLocalString();
                }
                mapped.add(new IDPEntity(entityID, displayName));
            }
        }
        synchronized (providerTenants) {
            providerIDPs.put(provider, mapped);
            if (!mapped.isEmpty()) {
                if (!tenantIDPName.containsKey(tenant)) {
                    tenantIDPName.put(tenant, new LinkedHashSet<IDPEntity>());
                }
                tenantIDPName.get(tenant).addAll(mapped);
            }
        }
    }

    public Map<String, Set<IDPEntity>> getTenantIDPName() {
        return tenantIDPName;
    }

    public void setTenantIDPName(Map<String, Set<IDPEntity>> tenantIDPName) {
        this.tenantIDPName = tenantIDPName;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setFromMetageneratorFilter(boolean fromMetageneratorFilter) {
        this.fromMetageneratorFilter = fromMetageneratorFilter;
    }

    /**
     * Resolves an entity ID for given alias.
     */
    @Override
    public String getEntityIdForAlias(final String entityAlias) throws MetadataProviderException {
        return getFromCacheOrUpdate(aliasCache, entityAlias, aliasLoader);
    }

    /**
     * Retrieves base metadata for given entity id.
     */
    @Override
    public EntityDescriptor getEntityDescriptor(String entityID) throws MetadataProviderException {
        return getFromCacheOrUpdate(basicMetadataCache, entityID, entityLoader);
    }

    /**
     * Retrieves entity ID for given hash.
     */
    @Override
    public EntityDescriptor getEntityDescriptor(final byte[] hash) throws MetadataProviderException {
        return getFromCacheOrUpdate(hashMetadataCache, hash, entityHashLoader);
    }

    /**
     * Fetches extended metadata. In case it's missing cached value, populates the cache.
     */
    @Override
    public ExtendedMetadata getExtendedMetadata(String entityID) throws MetadataProviderException {
        return getFromCacheOrUpdate(extendedMetadataCache, entityID, extendedLoader);
    }

    /**
     * Retrieves the value from given cache when available. In other case updates the cache with value retrieved from given
     * loader.
     *
     * @param cache       cache to retrieve value from
     * @param key         key to use
     * @param valueLoader loader to invoke in case value is missing
     * @param <T>         type of stored value
     * @param <U>         type of key
     * @return value retrieved from the cache
     * @throws MetadataProviderException in case value retrieval fails
     */
    private <T, U> T getFromCacheOrUpdate(Map<U, T> cache, U key, ValueLoader<T, U> valueLoader)
            throws MetadataProviderException {

        if (key == null) {
            return null;
        }

        T item;

        // First attempt to use cache under the read lock
        lock.readLock().lock();
        if (cache.containsKey(key)) {
            item = cache.get(key);
            lock.readLock().unlock();
            return item;
        } else {
            // Value is not present in the cache - the use of read-write lock allows for only one writer at a time
            // Also gets rid of read lock since it's not going to be used anymore
            lock.readLock().unlock();
            lock.writeLock().lock();
        }

        // In case state was updated to contain the value while waiting for write lock return it
        if (cache.containsKey(key)) {
            item = cache.get(key);
            lock.writeLock().unlock();
            return item;
        }

        // Get value for the cache
        try {
            T value = valueLoader.getValue(key);
            cache.put(key, value);
            return value;
        } finally {
            lock.writeLock().unlock();
        }

    }

    /**
     * Internal interface for fetching values.
     *
     * @param <T> type of value
     * @param <U> type of key
     */
    private interface ValueLoader<T, U> {

        /**
         * Retrieves value for given key.
         *
         * @param identifier key
         * @return value to store
         * @throws MetadataProviderException error in case value can't be retrieved
         */
        public T getValue(U identifier) throws MetadataProviderException;

    }

    // Loaders used to fill the cache

    private final ValueLoader<String, String> aliasLoader = new ValueLoader<String, String>() {

        @Override
        public String getValue(String identifier) throws MetadataProviderException {
            return CustomCachingMetadataManager.super.getEntityIdForAlias(identifier);
        }

    };

    private final ValueLoader<EntityDescriptor, String> entityLoader = new ValueLoader<EntityDescriptor, String>() {

        @Override
        public EntityDescriptor getValue(String identifier) throws MetadataProviderException {
            return CustomCachingMetadataManager.super.getEntityDescriptor(identifier);
        }

    };

    private final ValueLoader<EntityDescriptor, byte[]> entityHashLoader = new ValueLoader<EntityDescriptor, byte[]>() {

        @Override
        public EntityDescriptor getValue(byte[] identifier) throws MetadataProviderException {
            return CustomCachingMetadataManager.super.getEntityDescriptor(identifier);
        }

    };

    private final ValueLoader<ExtendedMetadata, String> extendedLoader = new ValueLoader<ExtendedMetadata, String>() {

        @Override
        public ExtendedMetadata getValue(String identifier) throws MetadataProviderException {
            return CustomCachingMetadataManager.super.getExtendedMetadata(identifier);
        }

    };
}
