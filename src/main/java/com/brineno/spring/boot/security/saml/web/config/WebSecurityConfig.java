/*
 * Wires Spring Security SAML for the service. Key store, parser pool, metadata, bindings,
 * profiles, handlers and filters are beans whose factory methods call one another, and configure()
 * hangs the metadata generator and the SAML router on the HTTP security chain. Requests under
 * /exterrosso/saml/ are routed by samlFilter to one SAML filter each, while other requests
 * accepted by MyRequestMatcher must be authenticated and are otherwise sent to samlEntryPoint. The
 * cache and OpenSAML are started by static post-processors before ordinary beans are built. Every
 * SAML filter is also kept from running a second time as a plain servlet filter.
 */
package com.brineno.spring.boot.security.saml.web.config;

import com.dravozo.data.cache.RedisCacheFactory;
import com.dravozo.enviroinment.utils.CommonConstant;
import com.dravozo.enviroinment.utils.EnviroinmentVariables;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.Filter;

import org.apache.velocity.app.VelocityEngine;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.FileSystemResource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.saml.SAMLAuthenticationProvider;
import org.springframework.security.saml.SAMLBootstrap;
import org.springframework.security.saml.SAMLEntryPoint;
import org.springframework.security.saml.SAMLLogoutFilter;
import org.springframework.security.saml.SAMLLogoutProcessingFilter;
import org.springframework.security.saml.SAMLProcessingFilter;
import org.springframework.security.saml.context.SAMLContextProviderImpl;
import org.springframework.security.saml.custom.CustomAuthenticationFailureHandler;
import org.springframework.security.saml.custom.CustomSecurityContextLogoutHandler;
import org.springframework.security.saml.key.JKSKeyManager;
import org.springframework.security.saml.key.KeyManager;
import org.springframework.security.saml.log.SAMLDefaultLogger;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.MetadataDisplayFilter;
import org.springframework.security.saml.metadata.MetadataGenerator;
import org.springframework.security.saml.metadata.MetadataGeneratorFilter;
import org.springframework.security.saml.parser.ParserPoolHolder;
import org.springframework.security.saml.processor.HTTPPostBinding;
import org.springframework.security.saml.processor.HTTPRedirectDeflateBinding;
import org.springframework.security.saml.processor.SAMLBinding;
import org.springframework.security.saml.processor.SAMLProcessorImpl;
import org.springframework.security.saml.userdetails.SAMLUserDetailsService;
import org.springframework.security.saml.util.VelocityFactory;
import org.springframework.security.saml.web.AlwaysSaveRequestCache;
import org.springframework.security.saml.web.CustomCachingMetadataManager;
import org.springframework.security.saml.web.CustomSavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.saml.web.CustomSimpleUrlLogoutSuccessHandler;
import org.springframework.security.saml.websso.SingleLogoutProfileImpl;
import org.springframework.security.saml.websso.WebSSOProfileConsumerHoKImpl;
import org.springframework.security.saml.websso.WebSSOProfileConsumerImpl;
import org.springframework.security.saml.websso.WebSSOProfileImpl;
import org.springframework.security.saml.websso.WebSSOProfileOptions;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.channel.ChannelProcessingFilter;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

/**
 * Joins Spring Security SAML to the project's own metadata manager, filters and handlers. The SAML
 * endpoints live under /exterrosso/saml/; the filters match the part after the context
 * (/saml/...), which MetadataGenerator appends to the entity base URL.
 */
