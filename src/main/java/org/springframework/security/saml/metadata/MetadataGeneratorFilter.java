/*
 * A servlet filter that keeps the metadata manager's service-provider metadata matched to the host
 * of each incoming request. doFilter passes requests for management, health and image paths
 * straight through. For any other request, processMetadataInitialization compares the request's
 * server name with the manager's hosted SP name and regenerates metadata under a class-wide lock
 * when they differ or none is set. Regeneration fixes the generator's base URL and entity id
 * through getDefaultBaseURL and getDefaultEntityID, and applies per-tenant signing flags from
 * system properties. It then registers an in-memory provider with the manager and may trigger a
 * refresh. afterPropertiesSet requires the generator and manager to be set first.
 */
package org.springframework.security.saml.metadata;

import com.dravozo.enviroinment.utils.EnviroinmentVariables;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.util.SimpleURLCanonicalizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.saml.util.SAMLUtil;
import org.springframework.security.saml.web.CustomCachingMetadataManager;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Filter automatically generates and initializes default metadata.
 *
 */
public class MetadataGeneratorFilter extends GenericFilterBean {

    protected static final Logger log = LoggerFactory.getLogger(MetadataGeneratorFilter.class);

    // Metadata manager storing metadata providers
    protected CustomCachingMetadataManager manager;
    
    // Metadata generator creating default provider
    protected MetadataGenerator generator;
    
    /**
     * Optional, injected only when such a bean exists.
     */
    protected MetadataDisplayFilter displayFilter;
    
    /**
     * When true, the generated base URL is canonicalized before use.
     */
    protected boolean normalizeBaseUrl;
    // Default alias name
    private static final String DEFAULT_ALIAS = "defaultAlias";

    /**
     * Constructor using the given metadata generator.
     */
    public MetadataGeneratorFilter(MetadataGenerator generator) {
        this.generator = generator;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        // A substring match anywhere in the URL, so '/app/healthz' or '/imgs/logo' also bypass
        // metadata generation.
        if (req != null && req.getRequestURL() != null &&
                (req.getRequestURL().toString().contains("/manage") ||
                 req.getRequestURL().toString().contains("/health") ||
                 req.getRequestURL().toString().contains("/img"))) {
            log.info("Health check donothing :" + req.getRequestURL());
            chain.doFilter(request, response);
            return;
        }
        // Runs before the chain, so the manager is updated before the rest of the chain handles
        // the request.
        processMetadataInitialization(req);
        chain.doFilter(request, response);
    }

