/*
 * Boots the Spring application, either from main or through the servlet container via configure.
 * main first settles the working location: in local service mode it uses SAML_HOME_PATH or falls
 * back to the working directory, and otherwise it asks the cloud service to download files. It
 * then calls setPropertis, which copies saml-config.properties entries and the server and SSL
 * settings into system properties before SpringApplication.run, so Spring sees them when it reads
 * its configuration. The class also registers a session listener bean.
 */
package com.brineno.spring.boot.security.saml.web;

import com.dravozo.cloud.adaptor.CloudService;
import com.dravozo.enviroinment.utils.CommonConstant;
import com.dravozo.enviroinment.utils.EnviroinmentVariables;
import com.dravozo.enviroinment.utils.LogMetrics;
import com.dravozo.fusion.core.common.util.config.PropertyCipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.security.saml.web.SessionListener;

/**
 * Scanning the library's org.springframework.security.saml.web package brings in components from
 * there, such as the CustomCachingMetadataManager that the controllers inject.
 */
@SpringBootApplication(scanBasePackages = { "com.brineno.spring.boot.security.saml.web", "org.springframework.security.saml.web" })
public class Application extends SpringBootServletInitializer {

	private static final Log log = LogFactory.getLog(Application.class);

	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
		// When the container starts the application this way, main is not called, so the mode
		// check and setPropertis in main do not run on this path.
		return application.sources(Application.class);
	}

	public static void main(final String[] args) throws Exception {
		log.info("service.mode: "+System.getProperty("service.mode"));
		log.info("SAML_HOME_PATH : "+System.getProperty("SAML_HOME_PATH"));
		// Local mode is matched case-insensitively; any other value, and an absent property, takes
		// the cloud download branch.
		if(System.getProperty("service.mode")!=null && "local".equalsIgnoreCase(System.getProperty("service.mode"))) {
			String workingPath = "";
			if(System.getProperty("SAML_HOME_PATH")!=null && !"".equals(System.getProperty("SAML_HOME_PATH"))) {
				workingPath = System.getProperty("SAML_HOME_PATH");
			}else {
				workingPath = System.getProperty("user.dir");
				// Example: user.dir "/opt/app" becomes "/opt/app/", and it is written back so
				// later readers of SAML_HOME_PATH see it. An explicitly given SAML_HOME_PATH is
				// used without appending a separator.
				workingPath = workingPath.endsWith(File.separator) ? workingPath : workingPath.concat(File.separator);
				System.setProperty("SAML_HOME_PATH", workingPath);
			}
			log.info("SET SAML_HOME_PATH : "+System.getProperty("SAML_HOME_PATH"));
		}else {
			CloudService.getInstance().downloadFilesFROMCloud();
		}
		
		// Must run before SpringApplication.run so that the port, context path and key store
		// settings are already system properties at startup.
		setPropertis();
		LogMetrics.logEnviroinmentProperties();
	    SpringApplication.run(Application.class, args);
	}
	
	// A missing config file is skipped without a message, and any load error is logged and
	// swallowed. The finally block always sets the server and SSL properties, and since it runs
	// after the file entries, it overrides any same-named keys from the file.
	public static void setPropertis() {
		Properties config = new Properties();
		InputStream is = null;
		try {
			String filePath = CommonConstant.CONFIG_PATH.concat(File.separator).concat("saml-config.properties");
			log.info("Config file path : "+filePath);
			if(filePath!=null && new File(filePath).exists()) {
				is = new FileInputStream(new File(filePath));
				config.load(is);
				for(Map.Entry<Object, Object> e : config.entrySet()) {
			      System.setProperty((String)e.getKey(), (String)e.getValue());
			    }
			}
		}catch(Exception ex) {
			log.error("Exception occurred while updating saml properties ",ex);
		}finally {
			if(is!=null) {
				try {
					is.close();
				}catch (Exception e) {}
			}
			String storePass = EnviroinmentVariables.Config.SSL_JKS_PASSWORD;
			try {			
				// If decryption fails for any reason, the configured value is used as it stands,
				// so either an encrypted or a plain password is accepted.
				storePass = PropertyCipher.decryptAES(storePass,"<AES_KEY_PLACEHOLDER>");
			}catch (Exception ex) {
				storePass = EnviroinmentVariables.Config.SSL_JKS_PASSWORD;
			}
			System.setProperty("server.contextPath", EnviroinmentVariables.Config.PROVIDER_CONTEXT_PATH);
			System.setProperty("server.port", String.valueOf(EnviroinmentVariables.Config.PROVIDER_SERVER_PORT));
			// Example: with SSL_JKS_NAME "keystore.jks" the key store path is CONFIG_PATH +
			// "/SSL/keystore.jks" on a system whose separator is "/".
			System.setProperty("server.ssl.key-store", CommonConstant.CONFIG_PATH.concat(File.separator)
					.concat("SSL").concat(File.separator).concat(EnviroinmentVariables.Config.SSL_JKS_NAME));
			System.setProperty("server.ssl.key-store-password",storePass);
			System.setProperty("server.ssl.keyStoreType",EnviroinmentVariables.Config.SSL_KEYSTORE_TYPE);
			System.setProperty("server.ssl.keyAlias",EnviroinmentVariables.Config.SSL_KEY_ALIAS);
		}
	}
	
	// Exposes the library's SessionListener as a bean, so the servlet container notifies it of
	// HTTP session events.
	@Bean
	public HttpSessionListener httpSessionListener() {
		return new SessionListener();
	}
	
}