@Configuration
@EnableWebSecurity
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {

	/**
	 * Starts the cache before any bean takes RedisCacheFactory.getInstance().
	 */
	@Bean
	public static BeanFactoryPostProcessor redisCacheStarter() {
		// The method is static so Spring can run the post-processor without first building this
		// configuration class; it runs before singleton beans are created. A failure to start the
		// cache aborts context startup instead of leaving later getInstance calls without an
		// instance.
		return beanFactory -> {
			try {
				RedisCacheFactory.createInstance();
			} catch (Exception e) {
				throw new BeanInitializationException("Redis cache could not be started", e);
			}
		};
	}

	@Bean
	public static SAMLBootstrap samlBootstrap() {
		return new SAMLBootstrap();
	}

	@Bean
	public VelocityEngine velocityEngine() {
		return VelocityFactory.getEngine();
	}

	/**
	 * initialize must run before any parser is borrowed, which is why it is set as the bean's init
	 * method.
	 */
	@Bean(initMethod = "initialize")
	public StaticBasicParserPool parserPool() {
		return new StaticBasicParserPool();
	}

	@Bean
	public ParserPoolHolder parserPoolHolder() {
		return new ParserPoolHolder();
	}

	@Bean
	public KeyManager keyManager() {
		// The store path is built as CONFIG_PATH, separator, SSL_FOLDER, separator, SSL_JKS_NAME,
		// for example "conf/ssl/sp.jks" on a Unix host when the three values are "conf", "ssl" and
		// "sp.jks".
		String storeFile = CommonConstant.CONFIG_PATH.concat(File.separator).concat(CommonConstant.SSL_FOLDER)
				.concat(File.separator).concat(EnviroinmentVariables.Config.SSL_JKS_NAME);
		// The server.ssl.key-store-password system property, when set, overrides the configured
		// password. The same password opens both the store and the default alias's key, and that
		// alias is also the manager's default key.
		String storePass = System.getProperty("server.ssl.key-store-password", EnviroinmentVariables.Config.SSL_JKS_PASSWORD);
		return new JKSKeyManager(new FileSystemResource(storeFile), storePass,
				Collections.singletonMap(EnviroinmentVariables.Config.SSL_KEY_DEFAULT_ALIAS, storePass),
				EnviroinmentVariables.Config.SSL_KEY_DEFAULT_ALIAS);
	}

	@Bean
	public CustomCachingMetadataManager metadata() throws MetadataProviderException {
		// Because the class is a @Configuration, these calls return the container's singleton pool
		// and key manager rather than new instances.
		return new CustomCachingMetadataManager(parserPool(), keyManager());
	}

	@Bean
	public ExtendedMetadata extendedMetadata() {
		ExtendedMetadata extendedMetadata = new ExtendedMetadata();
		// Discovery is off, so each login goes straight to a configured identity provider without
		// an IdP selection step.
		extendedMetadata.setIdpDiscoveryEnabled(false);
		extendedMetadata.setSignMetadata(false);
		return extendedMetadata;
	}

	@Bean
	public MetadataGenerator metadataGenerator() {
		MetadataGenerator metadataGenerator = new MetadataGenerator();
		// The generator takes the same extended metadata and key manager as the rest of the SAML
		// setup, so the published metadata matches the keys actually used.
		metadataGenerator.setExtendedMetadata(extendedMetadata());
		metadataGenerator.setIncludeDiscoveryExtension(false);
		metadataGenerator.setKeyManager(keyManager());
		return metadataGenerator;
	}

	@Bean
	public MetadataGeneratorFilter metadataGeneratorFilter() {
		return new MetadataGeneratorFilter(metadataGenerator());
	}

	@Bean
	public MetadataDisplayFilter metadataDisplayFilter() {
		MetadataDisplayFilter metadataDisplayFilter = new MetadataDisplayFilter();
		// The path is matched after the context, in line with samlFilter's
		// /exterrosso/saml/metadata route.
		metadataDisplayFilter.setFilterProcessesUrl("/saml/metadata");
		return metadataDisplayFilter;
	}

	@Bean
	public SAMLContextProviderImpl contextProvider() {
		return new SAMLContextProviderImpl();
	}

	@Bean
	public SAMLDefaultLogger samlLogger() {
		return new SAMLDefaultLogger();
	}

	@Bean
	public SAMLProcessorImpl processor() {
		// Both bindings share the singleton parser pool. HTTP-POST also needs the Velocity engine
		// to render its auto-submitting form.
		List<SAMLBinding> bindings = new ArrayList<SAMLBinding>();
		bindings.add(new HTTPRedirectDeflateBinding(parserPool()));
		bindings.add(new HTTPPostBinding(parserPool(), velocityEngine()));
		return new SAMLProcessorImpl(bindings);
	}

	@Bean
	public WebSSOProfileConsumerImpl webSSOprofileConsumer() {
		WebSSOProfileConsumerImpl consumer = new WebSSOProfileConsumerImpl();
		// The maximum authentication age and the allowed clock skew come from configuration.
		// Assertions outside those bounds are rejected by the consumer and reach the failure
		// handler.
		consumer.setMaxAuthenticationAge(EnviroinmentVariables.Config.MAX_AUTHENTICATION_AGE);
		consumer.setResponseSkew(EnviroinmentVariables.Config.RESPONSE_SKEW);
		return consumer;
	}

	@Bean
	public WebSSOProfileConsumerHoKImpl hokWebSSOprofileConsumer() {
		return new WebSSOProfileConsumerHoKImpl();
	}

	@Bean
	public WebSSOProfileImpl webSSOprofile() {
		return new WebSSOProfileImpl();
	}

	@Bean
	public SingleLogoutProfileImpl logoutprofile() {
		return new SingleLogoutProfileImpl();
	}

	@Bean
	public SAMLUserDetailsService samlUserDetailsService() {
		// Each SAML login becomes an enabled, unlocked User whose name is the assertion's NameID
		// value and whose only authority is ROLE_USER.
		return credential -> new User(credential.getNameID().getValue(), "<abc123>", true, true, true, true,
				Arrays.asList(new SimpleGrantedAuthority("ROLE_USER")));
	}

	@Bean
	public SAMLAuthenticationProvider samlAuthenticationProvider() {
		SAMLAuthenticationProvider provider = new SAMLAuthenticationProvider();
		provider.setUserDetails(samlUserDetailsService());
		// With this false, the principal is the User built above rather than its name, which is
		// what CurrentUserArgumentResolver expects.
		provider.setForcePrincipalAsString(false);
		return provider;
	}

	@Bean
	@Override
	public AuthenticationManager authenticationManagerBean() {
		// The SAML provider is the only provider, so tokens of any other kind fail authentication.
		return new ProviderManager(Collections.singletonList(samlAuthenticationProvider()));
	}

	@Bean
	public WebSSOProfileOptions defaultWebSSOProfileOptions() {
		WebSSOProfileOptions options = new WebSSOProfileOptions();
		// Scoping is left out of the authentication request sent to the IdP.
		options.setIncludeScoping(false);
		return options;
	}

	@Bean
	public SAMLEntryPoint samlEntryPoint() {
		SAMLEntryPoint samlEntryPoint = new SAMLEntryPoint();
		// Requests to /saml/login, after the context, start the SSO exchange with the options
		// above.
		samlEntryPoint.setFilterProcessesUrl("/saml/login");
		samlEntryPoint.setDefaultProfileOptions(defaultWebSSOProfileOptions());
		return samlEntryPoint;
	}

	@Bean
	public CustomSavedRequestAwareAuthenticationSuccessHandler successRedirectHandler() {
		CustomSavedRequestAwareAuthenticationSuccessHandler handler = new CustomSavedRequestAwareAuthenticationSuccessHandler();
		// Used when there is no saved request to return to.
		handler.setDefaultTargetUrl("/exterrosso/landing");
		// The request cache set here is also set in configure(), so the request saved before login
		// is the one the handler redirects to.
		handler.setRequestCache(new AlwaysSaveRequestCache());
		return handler;
	}

	@Bean
	public CustomAuthenticationFailureHandler authenticationFailureHandler() {
		return new CustomAuthenticationFailureHandler();
	}

	@Bean
	public SAMLProcessingFilter samlWebSSOProcessingFilter() throws Exception {
		SAMLProcessingFilter filter = new SAMLProcessingFilter();
		// This is the assertion consumer endpoint: IdP responses posted here are authenticated by
		// the ProviderManager and then passed to the success or failure handler.
		filter.setFilterProcessesUrl("/saml/SSO");
		filter.setAuthenticationManager(authenticationManagerBean());
		filter.setAuthenticationSuccessHandler(successRedirectHandler());
		filter.setAuthenticationFailureHandler(authenticationFailureHandler());
		return filter;
	}

	@Bean
	public CustomSimpleUrlLogoutSuccessHandler successLogoutHandler() {
		return new CustomSimpleUrlLogoutSuccessHandler();
	}

	@Bean
	public CustomSecurityContextLogoutHandler logoutHandler() {
		return new CustomSecurityContextLogoutHandler();
	}

	@Bean
	public SAMLLogoutFilter samlLogoutFilter() {
		// The same context logout handler serves for both local and global (IdP-wide) logout, and
		// the success handler runs after either.
		SAMLLogoutFilter filter = new SAMLLogoutFilter(successLogoutHandler(), new LogoutHandler[] { logoutHandler() },
				new LogoutHandler[] { logoutHandler() });
		filter.setFilterProcessesUrl("/saml/logout");
		return filter;
	}

	@Bean
	public SAMLLogoutProcessingFilter samlLogoutProcessingFilter() {
		// Handles logout requests and responses that arrive from the IdP, reusing the same success
		// and context handlers as samlLogoutFilter.
		SAMLLogoutProcessingFilter filter = new SAMLLogoutProcessingFilter(successLogoutHandler(), logoutHandler());
		filter.setFilterProcessesUrl("/saml/SingleLogout");
		return filter;
	}

	@Bean
	public FilterChainProxy samlFilter() throws Exception {
		// Each chain pairs one path pattern with one filter. FilterChainProxy uses the first chain
		// whose matcher accepts the request, and a request matching none passes through untouched.
		List<SecurityFilterChain> chains = new ArrayList<SecurityFilterChain>();
		chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/exterrosso/saml/login/**"), samlEntryPoint()));
		chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/exterrosso/saml/logout/**"), samlLogoutFilter()));
		chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/exterrosso/saml/metadata/**"), metadataDisplayFilter()));
		chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/exterrosso/saml/SSO/**"), samlWebSSOProcessingFilter()));
		chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/exterrosso/saml/SingleLogout/**"), samlLogoutProcessingFilter()));
		return new FilterChainProxy(chains);
	}

	/**
	 * The SAML filters run inside the security filter chain only, not again as servlet filters.
	 */
	private static FilterRegistrationBean<Filter> notAServletFilter(Filter filter) {
		FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<Filter>(filter);
		// Spring Boot registers every Filter bean as a servlet filter on its own. Disabling the
		// registration keeps these filters to the security chain, so none of them runs twice on a
		// request.
		registration.setEnabled(false);
		return registration;
	}

	@Bean
	public FilterRegistrationBean<Filter> samlFilterRegistration() throws Exception {
		// The router itself is added to the security chain in configure(), so it too must not run
		// again as a servlet filter.
		return notAServletFilter(samlFilter());
	}

	@Bean
	public FilterRegistrationBean<Filter> metadataGeneratorFilterRegistration() {
		return notAServletFilter(metadataGeneratorFilter());
	}

	@Bean
	public FilterRegistrationBean<Filter> metadataDisplayFilterRegistration() {
		return notAServletFilter(metadataDisplayFilter());
	}

	@Bean
	public FilterRegistrationBean<Filter> samlEntryPointRegistration() {
		return notAServletFilter(samlEntryPoint());
	}

	@Bean
	public FilterRegistrationBean<Filter> samlWebSSOProcessingFilterRegistration() throws Exception {
		return notAServletFilter(samlWebSSOProcessingFilter());
	}

	@Bean
	public FilterRegistrationBean<Filter> samlLogoutFilterRegistration() {
		return notAServletFilter(samlLogoutFilter());
	}

	@Bean
	public FilterRegistrationBean<Filter> samlLogoutProcessingFilterRegistration() {
		return notAServletFilter(samlLogoutProcessingFilter());
	}

	@Override
	protected void configure(HttpSecurity http) throws Exception {
		// Only requests accepted by MyRequestMatcher pass through this chain. An unauthenticated
		// request is handed to samlEntryPoint, which starts a SAML login. CSRF checks are skipped
		// for the SAML paths because the IdP posts to them without a token. The metadata generator
		// runs before channel processing, so metadata exists before any SAML filter needs it. The
		// SAML routes and images are open to all, and the built-in logout is off, leaving logout
		// to the SAML filters.
		http.requestMatcher(new MyRequestMatcher())
				.httpBasic().authenticationEntryPoint(samlEntryPoint())
				.and().requestCache().requestCache(new AlwaysSaveRequestCache())
				.and().csrf().ignoringAntMatchers("/exterrosso/saml/**", "/saml/web/**")
				.and().addFilterBefore(metadataGeneratorFilter(), ChannelProcessingFilter.class)
				.addFilterAfter(samlFilter(), BasicAuthenticationFilter.class)
				.authorizeRequests()
				.antMatchers("/exterrosso/saml/**", "/saml/web/**", "/img/**", "/exterrosso/img/**", "/error").permitAll()
				.anyRequest().authenticated()
				.and().logout().disable();
	}
}