    protected void processMetadataInitialization(HttpServletRequest request) throws ServletException {
        String currentServerName = "";
        if (request.getServerName() != null) {
            currentServerName = request.getServerName();
        }
        // Repeats the bypass test, so these paths are also skipped when the method is called other
        // than from doFilter.
        if ((request.getRequestURL() != null && request.getRequestURL().toString().contains("/manage")) ||
             request.getRequestURL().toString().contains("/health") ||
             request.getRequestURL().toString().contains("/img")) {
            log.info("Health check donothing :" + request.getRequestURL());
        } else if (manager.getHostedSPName() == null || 
                   (currentServerName != null && !currentServerName.equalsIgnoreCase(manager.getHostedSPName().replace(EnviroinmentVariables.Config.PROTOCAL.concat("://"), "").replace(EnviroinmentVariables.Config.PROVIDER_CONTEXT_PATH, "")))) {
            synchronized (MetadataManager.class) {
                try {
                    log.info("No default metadata configured, generating with default values, please pre-configure metadata for production use ");
                    String alias = generator.getEntityAlias();
                    String baseURL = getDefaultBaseURL(request);

                    // Keeps the generator's stored base URL, minus any ':443', only when it equals
                    // the URL computed from this request. Otherwise the computed URL replaces it,
                    // so a request for 't2' after 't1' switches the generator to the 't2' address.
                    if (generator.getEntityBaseURL() != null && (generator.getEntityBaseURL() == null || generator.getEntityBaseURL().equals(baseURL))) {

                        baseURL = generator.getEntityBaseURL();
                        if (baseURL != null && baseURL.contains(":443")) {
                            baseURL = baseURL.replace(":443", "");
                        }
                    } else {
                        log.warn("Generated default entity base URL {} based on values in the first server request. Please set property entityBaseURL on MetadataGenerator bean to fixate the value.",
                                baseURL);
                        generator.setEntityBaseURL(baseURL);
                    }

                    if (generator.getEntityId() == null || generator.getEntityId() != null && baseURL != null && !baseURL.equals(generator.getEntityId())) {
                        generator.setEntityId(getDefaultEntityID(baseURL, alias));
                        generator.setId(SAMLUtil.getNCNameString(generator.getEntityId()));
                    }

                    String tenantDNS = "";
                    if (EnviroinmentVariables.Config.DRAVOZO_CERT_ISSUED_TO != null && !"".equals(EnviroinmentVariables.Config.DRAVOZO_CERT_ISSUED_TO)) {
                        String repaceString = EnviroinmentVariables.Config.DRAVOZO_CERT_ISSUED_TO.startsWith(".") ? EnviroinmentVariables.Config.DRAVOZO_CERT_ISSUED_TO
                                : ".".concat(EnviroinmentVariables.Config.DRAVOZO_CERT_ISSUED_TO);
                        // Removes the dotted certificate domain from the host and then any
                        // '.saml': 't1.saml.example.com' with domain 'example.com' gives 't1.saml'
                        // and then 't1'.
                        tenantDNS = request.getServerName() != null ? request.getServerName().replace(repaceString, "") : request.getServerName();
                        tenantDNS = tenantDNS.contains(".") ? tenantDNS.replace(".saml", "") : tenantDNS;

                        // On-premise mode with a configured TENANT_ID overrides the tenant derived
                        // from the host.
                        if ("true".equalsIgnoreCase(EnviroinmentVariables.Config.IS_ONPERM) && EnviroinmentVariables.Config.TENANT_ID != null &&
                            !"".equalsIgnoreCase(EnviroinmentVariables.Config.TENANT_ID)) {
                            tenantDNS = EnviroinmentVariables.Config.TENANT_ID;
                        }

                        // Reads '<tenant>.isWantAssertionSigned' and '<tenant>.isRequestSigned',
                        // defaulting to true. Any value other than 'true' in any letter case, such
                        // as '-Dt1.isRequestSigned=no', gives false.
                        boolean wantAssertionSigned = Boolean.parseBoolean(System.getProperty(tenantDNS.concat(".isWantAssertionSigned"), "true"));
                        boolean requestSigned = Boolean.parseBoolean(System.getProperty(tenantDNS.concat(".isRequestSigned"), "true"));
                        generator.setWantAssertionSigned(wantAssertionSigned);
                        generator.setRequestSigned(requestSigned);

                    } else {
                        // Without a certificate domain, both flags are forced on and the tenant id
                        // set below stays empty.
                        generator.setWantAssertionSigned(true);
                        generator.setRequestSigned(true);
                    }

                    EntityDescriptor descriptor = generator.generateMetadata();
                    ExtendedMetadata extendedMetadata = generator.generateExtendedMetadata();

                    log.info("Created default metadata for system with entityID: " + descriptor.getEntityID());

                    MetadataMemoryProvider memoryProvider = new MetadataMemoryProvider(descriptor);
                    // The memory provider is initialized before being wrapped, so the delegate
                    // pairs loaded metadata with the generated extended metadata.
                    memoryProvider.initialize();
                    MetadataProvider metadataProvider = new ExtendedMetadataDelegate(memoryProvider, extendedMetadata);

                    manager.setTenantId(tenantDNS);
                    // The manager is told whether this regeneration came from a metadata-download
                    // URL (false) or from any other request (true).
                    if (request.getRequestURL().toString().contains("/metadata")) {
                        log.info("request for metadata download " + request.getRequestURL().toString());
                        manager.setFromMetageneratorFilter(false);
                    } else {
                        manager.setFromMetageneratorFilter(true);
                    }
                    manager.addMetadataProvider(metadataProvider);
                    // The new entity id becomes the hosted SP name, which the next request's host
                    // comparison is tested against.
                    manager.setHostedSPName(descriptor.getEntityID());
                    log.info("Manager add providers ");
                    if (!manager.getSPEntityNames().contains(EnviroinmentVariables.Config.PROTOCAL.concat("://").concat(currentServerName).concat(EnviroinmentVariables.Config.PROVIDER_CONTEXT_PATH))) {
                        log.info("refreshMetadata called from MetadatGeneratorFilter ");
                        manager.refreshMetadata();
                    }
                } catch (MetadataProviderException e) {
                    log.error("Error generating system metadata", e);
                    // Wraps the provider failure, so the current request fails with a
                    // ServletException.
                    throw new ServletException("Error generating system metadata", e);
                }
            }
        }
    }

    /**
     * Method creates entityID based on entity base id and alias name
     */
    protected String getDefaultEntityID(String entityBaseUrl, String alias) {

        String displayFilterUrl = "/saml/metadata";
        if (displayFilter != null) {
            displayFilterUrl = displayFilter.getFilterProcessesUrl();
        }

        // The result is the base URL, with '/alias/<alias>' appended only for a non-empty alias.
        StringBuilder sb = new StringBuilder();
        sb.append(entityBaseUrl);

        if (StringUtils.hasLength(alias)) {
            sb.append("/alias/");
            sb.append(alias);
        }
        return sb.toString();
    }

    /**
     * Method creates default entity base URL from the request by including scheme, server name, configured port number
     * and context path.
     *
     */
    protected String getDefaultBaseURL(HttpServletRequest request) {

        StringBuilder sb = new StringBuilder();
        sb.append(request.getScheme()).append("://").append(request.getServerName());
        if (String.valueOf(EnviroinmentVariables.Config.PROVIDER_SERVER_PORT) != null && !"443".equals(String.valueOf(EnviroinmentVariables.Config.PROVIDER_SERVER_PORT))) {
            sb.append(":").append(EnviroinmentVariables.Config.PROVIDER_SERVER_PORT);
        }
        if ("".equals(request.getContextPath()) || "/".equals(request.getContextPath()) && !"/exterrosso".contains(request.getServerName())) {
            sb.append((request.getServerName() != null && !request.getServerName().endsWith("/")) ? "/exterrosso" : "exterrosso");
            log.info("set entity id: " + sb.toString());

        } else {
            sb.append(request.getContextPath());
        }

        String url = sb.toString();
        log.info("entity id: " + url);
        if (isNormalizeBaseUrl()) {
            return SimpleURLCanonicalizer.canonicalize(url);
        } else {
            return url;
        }

    }

    @Autowired(required = false)
    public void setDisplayFilter(MetadataDisplayFilter displayFilter) {
        this.displayFilter = displayFilter;
    }

    @Autowired
    public void setManager(CustomCachingMetadataManager manager) {
        this.manager = manager;
    }

    public boolean isNormalizeBaseUrl() {
        return normalizeBaseUrl;
    }

    public void setNormalizeBaseUrl(boolean normalizeBaseUrl) {
        this.normalizeBaseUrl = normalizeBaseUrl;
    }

    /**
     * Startup fails with an assertion message if the generator or the manager was not supplied.
     */
    @Override
    public void afterPropertiesSet() throws ServletException {
        super.afterPropertiesSet();
        Assert.notNull(generator, "Metadata generator");
        Assert.notNull(manager, "MetadataManager must be set");
    }
}
